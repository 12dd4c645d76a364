/*
 * Builds the push broadcast action name by appending the region and app ID from ServiceManager,
 * joined by underscores and read fresh on every call.
 */
package com.norratro.service;

public class PushAction {
    /**
     * プッシュのアクションを返す.
     */

    public static final String getPushAction() {
        return "android.intent.action.vividruntime.push_" +
                ServiceManager.getInstance().getRegion() + "_" +
                ServiceManager.getInstance().getAppId();
    }
}
