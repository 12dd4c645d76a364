/*
 * Immutable value of the three codes that name a ranking, each stored as given.
 */
package com.norratro;

/**
 * Identifies one jacket ranking: its ranking code, its game mode code and an optional group code.
 */
public class LeaderboardId {

    private final String mRankingCode;
    private final String mGameModeCode;
    private final String mGroupCode;

    /**
     * @param groupCode the group code, or null or "" for none
     */
    public LeaderboardId(String rankingCode, String gameModeCode, String groupCode) {
        mRankingCode = rankingCode;
        mGameModeCode = gameModeCode;
        // Null and "" are not normalized here, so a reader of the group code must treat both as no
        // group.
        mGroupCode = groupCode;
    }

    public String getRankingCode() {
        return mRankingCode;
    }

    public String getGameModeCode() {
        return mGameModeCode;
    }

    /** @return the group code, or null or "" when the ranking has no group. */
    public String getGroupCode() {
        return mGroupCode;
    }
}
