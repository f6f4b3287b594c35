package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for the Play Games saved-game contents (com.google.android.gms.games.snapshot.SnapshotContents),
 * which cannot be had here: the bytes of an opened snapshot. readFully() reads the bytes,
 * writeBytes(bytes) replaces them.
 */
public final class SnapshotContents {
    byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public void writeBytes(byte[] bytes) {
        data = bytes.clone();
    }
}
