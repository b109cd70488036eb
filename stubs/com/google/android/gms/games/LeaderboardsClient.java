// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Scores are kept in memory for the whole process (PlayGames.reset() clears them): per
 * leaderboard, the best score of each player. Time spans and collections are accepted but not
 * told apart.
 */
public class LeaderboardsClient {

    /** Stand-in only: actions and extras of the leaderboard intents. */
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final String EXTRA_TIME_SPAN = "timeSpan";
    public static final String EXTRA_COLLECTION = "collection";

    /** leaderboard id -> player id -> that player's best score. */
    private static final Map<String, Map<String, Best>> SCORES = new HashMap<>();

    LeaderboardsClient() {
    }

    static void clearAll() {
        synchronized (SCORES) {
            SCORES.clear();
        }
    }

    /** Keeps the score when it beats the signed-in player's best; ignored while signed out. */
    public void submitScore(String leaderboardId, long score) {
        Player player = PlayGames.currentPlayer();
        if (player == null) {
            return;
        }
        synchronized (SCORES) {
            Map<String, Best> board = SCORES.get(leaderboardId);
            if (board == null) {
                board = new HashMap<>();
                SCORES.put(leaderboardId, board);
            }
            Best best = board.get(player.getPlayerId());
            if (best == null || score > best.score) {
                board.put(player.getPlayerId(), new Best(score, player));
            }
        }
    }

    /**
     * The signed-in player's best score with its rank (1 + the number of players with a higher
     * best), or AnnotatedData holding null when the player has no score there. Fails with status
     * 4 (sign-in required) while signed out.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int timeSpan, int collection) {
        Player player = PlayGames.currentPlayer();
        if (player == null) {
            return Tasks.forException(
                    new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        synchronized (SCORES) {
            Map<String, Best> board = SCORES.get(leaderboardId);
            Best mine = board == null ? null : board.get(player.getPlayerId());
            if (mine == null) {
                return Tasks.forResult(new AnnotatedData<LeaderboardScore>(null));
            }
            long rank = 1;
            for (Best other : board.values()) {
                if (other.score > mine.score) {
                    rank++;
                }
            }
            String icon = mine.player.getIconImageUri() == null
                    ? null : mine.player.getIconImageUri().toString();
            return Tasks.forResult(new AnnotatedData<>(new LeaderboardScore(
                    rank, mine.score, mine.player.getDisplayName(), icon)));
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan, int collection) {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
        intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        intent.putExtra(EXTRA_TIME_SPAN, timeSpan);
        intent.putExtra(EXTRA_COLLECTION, collection);
        return Tasks.forResult(intent);
    }

    private static final class Best {
        final long score;
        final Player player;

        Best(long score, Player player) {
            this.score = score;
            this.player = player;
        }
    }
}
