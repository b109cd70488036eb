/*
 * Serialises access to Play Games snapshots by name. A name is in opened from a successful
 * markOpen until commit or discard starts, then in closing until that call completes. setClosed
 * clears both and completes every task that waitForClosed handed out for the name. open retries
 * itself after the wait when the name is busy, and an open that fails releases the name at once.
 * All set and map access happens under the instance lock, while client calls and waiter completion
 * happen outside it.
 */
package com.solnevik.google;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.solnevik.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track, by snapshot name, of the snapshots that are open or closing, so that a snapshot is
 * not opened again before it is closed. Callers wait with {@link #waitForClosed(String)} and then
 * open, commit or discard through this class instead of the client.
 */
public class SnapshotCoordinator {
    private static final String TAG = "SnapshotCoordinator";
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();

    private final Set<String> opened = new HashSet<>();
    private final Set<String> closing = new HashSet<>();
    /**
     * Tasks handed out by waitForClosed, per name; setClosed removes the whole list and completes
     * each entry.
     */
    private final Map<String, List<TaskCompletionSource<Result>>> waiters = new HashMap<>();

    private SnapshotCoordinator() {
    }

    public static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    /** Completes once the snapshot of this name is closed; at once when it is not open. */
    public synchronized Task<Result> waitForClosed(String name) {
        // A name that is neither open nor closing gets an already completed task, so no waiter is
        // stored.
        if (!opened.contains(name) && !closing.contains(name)) {
            return Tasks.forResult((Result) Status.RESULT_SUCCESS);
        }
        TaskCompletionSource<Result> source = new TaskCompletionSource<>();
        List<TaskCompletionSource<Result>> list = waiters.get(name);
        if (list == null) {
            list = new ArrayList<>();
            waiters.put(name, list);
        }
        list.add(source);
        return source.getTask();
    }

    /** Opens once the name is closed, when another caller has it open. */
    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(final SnapshotsClient client, final SnapshotMetadata metadata) {
        String name = metadata.getUniqueName();
        if (!markOpen(name)) {
            // Calling open again after the wait checks the name once more, because another caller
            // may have opened it in the meantime; when several waiters race, the losers wait
            // again.
            return waitForClosed(name).continueWithTask(task -> open(client, metadata));
        }
        // After a successful open the name stays marked until commitAndClose or discardAndClose is
        // called with the snapshot.
        return closeIfFailed(name, client.open(metadata));
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(final SnapshotsClient client, final String name,
                                                             final boolean createIfNotFound) {
        if (!markOpen(name)) {
            return waitForClosed(name).continueWithTask(task -> open(client, name, createIfNotFound));
        }
        return closeIfFailed(name, client.open(name, createIfNotFound));
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        final String name = snapshot.getMetadata().getUniqueName();
        // The name is marked closing before the client call, so a concurrent open waits instead of
        // opening during the commit.
        setClosing(name);
        return client.commitAndClose(snapshot, change).continueWithTask(task -> {
            // setClosed runs whether the commit succeeded or failed, and the original task is
            // returned so the caller still sees its result or error.
            setClosed(name);
            return task;
        });
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        final String name = snapshot.getMetadata().getUniqueName();
        setClosing(name);
        return client.discardAndClose(snapshot).continueWithTask(task -> {
            setClosed(name);
            return task;
        });
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client, String conflictId, Snapshot snapshot) {
        // Leaves opened and closing unchanged.
        return client.resolveConflict(conflictId, snapshot);
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title, boolean allowAddButton,
                                                boolean allowDelete, int maxSnapshots) {
        if (client == null) {
            // no player is signed in
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots);
    }

    /** Marks the name open; false when it is open or closing already. */
    private synchronized boolean markOpen(String name) {
        // The check and the add happen under one lock, so when two callers ask for the same name
        // only one gets true.
        if (opened.contains(name) || closing.contains(name)) {
            return false;
        }
        opened.add(name);
        LogUtils.d(TAG, "open: " + name);
        return true;
    }

    private Task<SnapshotsClient.DataOrConflict<Snapshot>> closeIfFailed(
            final String name, Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask) {
        return openTask.continueWithTask(task -> {
            // After a failed open no caller holds a snapshot to close, so the name is released
            // here; after a successful open it stays marked.
            if (!task.isSuccessful()) {
                setClosed(name);
            }
            return task;
        });
    }

    private synchronized void setClosing(String name) {
        opened.remove(name);
        closing.add(name);
    }

    private void setClosed(String name) {
        List<TaskCompletionSource<Result>> done;
        // The sets and the waiter list change under the lock, but waiters are completed after the
        // lock is released, so continuations that call back into this class do not run inside it.
        synchronized (this) {
            opened.remove(name);
            closing.remove(name);
            done = waiters.remove(name);
        }
        LogUtils.d(TAG, "closed: " + name);
        if (done != null) {
            for (TaskCompletionSource<Result> source : done) {
                // trySetResult does nothing when the task has already been completed.
                source.trySetResult(Status.RESULT_SUCCESS);
            }
        }
    }
}
