/*
 * Maps levels to integer codes: unknown is -1 and the rest are 0 to 2. getName returns the code.
 */
package com.zalnelor.sdk.bean;

public enum OpernLevel {
    unknown(-1),
    basic(0),
    advance(1),
    indoor(2);

    public int getName() {
        return mValue;
    }

    private final int mValue;

    OpernLevel(int value) {
        this.mValue = value;
    }
}
