/*
 * Saves one CachedSession as four keys in the private preferences file "pulu_session", and load
 * rebuilds it. The partner user id alone decides whether a session exists; the other keys fall
 * back to "", 0 and 0L. clear empties the whole file.
 */
package pulu.provider

import android.content.Context

/**
 * Keeps the last CachedSession in SharedPreferences.
 */
class CacheStore(context: Context) {
    private val prefs = context.getSharedPreferences("pulu_session", Context.MODE_PRIVATE)

    fun save(session: CachedSession) {
        // apply updates the in-memory values at once and writes to disk later, so a load right
        // after save sees the new session.
        prefs.edit()
            .putString(KEY_PARTNER_USER_ID, session.partnerUserId)
            .putString(KEY_USER_ID, session.userId)
            .putInt(KEY_BENEFIT_TYPE, session.benefitType)
            .putLong(KEY_EXPIRE_TIME, session.expireTime)
            .apply()
    }

    fun load(): CachedSession? {
        val partnerUserId = prefs.getString(KEY_PARTNER_USER_ID, null) ?: return null
        return CachedSession(
            partnerUserId = partnerUserId,
            userId = prefs.getString(KEY_USER_ID, null).orEmpty(),
            benefitType = prefs.getInt(KEY_BENEFIT_TYPE, 0),
            expireTime = prefs.getLong(KEY_EXPIRE_TIME, 0L),
        )
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_PARTNER_USER_ID = "partner_user_id"
        const val KEY_USER_ID = "user_id"
        const val KEY_BENEFIT_TYPE = "benefit_type"
        const val KEY_EXPIRE_TIME = "expire_time"
    }
}
