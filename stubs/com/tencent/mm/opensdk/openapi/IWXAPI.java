package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat Open SDK's API. WeChat Pay is a billing service that can't be had here:
 * each payment request is kept and answered unpaid (ERR_USER_CANCEL).
 */
public class IWXAPI {
    public static final int ERR_USER_CANCEL = -2;

    public static final List<PayReq> requests = new ArrayList<>();
    public static final List<Integer> answers = new ArrayList<>();

    IWXAPI() {
    }

    /**
     * Here appId is ignored and the result is always true, while the SDK registers that id with
     * WeChat.
     */
    public boolean registerApp(String appId) {
        return true;
    }

    public boolean sendReq(PayReq req) {
        requests.add(req);
        answers.add(ERR_USER_CANCEL);
        return true;
    }
}
