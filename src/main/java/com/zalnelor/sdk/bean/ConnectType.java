/*
 * Lists the ways a device can connect, each constant holding a lowercase string identical to its
 * own name.
 */
package com.zalnelor.sdk.bean;

public enum ConnectType {
    bluetooth("bluetooth"),
    wifi("wifi"),
    mobile("mobile"),
    other("other"),
    usb("usb"),
    ;
    public String getName() {
        return mValue;
    }

    private final String mValue;

    ConnectType(String value) {
        this.mValue = value;
    }
}
