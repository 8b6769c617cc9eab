package com.tencent.mm.opensdk.modelpay;

/** Stand-in for the WeChat Open SDK's payment request. */
public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String extData;
}
