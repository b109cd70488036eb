// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Both calls answer with the stand-in's current sign-in state; nothing is shown to the user. */
public class GamesSignInClient {

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.currentPlayer() != null));
    }
}
