// Stand-in for jadconfig's Size.
package com.github.joschi.jadconfig.util;

public class Size {
    private final long bytes;

    private Size(long bytes) {
        this.bytes = bytes;
    }

    public static Size megabytes(long megabytes) {
        return new Size(megabytes * 1024 * 1024);
    }

    public long toBytes() {
        return bytes;
    }
}
