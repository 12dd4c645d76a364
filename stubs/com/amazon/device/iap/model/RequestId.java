/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap.model): the id of a
 * request, unique in the process.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
