// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games.leaderboard;

/** A player's score on a leaderboard, with its rank (1 = highest). */
public class LeaderboardScore {

    private final long rank;
    private final long rawScore;
    private final String scoreHolderDisplayName;
    private final String scoreHolderIconImageUrl;

    public LeaderboardScore(long rank, long rawScore, String scoreHolderDisplayName,
                            String scoreHolderIconImageUrl) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.scoreHolderDisplayName = scoreHolderDisplayName;
        this.scoreHolderIconImageUrl = scoreHolderIconImageUrl;
    }

    /** The rank as an English ordinal: "1st", "2nd", "3rd", "4th", "11th", "21st". */
    public String getDisplayRank() {
        long lastTwo = rank % 100;
        long last = rank % 10;
        String suffix = "th";
        if (lastTwo < 11 || lastTwo > 13) {
            if (last == 1) {
                suffix = "st";
            } else if (last == 2) {
                suffix = "nd";
            } else if (last == 3) {
                suffix = "rd";
            }
        }
        return rank + suffix;
    }

    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }

    public long getRank() {
        return rank;
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getScoreHolderDisplayName() {
        return scoreHolderDisplayName;
    }

    public String getScoreHolderIconImageUrl() {
        return scoreHolderIconImageUrl;
    }
}
