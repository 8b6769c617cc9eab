package com.tencent.mm.opensdk.openapi;

import android.content.Context;

/** Stand-in for the WeChat Open SDK's factory: makes the IWXAPI stand-in. */
public final class WXAPIFactory {
    /**
     * Both arguments are ignored here, while the SDK's api is bound to the given appId.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI();
    }
}
