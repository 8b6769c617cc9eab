/*
 * Each setter stores one string under its own fixed key in AppChannelStore.accountPrefs, and a
 * later call with the same key overwrites the value. getInstance always returns the one lazily
 * built store.
 */
package user

import app.config.AppChannelStore

/**
 * The signed-in user as the Flutter side hands it over, kept in the ACCOUNT preferences.
 */
class UserInfoStore private constructor() {
    companion object {
        private val shared by lazy { UserInfoStore() }

        fun getInstance(): UserInfoStore = shared
    }

    private fun put(key: String, value: String) {
        // apply writes to disk in the background, but readers of the same preferences see the new
        // value at once.
        AppChannelStore.accountPrefs.edit().putString(key, value).apply()
    }

    fun setUsername(value: String) = put("username", value)
    fun setSessionId(value: String) = put("PHPSESSID", value)
    fun setUserId(value: String) = put("user_id", value)
    fun setUserPhoto(value: String) = put("user_photo", value)
    fun setNickname(value: String) = put("nickname", value)
    fun setVipState(value: String) = put("vip_state", value)
    fun setVipExpireTime(value: String) = put("vip_expire_time", value)
}
