/*
 * Maps start types to integer codes 1 to 3, which getName returns instead of a string name.
 */
package com.zalnelor.sdk.bean;

public enum StartType {
    manual(1),
    smart_device_pull_up(2),
    later_connect(3),
    ;

    public int getName() {
        return mValue;
    }

    private final int mValue;

    StartType(int value) {
        this.mValue = value;
    }
}
