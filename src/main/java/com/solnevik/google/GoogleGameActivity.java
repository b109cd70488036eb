/*
 * Runs Google game-service requests inside a dedicated activity. The static helpers start it with
 * an integer "type" extra (0 login, 1 save, 2 load, -1 finish) and, where needed, "saveName" and
 * "gameData" extras. onCreate then dispatches to the GoogleGameManager singleton, passing this
 * activity as host, and results delivered here are forwarded to the same manager.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleGameActivity extends Activity {

    /**
     * Set in onCreate from GoogleGameManager.getInstance(); stays null when no instance exists.
     */
    private GoogleGameManager googleGameManager;

    /**
     * Starts this activity with type -1; FLAG_ACTIVITY_CLEAR_TOP clears any activities stacked
     * above an existing instance, whose type -1 path then signals the manager and finishes.
     */
    public static void finishActivity(Activity context, GoogleGameManager googleGameManager) {
        Intent intent = new Intent(context, GoogleGameActivity.class);
        intent.putExtra("type", -1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void loadGame(Activity activity, GoogleGameManager googleGameManager, String snapshotId) {
        Intent intent = new Intent(activity, GoogleGameActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("saveName", snapshotId);
        activity.startActivity(intent);
    }

    public static void loginGame(Activity activity, GoogleGameManager googleGameManager) {
        Intent intent = new Intent(activity, GoogleGameActivity.class);
        intent.putExtra("type", 0);
        activity.startActivity(intent);
    }

    public static void saveGame(Activity activity, GoogleGameManager googleGameManager, String saveName, String gameData) {
        Intent intent = new Intent(activity, GoogleGameActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("saveName", saveName);
        intent.putExtra("gameData", gameData);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are dropped when onCreate found no manager instance.
        if (null != googleGameManager) {
            googleGameManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleGameManager = GoogleGameManager.getInstance();
        if (googleGameManager == null) {
            // Without a manager no request is dispatched and the field stays null.
            return;
        }
        // A missing "type" extra defaults to 0, so a launch without extras performs login.
        int type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            googleGameManager.loginGame(this);
        } else if (type == 1) {
            Intent intent = getIntent();
            String gameData = intent.getStringExtra("gameData");
            String saveName = intent.getStringExtra("saveName");
            googleGameManager.saveGame(this, saveName, gameData);
        } else if (type == 2) {
            String saveName = getIntent().getStringExtra("saveName");
            googleGameManager.loadGame(this, saveName);
        } else if (type == -1) {
            // Always true here because onCreate already returned on a null manager.
            if (null != googleGameManager) {
                // Signals the manager with request and result code TIME_OUT and a null intent before
                // closing, so its onActivityResult must accept a null intent.
                googleGameManager.onActivityResult(GoogleGameManager.TIME_OUT, GoogleGameManager.TIME_OUT, null);
            }
            finish();
        }

    }
}
