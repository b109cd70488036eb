// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games.snapshot;

/** An opened saved game. */
public class Snapshot {

    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;
    private final long openedVersion;

    /** openedVersion: the stand-in store's version of this snapshot when it was opened. */
    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents, long openedVersion) {
        this.metadata = metadata;
        this.contents = contents;
        this.openedVersion = openedVersion;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    /** Stand-in only: lets the store tell whether another commit happened since this open. */
    public long getOpenedVersion() {
        return openedVersion;
    }

    @Override
    public String toString() {
        return "Snapshot{" + metadata + ", openedVersion=" + openedVersion + "}";
    }
}
