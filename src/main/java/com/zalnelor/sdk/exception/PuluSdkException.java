/*
 * Checked exception carrying an integer error code and a separate message. Named codes cover
 * negative values, zero for SUCCESS, and five-digit values in the 10000, 20000 and 90000 ranges.
 */
package com.zalnelor.sdk.exception;

public class PuluSdkException extends Exception {
    public static final int NEED_INIT = -3;
    public static final int CHECK_PID_UN_VALID = -2;
    public static final int INNER_ERR = -1;
    public static final int SUCCESS = 0;
    public static final int ERR_PID_INVALID = 10001;
    public static final int ERR_PRODUCT_UNAVAILABLE = 10002;
    public static final int ERR_SIGNATURE_INVALID = 10005;
    public static final int ERR_TIMESTAMP_INVALID = 10006;
    public static final int ERR_COMMON_PARAM_INVALID = 10007;
    public static final int ERR_PERMISSION_DENIED = 10010;
    public static final int ERR_API_OFFLINE = 10012;
    public static final int ERR_REQUEST_BODY_INVALID = 10020;
    public static final int ERR_REQUEST_BODY_TOO_LARGE = 10021;
    public static final int ERR_ENCRYPTION_KEY_INVALID = 10022;
    public static final int ERR_CREDENTIAL_INVALID = 10030;
    public static final int ERR_BUSINESS_PARAM_INVALID = 20010;
    public static final int ERR_SERVICE_UNAVAILABLE = 90001;

    private final int mErrCode;
    private final String mErrMsg;

    /**
     * The message is kept only in mErrMsg and is not passed to super, so getMessage on this
     * exception returns null here; read getErrMsg instead.
     */
    public PuluSdkException(int errCode, String errMsg) {
        mErrCode = errCode;
        mErrMsg = errMsg;
    }

    /**
     * Keeps e as the cause for stack traces, while the code and message come from the arguments.
     */
    public PuluSdkException(int errCode, String errMsg, Exception e) {
        super(e);
        mErrCode = errCode;
        mErrMsg = errMsg;
    }

    /**
     * Wraps any exception as INNER_ERR and copies its message, which may be null. A null e throws
     * NullPointerException at e.getMessage().
     */
    public PuluSdkException(Exception e) {
        super(e);
        mErrCode = INNER_ERR;
        mErrMsg = e.getMessage();
    }

    public int getErrCode() {
        return mErrCode;
    }

    public String getErrMsg() {
        return mErrMsg;
    }
}
