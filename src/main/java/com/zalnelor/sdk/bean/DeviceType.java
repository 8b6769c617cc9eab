/*
 * Lists kinds of device, each constant holding a string identical to its own name and returned by
 * getName.
 */
package com.zalnelor.sdk.bean;

public enum DeviceType {
    guitar("guitar"),
    piano("piano"),
    ukulele("ukulele"),
    other("other"),
    ;
    public String getName() {
        return mName;
    }

    private final String mName;

    DeviceType(String device_name) {
        this.mName = device_name;
    }
}
