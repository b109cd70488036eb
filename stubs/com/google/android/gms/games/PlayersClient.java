// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    PlayersClient() {
    }

    /** Fails with status 4 (sign-in required) while no player is signed in, or with PlayGames.playersError. */
    public Task<Player> getCurrentPlayer() {
        if (PlayGames.playersError != null) {
            return Tasks.forException(PlayGames.playersError);
        }
        Player player = PlayGames.currentPlayer();
        if (player == null) {
            return Tasks.forException(
                    new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(player);
    }
}
