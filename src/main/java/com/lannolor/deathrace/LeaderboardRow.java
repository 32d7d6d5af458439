package com.lannolor.deathrace;

/** Facility class which represents one row in the leaderboard. */
public class LeaderboardRow {

    /** String with score of the leaderboard's owner */
    public String score;

    /** String which holds rank number. */
    public String rank;

    /** Nickname of the leaderboard's owner. */
    public String nickname;

    /**
     * All fields are kept as ready-to-show strings; no parsing is done here.
     */
    public LeaderboardRow(String rank, String score, String nickname) {
        this.rank     = rank;
        this.score    = score;
        this.nickname = nickname;
    }
}
