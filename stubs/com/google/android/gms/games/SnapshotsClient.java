// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Saved games, kept in memory for the whole process by unique name (PlayGames.reset() clears
 * them). Each stored snapshot has bytes, a description, a last-modified time (PlayGames' clock)
 * and a version that every successful commit or resolve raises. An opened Snapshot remembers the
 * version it was opened at. Committing a copy that is out of date (another commit of the name
 * happened since it was opened, or a conflict is pending) does not overwrite: the stored
 * snapshot and this copy are kept as a conflict, and every open of the name answers with that
 * conflict until resolveConflict settles it.
 */
public class SnapshotsClient {

    public static final String EXTRA_SNAPSHOT_METADATA =
            "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    /** Stand-in only: action of the select-snapshot intent and its ArrayList of SnapshotMetadata, ordered by unique name. */
    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";
    public static final String EXTRA_SNAPSHOTS = "snapshots";

    static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 26576;

    private static final Map<String, Stored> STORE = new TreeMap<>();
    private static int conflictCounter;

    SnapshotsClient() {
    }

    static void clearAll() {
        synchronized (STORE) {
            STORE.clear();
            conflictCounter = 0;
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        synchronized (STORE) {
            Stored stored = STORE.get(name);
            if (stored == null) {
                if (!createIfNotFound || name == null) {
                    return failure(STATUS_SNAPSHOT_NOT_FOUND);
                }
                stored = new Stored(new byte[0], "", PlayGames.now());
                STORE.put(name, stored);
            }
            return Tasks.forResult(openLocked(name, stored));
        }
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), false);
    }

    /** Answers with the metadata written; for an out-of-date copy, with the conflicting one. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        String description = change.getDescription() != null
                ? change.getDescription() : snapshot.getMetadata().getDescription();
        byte[] bytes = bytesOf(snapshot);
        synchronized (STORE) {
            Stored stored = STORE.get(name);
            if (stored == null) {
                return failure(STATUS_SNAPSHOT_NOT_FOUND);
            }
            long now = PlayGames.now();
            if (stored.version == snapshot.getOpenedVersion() && stored.conflictId == null) {
                stored.bytes = bytes;
                stored.description = description;
                stored.lastModified = now;
                stored.version++;
            } else {
                stored.conflictId = "conflict-" + (++conflictCounter);
                stored.conflicting = new Stored(bytes, description, now);
            }
            return Tasks.forResult(new SnapshotMetadata(name, description, now));
        }
    }

    /** Nothing is written. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /**
     * Keeps the given snapshot's contents, description and timestamp as the stored snapshot of
     * the conflict's name, ends the conflict and answers with that snapshot opened afresh.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        byte[] bytes = bytesOf(snapshot);
        synchronized (STORE) {
            for (Map.Entry<String, Stored> entry : STORE.entrySet()) {
                Stored stored = entry.getValue();
                if (stored.conflictId != null && stored.conflictId.equals(conflictId)) {
                    stored.bytes = bytes;
                    stored.description = snapshot.getMetadata().getDescription();
                    stored.lastModified = snapshot.getMetadata().getLastModifiedTimestamp();
                    stored.version++;
                    stored.conflictId = null;
                    stored.conflicting = null;
                    return Tasks.forResult(openLocked(entry.getKey(), stored));
                }
            }
        }
        return failure(STATUS_SNAPSHOT_CONFLICT_MISSING);
    }

    /** The stand-in has no picker screen: the intent only carries the list. */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton,
                                                boolean allowDelete, int maxSnapshots) {
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        synchronized (STORE) {
            for (Map.Entry<String, Stored> entry : STORE.entrySet()) {
                list.add(entry.getValue().metadata(entry.getKey()));
            }
        }
        Intent intent = new Intent(ACTION_SELECT_SNAPSHOT);
        intent.putParcelableArrayListExtra(EXTRA_SNAPSHOTS, list);
        return Tasks.forResult(intent);
    }

    private static DataOrConflict<Snapshot> openLocked(String name, Stored stored) {
        Snapshot base = stored.snapshot(name, stored.version);
        if (stored.conflictId == null) {
            return new DataOrConflict<>(base, null);
        }
        Snapshot conflicting = stored.conflicting.snapshot(name, stored.version);
        return new DataOrConflict<>(null, new SnapshotConflict(stored.conflictId, base, conflicting));
    }

    private static byte[] bytesOf(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static <T> Task<T> failure(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }

    /** One stored snapshot, or the conflicting side of a conflict. */
    private static final class Stored {
        byte[] bytes;
        String description;
        long lastModified;
        long version;
        String conflictId;
        Stored conflicting;

        Stored(byte[] bytes, String description, long lastModified) {
            this.bytes = bytes;
            this.description = description;
            this.lastModified = lastModified;
        }

        SnapshotMetadata metadata(String name) {
            return new SnapshotMetadata(name, description, lastModified);
        }

        Snapshot snapshot(String name, long openedVersion) {
            return new Snapshot(metadata(name), new SnapshotContents(bytes), openedVersion);
        }
    }

    /** Either an opened snapshot (getData) or a conflict to resolve (getConflict). */
    public static class DataOrConflict<T> {

        private final T data;
        private final SnapshotConflict conflict;

        public DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {

        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        public SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        /** The stored (base) version. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The version whose commit ran into the conflict. */
        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }
    }
}
