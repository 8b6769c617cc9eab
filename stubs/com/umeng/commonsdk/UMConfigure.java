package com.umeng.commonsdk;

import android.content.Context;

/** Stand-in for Umeng's UMConfigure (analytics service, not rebuilt): keeps what it is given. */
public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static boolean policyGranted;
    public static boolean logEnabled;
    public static boolean encryptEnabled;
    public static String appKey;
    public static String channel;
    public static int initCount;

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        policyGranted = granted;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * The deviceType and pushSecret arguments are ignored here, while Umeng's init uses them and
     * starts its SDK.
     */
    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        appKey = key;
        channel = channelName;
        initCount++;
    }

    public static void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }
}
