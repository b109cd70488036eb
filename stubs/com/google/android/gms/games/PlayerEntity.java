// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

import android.net.Uri;

/** The player that tests and the example create and pass to PlayGames.signIn. */
public class PlayerEntity implements Player {

    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;

    public PlayerEntity(String playerId, String displayName, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    @Override
    public String getPlayerId() {
        return playerId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Uri getIconImageUri() {
        return iconImageUri;
    }

    @Override
    public CurrentPlayerInfo getCurrentPlayerInfo() {
        return new CurrentPlayerInfo(playerId);
    }

    @Override
    public String toString() {
        return "PlayerEntity{playerId=" + playerId + ", displayName=" + displayName + "}";
    }
}
