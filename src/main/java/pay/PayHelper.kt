/*
 * Builds a pay request from a server-signed PayInfo and sends it through the WeChat open SDK. The
 * API object is created and registered under the order's app id before sendReq. Fields are copied
 * one to one, and the order number travels in extData.
 */
package pay

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object PayHelper {
    /**
     * Hands the order to WeChat Pay; WeChat answers the app with the payment's result.
     */
    fun pay(context: Context, info: PayInfo) {
        val api = WXAPIFactory.createWXAPI(context, info.appid)
        api.registerApp(info.appid)
        api.sendReq(PayReq().apply {
            appId = info.appid
            partnerId = info.partnerid
            prepayId = info.prepayid
            packageValue = info.packageValue
            timeStamp = info.timestamp
            nonceStr = info.noncestr
            sign = info.sign
            extData = info.outTradeNo
        })
    }
}
