/*
 * Eager singleton with one replaceable slot for the FacebookInterface handler.
 */
package com.norratro.facebook;

/**
 * Holds the handler that the SDK's Facebook features report their API errors to.
 */
public final class FacebookManager {

    /**
     * Receives Facebook API errors.
     */
    public interface FacebookInterface {
        void onApiError(int code, String message);
    }

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final FacebookManager sInstance = new FacebookManager();

    /**
     * Null until setInterface is first called; setInterface replaces the handler without a null
     * check.
     */
    private FacebookInterface mInterface = null;

    private FacebookManager() {
    }

    public static FacebookManager getInstance() {
        return sInstance;
    }

    /**
     * Replaces the error handler; the SDK sets it on every start.
     */
    public void setInterface(FacebookInterface facebookInterface) {
        mInterface = facebookInterface;
    }
}
