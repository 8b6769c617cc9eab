package pay

/**
 * A WeChat Pay order as the server signed it; outTradeNo is the app's order id.
 */
data class PayInfo(
    val appid: String,
    val partnerid: String,
    val prepayid: String,
    val packageValue: String,
    val timestamp: String,
    val noncestr: String,
    val sign: String,
    val outTradeNo: String
)
