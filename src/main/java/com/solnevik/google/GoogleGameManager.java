/*
 * Connects a Unity game to Google Play Games Services for sign-in, for saving and loading one game
 * snapshot, and for reading, showing and submitting leaderboard scores. Outcomes go to Unity as
 * JSON messages and, where set, to NetCallBack listeners. The singleton shares state across calls:
 * the last Activity, the current save name, the last saved bytes and a static SnapshotsClient.
 * Saves and loads both go through waitForClosedAndOpen and then processOpenDataOrConflict, which
 * settles conflicts by last-modified time through processSnapshotOpenResult, before bytes are
 * written or read. Results from picker screens return through onActivityResult, which routes them
 * by request code to loadFromSnapshot, saveSnapshot or resolveSnapshotConflict.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameManager {
    public static final int TIME_OUT = 9999;
    /**
     * Caps automatic conflict resolution. processOpenDataOrConflict raises the count to 1 before
     * the first attempt, and processSnapshotOpenResult stops at 5, so at most four resolveConflict
     * calls run, at counts 1 to 4. The same constant is the default retrycount read from result
     * intents and the list size given to showSnapshots.
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 5;
    /**
     * Names of the Unity methods on the PottingMobile object. Every save outcome goes to saveGame
     * and every load outcome to loadGame, as JSON with a Code field: 200 on success, -1 on
     * failure, and -2 when no snapshots client exists.
     */
    private static final String SAVE_GAME = "saveGame";
    private static final String LOAD_GAME = "loadGame";
    /**
     * Request codes for startActivityForResult. onActivityResult has branches only for
     * RC_LIST_SAVED_GAMES, RC_SELECT_SNAPSHOT, RC_LOAD_SNAPSHOT and RC_SAVE_SNAPSHOT.
     * resolveSnapshotConflict reuses the last two to re-enter the matching branch.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SELECT_SNAPSHOT = 9003;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;
    private static final int RC_SAVED_GAMES = 9009;
    private static final String TAG = "GoogleGameManager";
    private static GoogleGameManager instance;
    /**
     * Static, so every path shares this client across calls. saveSnapshot, loadGame and
     * showSnapshots fetch it again from the current Activity, onDisconnected clears it, and
     * loadFromSnapshot treats null as not signed in.
     */
    private static SnapshotsClient mSnapshotsClient;
    /**
     * The last Activity passed to loginGame, loadGame or saveGame. The leaderboard methods return
     * early while it is null. handleException and the error paths call getString on it, so it must
     * be set before they run.
     */
    private Activity activity;
    private CountDownTimer mcd;
    /**
     * Save name used when opening without metadata. That open creates the save if it is missing,
     * so a fresh name makes a new snapshot. loadGame and saveGame overwrite it, and
     * onActivityResult sets it from chosen metadata or a new timestamped name.
     */
    private String currentSaveName = "snapshotTemp";
    /**
     * Optional listeners. Each is checked for null before use and stays in place until the
     * matching setter replaces it.
     */
    private NetCallBack mSaveCallBack;
    private NetCallBack mLoadCallBack;
    /**
     * The last payload passed to saveSnapshot. It is kept so that a later new-save pick or a
     * resolved save conflict can write the same bytes again.
     */
    private byte[] data;

    private GoogleGameManager() {
    }

    /**
     * The lock covers only creation, so two first callers cannot build two instances. The read
     * after the block returns the one instance that was created.
     */
    public static GoogleGameManager getInstance() {
        synchronized (GoogleGameManager.class) {
            if (instance == null) {
                instance = new GoogleGameManager();
            }
        }
        return instance;
    }

    /**
     * Logs an error formatted from the status_exception_error resource, filling in the details,
     * the status code and the exception. The status stays 0 for anything that is not an
     * ApiException, such as the NullPointerException passed by the not-signed-in paths. The
     * message comes from the Activity's resources, so activity must be set.
     */
    private void handleException(Exception e, String details) {
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

        String message =
                activity.getString(R.string.status_exception_error, details, status, e);
        LogUtils.e(TAG, message);

        // Three snapshot status codes get an extra info line, whose meaning is taken from the
        // message each branch logs. Every other code gets only the error line above.
        if (status == 26570) {
            LogUtils.i(TAG, "Error: Snapshot not found");
        } else if (status == 26572) {
            LogUtils.i(TAG, "Error: Snapshot contents unavailable");
        } else if (status == 26575) {
            LogUtils.i(TAG, "Error: Snapshot folder unavailable");
        }

    }

    /**
     * Rebuilds the shared client from the current Activity. Its counterpart onDisconnected sets
     * the client to null, and that null is what loadFromSnapshot's guard checks.
     */
    private void onAccountChanged() {
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
    }

    private void onConnected(GoogleSignInAccount account) {
        LogUtils.d(TAG, "onConnected(): connected to Google APIs");
    }

    /**
     * Once the static client is cleared, a loadFromSnapshot that loadGame did not just prepare
     * reports code -2. saveSnapshot fetches the client itself, so clearing it does not stop
     * saving.
     */
    private void onDisconnected() {
        LogUtils.d(TAG, "onDisconnected()");
        mSnapshotsClient = null;
    }

    /**
     * Conflict resolution for when Snapshots are opened. Only metadata is used to resolve the
     * conflicts.
     *
     * @param result     The open snapshot result to resolve on open.
     * @param retryCount The number of times this has been retried already.
     * @return Task representing the asynchronous operation.
     */
    private Task<Snapshot>
    processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result, final int retryCount) {

        // A plain result is wrapped in an already completed Task, so callers chain on it the same
        // way as on the resolving path.
        if (!result.isConflict()) {
            // There was no conflict, so return the result of the source.
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<Snapshot>();
            source.setResult(result.getData());
            return source.getTask();
        }

        // There was a conflict.  Try resolving it.
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();

        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // When the count reaches the cap, the conflicting version is returned unresolved instead
        // of failing. For example, a load starting at 0 is raised to 1 by
        // processOpenDataOrConflict and resolves at counts 1, 2, 3 and 4. A fifth conflict then
        // lands here.
        if (retryCount == MAX_SNAPSHOT_RESOLVE_RETRIES) {
            LogUtils.e(TAG, "存档冲突处理失败--使用本地存档");
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<Snapshot>();
            source.setResult(conflict.getConflictingSnapshot());
            return source.getTask();
        }

        // Resolve between conflicts by selecting the newest of the conflicting snapshots.
        if (snapshot.getMetadata().getLastModifiedTimestamp()
                < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            // Reached only when the first snapshot is strictly older. Timestamps 1000 against 2000
            // pick the conflicting one, and equal times keep the first.
            snapshot = conflictSnapshot;
        }

        // A fresh client from the Activity resolves the conflict with the chosen version.
        // resolveConflict can return another conflict, which the continuation feeds back in with
        // the count raised by one. Inside it, task.getResult() rethrows a failed resolve, and that
        // fails the returned Task.
        return PlayGames.getSnapshotsClient(activity)
                .resolveConflict(conflict.getConflictId(), snapshot)
                .continueWithTask(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                            @Override
                            public Task<Snapshot> then(
                                    Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                LogUtils.e(TAG, "存档冲突--resolve snapshot conflicts");
                                if (retryCount <= MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                    // Recursively attempt again
                                    return processSnapshotOpenResult(task.getResult(), retryCount + 1);
                                } else {
                                    // Failed, log error and return a null snapshot
                                    LogUtils.e(TAG, "Could not resolve snapshot conflicts");
                                    TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
                                    source.setResult(null);
                                    return source.getTask();
                                }
                            }
                        });
    }

    /**
     * Finishes a conflict named in a result intent. It reopens the snapshot from the metadata,
     * resolves the conflict through SnapshotCoordinator with that opened version, and runs the
     * outcome through processOpenDataOrConflict. If a snapshot comes out, it builds an intent
     * holding only that snapshot's frozen metadata and calls onActivityResult again with the same
     * request code. Because that intent has no conflictId, RC_LOAD_SNAPSHOT then loads the
     * snapshot and RC_SAVE_SNAPSHOT saves the stored data into it.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveSnapshotConflict(
            final int requestCode, final String conflictId,
            final int retryCount, final SnapshotMetadata snapshotMetadata) {

        // Finish resolving the conflict first, then continue.
        LogUtils.i(TAG, "Resolving conflict retry count = " + retryCount + " conflictid = " + conflictId);
        return waitForClosedAndOpen(snapshotMetadata)
                .continueWithTask(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                            @Override
                            public Task<SnapshotsClient.DataOrConflict<Snapshot>>
                            then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {

                                SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                                Snapshot snapshot = result.getData();

                                // The Task is returned with the listener attached. Callers see the
                                // raw resolve result, while the follow-up runs inside the
                                // listener.
                                return SnapshotCoordinator.getInstance()
                                        .resolveConflict(mSnapshotsClient, conflictId, snapshot)
                                        .addOnCompleteListener(
                                                new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                                    @Override
                                                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                                        // A failed resolve is only logged. On this path no
                                                        // message reaches Unity or the load and save
                                                        // callbacks.
                                                        if (!task.isSuccessful()) {
                                                            // Resolving the conflict failed; report it and stop.
                                                            handleException(task.getException(),
                                                                    "There was a problem opening a file for resolving the conflict!");

                                                            return;
                                                        }

                                                        // processOpenDataOrConflict raises the count again,
                                                        // so every round trip through a result intent counts
                                                        // toward the cap.
                                                        processOpenDataOrConflict(requestCode, task.getResult(), retryCount, new OnSnapshotCompleteListener() {
                                                            @Override
                                                            public void onSnapshotComplete(Snapshot snapshot) {
                                                                LogUtils.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot);
                                                                if (snapshot != null) {
                                                                    Intent newIntent = new Intent("");
                                                                    // Frozen metadata is the parcelable form that the
                                                                    // RC_LOAD_SNAPSHOT and RC_SAVE_SNAPSHOT branches
                                                                    // read back as snapshotmeta.
                                                                    newIntent.putExtra("snapshotmeta", snapshot.getMetadata().freeze());
                                                                    onActivityResult(requestCode, Activity.RESULT_OK, newIntent);
                                                                }
                                                            }

                                                            @Override
                                                            public void onSnapshotError(String message) {
                                                            }
                                                        });
                                                    }

                                                });
                            }
                        });
    }

    /**
     * Starts SelectSnapshotActivity with each candidate's frozen metadata so the user can choose
     * one. The conflictId and retrycount extras use the keys that onActivityResult's
     * RC_LOAD_SNAPSHOT and RC_SAVE_SNAPSHOT branches read. The given requestCode decides which
     * branch receives the result.
     */
    private void selectSnapshotItem(final int requestCode,
                                    ArrayList<Snapshot> possibleSnapshots,
                                    final String conflictId,
                                    final int retryCount) {

        ArrayList<SnapshotMetadata> snapshotList =
                new ArrayList<>(possibleSnapshots.size());

        for (Snapshot snapshot : possibleSnapshots) {
            snapshotList.add(snapshot.getMetadata().freeze());
        }

        Intent intent = new Intent(activity, SelectSnapshotActivity.class);
        intent.putParcelableArrayListExtra("snapshotmetaList", snapshotList);
        intent.putExtra("conflictId", conflictId);
        intent.putExtra("retrycount", retryCount);

        LogUtils.d(TAG, "Starting activity to select snapshot");

        //Display the intent
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks Play Games for its saved-games picker, titled See My Saves, with adding and deleting
     * allowed and at most five saves listed. It starts the picker under RC_SAVED_GAMES. Only a
     * successful intent request is acted on.
     */
    private void showSavedGamesUI() {
        SnapshotsClient snapshotsClient =
                PlayGames.getSnapshotsClient(activity);
        int maxNumberOfSavedGamesToShow = 5;
        Task<Intent> intentTask = snapshotsClient.getSelectSnapshotIntent(
                "See My Saves", true, true, maxNumberOfSavedGamesToShow);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                activity.startActivityForResult(intent, RC_SAVED_GAMES);
            }
        });
    }

    /**
     * Opens one snapshot after SnapshotCoordinator reports that no other caller still holds it.
     * Metadata with a unique name opens that existing save; otherwise currentSaveName is opened
     * and created if missing. The returned Task yields either the data or a conflict, for
     * processOpenDataOrConflict to handle.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(SnapshotMetadata snapshotMetadata) {
        // Wait for the snapshot to be closed by any other callers, then open it either by its
        // metadata or by currentSaveName (creating it if needed).

        final boolean useMetadata =
                snapshotMetadata != null && snapshotMetadata.getUniqueName() != null;

        if (useMetadata) {
            LogUtils.i(TAG, "Opening snapshot using metadata: " + snapshotMetadata);
        } else {
            LogUtils.i(TAG, "Opening snapshot using currentSaveName: " + currentSaveName);
        }
        // Read once, so the wait and the open below use the same name even if currentSaveName
        // changes in between.
        final String filename = useMetadata ? snapshotMetadata.getUniqueName() : currentSaveName;
        // continueWithTask runs its continuation whether or not the wait succeeded, and the
        // continuation never reads the wait's result. A failed wait is therefore logged by the
        // listener and the open still goes ahead.
        return SnapshotCoordinator.getInstance()
                .waitForClosed(filename)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        handleException(e, "There was a problem waiting for the file to close!");
                        LogUtils.e(TAG, "There was a problem waiting for the file to close!" + e.getMessage());
                    }
                })
                .continueWithTask(
                        new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                            @Override
                            public Task<SnapshotsClient.DataOrConflict<Snapshot>>
                            then(Task<Result> task)
                                    throws Exception {
                                Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask;
                                if (useMetadata) {
                                    openTask = SnapshotCoordinator.getInstance()
                                            .open(mSnapshotsClient, snapshotMetadata);
                                } else {
                                    openTask = SnapshotCoordinator.getInstance()
                                            .open(mSnapshotsClient, filename, true);
                                }
                                // This listener only logs. The failed Task is still returned, so
                                // loadFromSnapshot and saveSnapshot run their own failure
                                // handling.
                                return openTask.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        LogUtils.e(TAG, e.getMessage());
                                        String errorString =
                                                useMetadata ? activity.getString(R.string.error_opening_metadata) :
                                                        activity.getString(R.string.error_opening_filename);
                                        handleException(e, errorString);
                                    }
                                });
                            }
                        }
                );
    }

    /**
     * Generates metadata and performs the write operation for saving a snapshot.
     */
    private Task<SnapshotMetadata>
    writeSnapshot(Snapshot snapshot, byte[] data) {
        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes(data);

        // Create the change operation
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();
        // Commit the operation
        return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);
    }

    /**
     * Loads the state of the game from a saved snapshot.  All local data should be replaced with
     * the data in the stored snapshot.
     */
    void loadFromSnapshot(final SnapshotMetadata snapshotMetadata) {
        // Guards on the shared client. loadGame sets the client just before calling here, so a
        // null comes from an onActivityResult call made after onDisconnected. Unity gets code -2,
        // the load callback gets a failure, and a placeholder exception is logged.
        if (mSnapshotsClient == null) {
            UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME,
                    "{\"Code\":-2,\"Msg\":\"google game未登录\"}");
            if (mLoadCallBack != null) {
                mLoadCallBack.failed("google game未登录");
            }
            handleException(new NullPointerException(),
                    activity.getString(R.string.write_snapshot_error));
            return;
        }

        // Load flow: wait and open by metadata or by currentSaveName, settle any conflict, read
        // all the bytes and report them. The snapshot is then discarded and closed, releasing it
        // without writing.
        waitForClosedAndOpen(snapshotMetadata)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                        processOpenDataOrConflict(RC_LOAD_SNAPSHOT, result, 0, new OnSnapshotCompleteListener() {
                            @Override
                            public void onSnapshotComplete(Snapshot snapshot) {
                                // A null snapshot sends Unity code -1 and returns before
                                // discardAndClose, since there is no snapshot to close.
                                if (snapshot == null) {
                                    LogUtils.w(TAG, "Conflict was not resolved automatically, waiting for user to resolve.");
                                    UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME,
                                            "{\"Code\":-1,\"Data\":\"拉取存档失败,存档不存在\"}");
                                    if (mLoadCallBack != null) {
                                        mLoadCallBack.failed("拉取存档失败,存档不存在");
                                    }
                                    return;
                                } else {
                                    try {
                                        // Send the result to the game.
                                        String contents = new String(snapshot.getSnapshotContents().readFully());
                                        JSONObject gameReport = new JSONObject();
                                        gameReport.put("Code", 200);
                                        gameReport.put("Data", contents);
                                        UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME, gameReport.toString());
                                        if (mLoadCallBack != null) {
                                            mLoadCallBack.success(contents);
                                        }
                                        LogUtils.i(TAG, "Snapshot loaded:" + gameReport.toString());
                                    } catch (IOException | JSONException e) {
                                        LogUtils.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                                        UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME,
                                                "{\"Code\":-1,\"Data\":\"拉取存档失败\"}");
                                        if (mLoadCallBack != null) {
                                            mLoadCallBack.failed(e.getMessage());
                                        }
                                    }
                                }
                                // Runs after both the success branch and the read-error branch, so
                                // the snapshot is released either way, using the shared client.
                                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot)
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // Failed to discard the snapshot
                                                handleException(e, "There was a problem discarding the snapshot!");
                                                LogUtils.e(TAG, "There was a problem discarding the snapshot!" + e.getMessage());
                                            }

                                        });
                            }

                            // Errors from conflict handling send Unity the same not-found message
                            // as a null snapshot, while the callback receives the error text
                            // itself.
                            @Override
                            public void onSnapshotError(String error) {
                                UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME,
                                        "{\"Code\":-1,\"Data\":\"拉取存档失败,存档不存在\"}");
                                if (mLoadCallBack != null) {
                                    mLoadCallBack.failed(error);
                                }

                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Fires when the wait-and-open Task fails. The success listener above
                        // never runs in that case.
                        LogUtils.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                        UnityPlayerBridge.sendMsg("PottingMobile", LOAD_GAME,
                                "{\"Code\":-1,\"Data\":\"拉取存档失败\"}");
                        if (mLoadCallBack != null) {
                            mLoadCallBack.failed(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Entry point for loading. It stores the Activity and the save name for later calls and
     * fetches the shared client again. It then loads without metadata, so currentSaveName is
     * opened, or created if missing.
     */
    public void loadGame(Activity activity, String currentSaveName) {
        this.activity = activity;
        this.currentSaveName = currentSaveName;
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        loadFromSnapshot(null);
    }

    public void loadLeaderBoard(String leaderBoardID, int type) {
        loadLeaderBoard(leaderBoardID, type, null);
    }

    /**
     * Reads the current player's score on one leaderboard. It sends the score to Unity's
     * PlayerLeaderboardScore as JSON with rank, score, display name and icon URL, and passes the
     * same JSON to callBack. With no Activity stored, only the callback hears anything, with the
     * text null.
     */
    public void loadLeaderBoard(String leaderBoardID, int type, NetCallBack callBack) {
        if (activity == null) {
            if (callBack != null) {
                callBack.failed("null");
            }
            return;
        }
        // type is passed as the time span. 0, 1 and 2 pass through unchanged, and anything else,
        // such as 7 or -1, becomes 2. The trailing 0 in the call is the collection argument.
        int time = type;
        if (time != 0 && time != 1 && time != 2) {
            time = 2;
        }

        PlayGames.getLeaderboardsClient(activity).loadCurrentPlayerLeaderboardScore(leaderBoardID, time, 0).addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
            @Override
            public void onComplete(Task<AnnotatedData<LeaderboardScore>> task) {
                try {
                    // getResult() throws if the task failed. That lands in the outer catch, and
                    // the failure listener below then sends Unity an empty message. If get()
                    // returns null, neither Unity nor callBack hears anything.
                    if (task.getResult() != null) {
                        LeaderboardScore result = task.getResult().get();
                        if (result != null) {

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("DisplayRank", result.getDisplayRank());
                                jsonObject.put("DisplayScore", result.getDisplayScore());
                                jsonObject.put("Rank", result.getRank());
                                jsonObject.put("RawScore", result.getRawScore());
                                jsonObject.put("DisplayName", result.getScoreHolderDisplayName());
                                jsonObject.put("IconImageUrl", result.getScoreHolderIconImageUrl());
                                LogUtils.d("PlayerLeaderboardScore", jsonObject.toString());
                                UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", jsonObject.toString());
                                if (callBack != null) {
                                    callBack.success(jsonObject.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                                if (callBack != null) {
                                    callBack.failed(jsonObject.toString());
                                }
                            }
                        }
                    } else {
                        UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                UnityPlayerBridge.sendMsg("PottingMobile", "PlayerLeaderboardScore", "");
                handleException(e, "");
            }
        });

    }

    /**
     * Signs in, then asks isAuthenticated. continueWithTask runs that check however signIn
     * finished, and never reads the sign-in result. When authenticated, it fetches the current
     * player and passes id, name and picture URI to LoginUtils.getLoginSuccess. Each failure goes
     * to LoginUtils.getLoginError with the same message prefix and the detail appended.
     */
    public void loginGame(Activity activity) {
        this.activity = activity;
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        gamesSignInClient.signIn()
                .continueWithTask(signInTask -> gamesSignInClient.isAuthenticated())
                .addOnCompleteListener(task -> {
            // task.getResult() is read only after isSuccessful() is true, because a failed task
            // throws from getResult().
            boolean isAuthenticated =
                    (task.isSuccessful() &&
                            task.getResult().isAuthenticated());

            if (isAuthenticated) {
                PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(playerTask -> {
                    if (!playerTask.isSuccessful()) {
                        LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录" + playerTask.getException(), 2);
                        return;
                    }
                    LogUtils.e(playerTask.getResult().getCurrentPlayerInfo() + "");
                    JSONObject jsonObject = new JSONObject();
                    // A JSONException is only printed. getLoginSuccess still runs with whatever
                    // fields were added before the error.
                    try {
                        jsonObject.put("id", playerTask.getResult().getPlayerId());
                        jsonObject.put("name", playerTask.getResult().getDisplayName());
                        jsonObject.put("picture", playerTask.getResult().getIconImageUri());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LoginUtils.getLoginSuccess(jsonObject, 2);
                    LogUtils.e(jsonObject.toString());
                });
            } else {
                // A failed task has no result, so report its exception instead.
                LoginUtils.getLoginError(
                        "GoogleGame自动登录获取用户信息失败,请手动登录"
                                + (task.isSuccessful() ? task.getResult().toString() : String.valueOf(task.getException())), 2);
            }
        });
    }

    /**
     * Routes picker results by request code. resolveSnapshotConflict also re-enters it with a
     * synthetic intent. Codes without a branch, such as the 1001 used by the leaderboard screens,
     * do nothing here. Picker results reach this method only if the host Activity passes them on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch ignores resultCode and acts on whichever extra the picker returned. Existing
        // metadata loads that save, and the new-save extra starts a fresh save.
        if (requestCode == RC_LIST_SAVED_GAMES) {
            if (data != null) {
                if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                    // Load a snapshot.
                    SnapshotMetadata snapshotMetadata =
                            data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
                    currentSaveName = snapshotMetadata.getUniqueName();

                    // Load the game data from the Snapshot
                    loadFromSnapshot(snapshotMetadata);
                } else if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
                    // Create a new snapshot named with a unique string
                    String unique = "snapshotTemp-" + Long.toString(System.currentTimeMillis());
                    // The millisecond suffix makes each new name distinct, for example
                    // "snapshotTemp-123456". The payload is this.data, the last bytes given to
                    // saveSnapshot, or none before any save.
                    currentSaveName = unique;
                    // Create the new snapshot
                    saveSnapshot(null, this.data != null ? this.data : new byte[0]);
                }
            }
        } else if (requestCode == RC_SELECT_SNAPSHOT) {
            LogUtils.d(TAG, "Selected a snapshot!");
            // A canceled selection is ignored, and missing metadata is only logged.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("snapshotmeta")) {
                    SnapshotMetadata snapshotMetadata =
                            data.getParcelableExtra("snapshotmeta");
                    currentSaveName = snapshotMetadata.getUniqueName();
                    LogUtils.d(TAG, "ok - loading " + currentSaveName);
                    loadFromSnapshot(snapshotMetadata);
                } else {
                    LogUtils.w(TAG, "Expected snapshot metadata but found none.");
                }
            }
        } else if (requestCode == RC_LOAD_SNAPSHOT) {
            LogUtils.d(TAG, "Loading a snapshot resultCode = " + resultCode);
            if (resultCode != Activity.RESULT_OK) {
                // Bail - user canceled.
                return;
            }

            if (data == null || !data.hasExtra("snapshotmeta")) {
                return;
            }

            String conflictId = data.getStringExtra("conflictId");
            // A missing retrycount defaults to 5. processOpenDataOrConflict raises it to 6. If the
            // snapshot still conflicts, processSnapshotOpenResult resolves once more and then
            // yields null.
            int retryCount = data.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);
            SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
            if (conflictId == null) {
                // There is no conflict, load data from a Snapshot
                loadFromSnapshot(snapshotMetadata);
            } else {
                // Resolve the conflict and then perform the select snapshot intent callback again
                LogUtils.d(TAG, "resolving " + snapshotMetadata);
                resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
            }
        } else if (requestCode == RC_SAVE_SNAPSHOT) {

            // Unlike the load branch, a cancel or missing metadata falls through with nothing
            // reported.
            if (resultCode == Activity.RESULT_OK &&
                    data != null && data.hasExtra("snapshotmeta")) {
                String conflictId = data.getStringExtra("conflictId");
                int retryCount = data.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);
                SnapshotMetadata snapshotMetadata =
                        data.getParcelableExtra("snapshotmeta");
                // The no-conflict save writes this.data, the bytes from the last saveSnapshot
                // call, into the chosen save.
                if (conflictId == null) {
                    // There is no conflict, save data to a Snapshot
                    saveSnapshot(snapshotMetadata, this.data);
                } else {
                    // Resolve the conflict and then perform the select snapshot intent callback again
                    LogUtils.d(TAG, "resolving " + snapshotMetadata);
                    resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                }
            }
        }
    }

    /**
     * Passes an open result on to the listener. With no conflict, the listener gets the data at
     * once and the data is also returned. With a conflict, the count is raised,
     * processSnapshotOpenResult resolves asynchronously, and the listener is called when that Task
     * completes, while null is returned immediately. The callers shown ignore the return value and
     * rely on the listener.
     */
    Snapshot processOpenDataOrConflict(
            int requestCode,
            SnapshotsClient.DataOrConflict<Snapshot> result,
            int retryCount,
            OnSnapshotCompleteListener onSnapshotCompleteListener) {
        // Raised before either branch, so a caller passing 0 starts conflict handling at 1.
        retryCount++;

        if (!result.isConflict()) {
            onSnapshotCompleteListener.onSnapshotComplete(result.getData());
            return result.getData();
        }
        LogUtils.i(TAG, "Open resulted in a conflict!");
        try {
            processSnapshotOpenResult(result, retryCount).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                @Override
                public void onComplete(Task<Snapshot> task) {
                    try {
                        // A null result is reported through onSnapshotError. A failed task makes
                        // getResult() throw instead, which lands in the catch below, and that
                        // reports it through onSnapshotError too.
                        if (task == null || task.getResult() == null) {
                            onSnapshotCompleteListener.onSnapshotError("null");
                            return;
                        }
                        onSnapshotCompleteListener.onSnapshotComplete(task.getResult());
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "The conflict that was being resolved doesn't exist");
                        onSnapshotCompleteListener.onSnapshotError(e.toString());

                    }
                }
            });
        } catch (Exception e) {
            // Only a synchronous throw while building the chain lands here. In that case the
            // listener is never called.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Entry point for saving. It stores the Activity and the save name, then saves the string's
     * bytes in the platform default charset, UTF-8 on Android. No metadata is passed, so
     * currentSaveName is opened or created.
     */
    public void saveGame(Activity activity, String currentSaveName, String data) {
        this.activity = activity;
        this.currentSaveName = currentSaveName;
        saveSnapshot(null, data.getBytes());
    }

    /**
     * Save flow: fetch the shared client again, keep the bytes, wait for and open the save, settle
     * any conflict, then write and commit. Unity's saveGame gets code 200 once the commit succeeds
     * and -1 on any failure after the open begins. The save callback mirrors the same outcomes.
     */
    void saveSnapshot(final SnapshotMetadata snapshotMetadata, final byte[] data) {
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        // Stored before the client check, so onActivityResult can reuse these bytes for a new-save
        // pick or a resolved save conflict.
        this.data = data;
        if (mSnapshotsClient == null) {
            UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME,
                    "{\"Code\":-2,\"Msg\":\"google game未登录\"}");
            if (mSaveCallBack != null) {
                mSaveCallBack.failed("google game未登录");
            }
            handleException(new NullPointerException(),
                    activity.getString(R.string.write_snapshot_error));
            return;
        }
        waitForClosedAndOpen(snapshotMetadata)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // getResult() throws when the open failed. The catch then reports -1 and
                        // returns, and task.getException() holds the failure.
                        SnapshotsClient.DataOrConflict<Snapshot> result = null;
                        try {
                            result = task.getResult();
                        } catch (Exception e) {
                            e.printStackTrace();
                            UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME,
                                    "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                            if (mSaveCallBack != null) {
                                mSaveCallBack.failed(task.getException().toString());
                            }
                            handleException(task.getException(),
                                    activity.getString(R.string.write_snapshot_error));
                            return;
                        }

                        processOpenDataOrConflict(RC_SAVE_SNAPSHOT, result, 0, new OnSnapshotCompleteListener() {
                            @Override
                            public void onSnapshotComplete(Snapshot snapshot) {
                                if (snapshot == null) {
                                    UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME,
                                            "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                                    if (mSaveCallBack != null) {
                                        mSaveCallBack.failed("null");
                                    }
                                    return;
                                } else {
                                    LogUtils.d(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
                                    // writeSnapshot commits and closes through
                                    // SnapshotCoordinator, with a description that records the
                                    // time of the write.
                                    writeSnapshot(snapshot, data).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                        @Override
                                        public void onComplete(Task<SnapshotMetadata> task) {
                                            if (task.isSuccessful()) {
                                                LogUtils.i(TAG, "Snapshot saved!");
                                                UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME,
                                                        "{\"Code\":200,\"Msg\":\"存档成功\"}");
                                                if (mSaveCallBack != null) {
                                                    mSaveCallBack.success("存档成功");
                                                }
                                            } else {
                                                UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME,
                                                        "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                                                if (mSaveCallBack != null) {
                                                    mSaveCallBack.failed(task.getException().toString());
                                                }
                                                handleException(task.getException(),
                                                        activity.getString(R.string.write_snapshot_error));
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onSnapshotError(String error) {
                                UnityPlayerBridge.sendMsg("PottingMobile", SAVE_GAME,
                                        "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                                if (mSaveCallBack != null) {
                                    mSaveCallBack.failed(error);
                                }

                            }
                        });

                    }
                });
    }

    /**
     * Used by every later load until it is replaced. null is allowed, since each use checks for
     * it.
     */
    public void setLoadCallBack(NetCallBack callBack) {
        this.mLoadCallBack = callBack;
    }


    /**
     * Used by every later save until it is replaced. null is allowed, since each use checks for
     * it.
     */
    public void setSaveCallBack(NetCallBack callBack) {
        this.mSaveCallBack = callBack;
    }

    /**
     * Opens the screen listing all leaderboards under request code 1001. Does nothing until an
     * Activity is stored.
     */
    public void showLeaderBoard() {
        if (activity == null) {
            return;
        }
        PlayGames.getLeaderboardsClient(activity).getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, 1001);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        handleException(e, activity.getString(R.string.leaderboards_exception));
                    }
                });
    }
    /**
     * Opens one leaderboard's screen. type maps to a time span as in loadLeaderBoard, so values
     * outside 0 to 2 become 2, and the collection argument is 0.
     */
    public void showLeaderBoard(String leaderBoardID, int type) {
        if (activity == null) {
            return;
        }
        int time = type;
        if (time != 0 && time != 1 && time != 2) {
            time = 2;
        }
        PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(leaderBoardID,time,0)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, 1001);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        handleException(e, activity.getString(R.string.leaderboards_exception));
                    }
                });
    }

    /**
     * Opens the Play Games saves picker through SnapshotCoordinator with the given title and add
     * and delete options. It lists at most MAX_SNAPSHOT_RESOLVE_RETRIES, that is five, saves, and
     * the result goes to onActivityResult's RC_LIST_SAVED_GAMES branch. It reads activity without
     * a null check.
     */
    public void showSnapshots(String title, boolean allowAddButton, boolean allowDelete) {
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        SnapshotCoordinator.getInstance().getSelectSnapshotIntent(mSnapshotsClient, title, allowAddButton, allowDelete, MAX_SNAPSHOT_RESOLVE_RETRIES)
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {
                            activity.startActivityForResult(task.getResult(), RC_LIST_SAVED_GAMES);
                        } else {
                            handleException(task.getException(), activity.getString(R.string.show_snapshots_error));
                        }
                    }
                });
    }

    /**
     * Submits with no listener, so success and failure go unreported. Does nothing until an
     * Activity is stored.
     */
    public void submitLeaderBoardScore(String leaderBoardID, long score) {
        if (activity == null) {
            return;
        }
        PlayGames.getLeaderboardsClient(activity)
                .submitScore(leaderBoardID, score);
    }

    /**
     * Receives the outcome of processOpenDataOrConflict. onSnapshotComplete gets the opened
     * snapshot, which callers still check for null. onSnapshotError gets a message when conflict
     * handling failed or produced nothing.
     */
    interface OnSnapshotCompleteListener {
        public void onSnapshotComplete(Snapshot snapshot);

        public void onSnapshotError(String error);
    }

}
