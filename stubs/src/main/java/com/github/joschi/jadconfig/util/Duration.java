// Stand-in for jadconfig's Duration.
package com.github.joschi.jadconfig.util;

import java.util.concurrent.TimeUnit;

public class Duration {
    private final long quantity;
    private final TimeUnit unit;

    private Duration(long quantity, TimeUnit unit) {
        this.quantity = quantity;
        this.unit = unit;
    }

    public static Duration seconds(long quantity) {
        return new Duration(quantity, TimeUnit.SECONDS);
    }

    public long toMilliseconds() {
        return unit.toMillis(quantity);
    }
}
