package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat Open SDK's API. WeChat Pay is a billing service that can't be had here:
 * each payment request is kept and answered unpaid (ERR_USER_CANCEL), unless a test has set paid.
 */
public class IWXAPI {
    public static final int ERR_OK = 0;
    public static final int ERR_USER_CANCEL = -2;

    public static final List<PayReq> requests = new ArrayList<>();
    public static final List<Integer> answers = new ArrayList<>();
    /** Set only by a test's own call. */
    public static boolean paid;

    IWXAPI() {
    }

    public boolean registerApp(String appId) {
        return true;
    }

    public boolean sendReq(PayReq req) {
        requests.add(req);
        answers.add(paid ? ERR_OK : ERR_USER_CANCEL);
        return true;
    }
}
