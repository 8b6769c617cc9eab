/*
 * Maps instrument kinds to integer codes 1 to 4; getName returns that code, not a string.
 */
package com.zalnelor.sdk.bean;

public enum Instrument {
    guitar(1),
    ukulele(2),
    piano(3),
    other(4),
    ;
    public int getName() {
        return mValue;
    }

    private final int mValue;

    Instrument(int name) {
        this.mValue = name;
    }
}
