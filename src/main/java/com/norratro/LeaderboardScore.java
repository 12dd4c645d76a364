/*
 * Immutable score record with only final fields, each set once in the constructor and never
 * changed. The same class serves both a score to store and a fetched one.
 */
package com.norratro;

/**
 * One jacket ranking score: the sort score, its display text and two display sub-texts, and for a
 * fetched score the rank and the user number.
 */
public class LeaderboardScore {

    /**
     * The numeric value the ranking sorts by. The three display strings are shown as given and
     * take no part in the order.
     */
    private final long mScore;
    private final String mDisplayScore;
    private final String mDisplayScoreSub1;
    private final String mDisplayScoreSub2;
    /**
     * A rank of 0 with a null user number marks a score built for storing, not one that was
     * fetched.
     */
    private final long mRank;
    private final String mUserNo;

    /**
     * @param rank the rank of a fetched score (0 for a score to store)
     * @param userNo the user of a fetched score (null for a score to store)
     */
    public LeaderboardScore(long score, String displayScore, String displayScoreSub1, String displayScoreSub2,
            long rank, String userNo) {
        mScore = score;
        mDisplayScore = displayScore;
        mDisplayScoreSub1 = displayScoreSub1;
        mDisplayScoreSub2 = displayScoreSub2;
        mRank = rank;
        mUserNo = userNo;
    }

    public long getScore() {
        return mScore;
    }

    public String getDisplayScore() {
        return mDisplayScore;
    }

    public String getDisplayScoreSub1() {
        return mDisplayScoreSub1;
    }

    public String getDisplayScoreSub2() {
        return mDisplayScoreSub2;
    }

    public long getRank() {
        return mRank;
    }

    public String getUserNo() {
        return mUserNo;
    }
}
