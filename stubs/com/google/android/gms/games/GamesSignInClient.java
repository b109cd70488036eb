// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

/** Both calls answer with the stand-in's sign-in state; nothing is shown to the user. */
public class GamesSignInClient {

    GamesSignInClient() {
    }

    /** With nobody signed in, PlayGames.playerAtPrompt signs in on the main thread's next turn. */
    public Task<AuthenticationResult> signIn() {
        Player player = PlayGames.playerAtPrompt;
        if (player == null || PlayGames.currentPlayer() != null) {
            return isAuthenticated();
        }
        TaskCompletionSource<AuthenticationResult> prompt = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            PlayGames.signIn(player);
            prompt.setResult(new AuthenticationResult(true));
        });
        return prompt.getTask();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        if (PlayGames.signInError != null) {
            return Tasks.forException(PlayGames.signInError);
        }
        return Tasks.forResult(new AuthenticationResult(PlayGames.currentPlayer() != null));
    }
}
