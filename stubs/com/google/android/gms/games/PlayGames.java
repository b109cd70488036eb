// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

import android.app.Activity;

/**
 * Entry point for the clients. The stand-in's state is process-wide and set by tests or the
 * example: {@link #signIn(Player)}, {@link #signOut()}, {@link #playerAtPrompt}, {@link #signInError},
 * {@link #playersError}, {@link #fixedTime} and {@link #reset()}.
 */
public final class PlayGames {

    /** Clock for snapshot timestamps in milliseconds; 0 means System.currentTimeMillis(). */
    public static volatile long fixedTime;

    /** Stand-in control: the player who signs in when signIn() prompts; that takes a turn of the main thread. */
    public static volatile Player playerAtPrompt;

    /** Stand-in control: isAuthenticated fails with this while it is set (no network). */
    public static volatile Exception signInError;

    /** Stand-in control: getCurrentPlayer fails with this while it is set (no network). */
    public static volatile Exception playersError;

    private static volatile Player currentPlayer;

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    /** Null while no player is signed in. */
    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return currentPlayer == null ? null : new SnapshotsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    /** Stand-in control: this player counts as signed in from now on. */
    public static void signIn(Player player) {
        currentPlayer = player;
    }

    /** Stand-in control: no player is signed in from now on. */
    public static void signOut() {
        currentPlayer = null;
    }

    /** Stand-in control: signs out, clears the controls above, sets the clock back to real time, forgets snapshots and scores. */
    public static void reset() {
        signOut();
        playerAtPrompt = null;
        signInError = null;
        playersError = null;
        fixedTime = 0;
        SnapshotsClient.clearAll();
        LeaderboardsClient.clearAll();
    }

    static Player currentPlayer() {
        return currentPlayer;
    }

    static long now() {
        long time = fixedTime;
        return time != 0 ? time : System.currentTimeMillis();
    }
}
