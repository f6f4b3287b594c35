package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for the Play Games saved-game contents, which cannot be had here: the bytes of an
 * opened snapshot. The code names its calls by their obfuscated names: d() reads the bytes,
 * a(bytes) replaces them.
 */
public final class SnapshotContents {
    byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] d() throws IOException {
        return data.clone();
    }

    public void a(byte[] bytes) {
        data = bytes.clone();
    }
}
