// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

/** Only carries the player id, for logging. */
public class CurrentPlayerInfo {

    private final String playerId;

    public CurrentPlayerInfo(String playerId) {
        this.playerId = playerId;
    }

    @Override
    public String toString() {
        return "CurrentPlayerInfo{playerId=" + playerId + "}";
    }
}
