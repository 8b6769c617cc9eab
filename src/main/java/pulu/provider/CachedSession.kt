/*
 * Holds a cached session and decides whether it can be reused.
 */
package pulu.provider

/**
 * A signed-in Pulu session; expireTime is in seconds.
 */
data class CachedSession(
    val partnerUserId: String,
    val userId: String,
    val benefitType: Int,
    val expireTime: Long,
) {
    // Valid for the same partner user while more than windowSec remain before it expires.
    fun isValidFor(partnerUserId: String, nowSec: Long, windowSec: Long): Boolean {
        // Example: with expireTime 1000 and windowSec 60, the session is valid at nowSec 939 but
        // not at 940.
        return this.partnerUserId == partnerUserId && expireTime - windowSec > nowSec
    }
}
