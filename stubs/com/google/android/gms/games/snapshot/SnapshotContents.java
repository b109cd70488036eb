// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** The bytes of an opened snapshot; kept as copies, so callers cannot change them behind its back. */
public class SnapshotContents {

    private byte[] bytes;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    /** Replaces the whole contents; false for null. */
    public boolean writeBytes(byte[] content) {
        if (content == null) {
            return false;
        }
        bytes = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }
}
