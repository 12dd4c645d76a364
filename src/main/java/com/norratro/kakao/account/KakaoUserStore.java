/*
 * Eager singleton of three strings held in memory and never persisted, so a new process starts
 * with all three null.
 */
package com.norratro.kakao.account;

/**
 * The signed-in Kakao user of this process: the Kakao user id (the external user number the
 * account server knows the user by), and the app user number and game URL from the last login.
 */
public final class KakaoUserStore {

    private static final KakaoUserStore sInstance = new KakaoUserStore();

    private String mUserId = null;
    private String mAppUserNo = null;
    private String mUrl = null;

    private KakaoUserStore() {
    }

    public static KakaoUserStore getInstance() {
        return sInstance;
    }

    /**
     * @param userId the Kakao user_id of the signed-in user
     */
    public synchronized void setUserId(String userId) {
        // Every accessor synchronizes on the instance, so a value set on one thread is seen by a
        // later read on another.
        mUserId = userId;
    }

    /**
     * @return the Kakao user_id set by setUserId, or null before it
     */
    public synchronized String getExternalUserNo() {
        // Returns the field that setUserId writes; there is no separate external number.
        return mUserId;
    }

    public synchronized void setAppUserNo(String appUserNo) {
        mAppUserNo = appUserNo;
    }

    public synchronized String getAppUserNo() {
        return mAppUserNo;
    }

    public synchronized void setUrl(String url) {
        mUrl = url;
    }

    public synchronized String getUrl() {
        return mUrl;
    }
}
