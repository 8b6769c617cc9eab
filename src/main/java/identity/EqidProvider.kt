/*
 * The companion object holds one id per process. init fills it from SharedPreferences, or creates
 * and saves a random UUID, and eqid() then returns it.
 */
package identity

import android.content.Context
import java.util.UUID

/**
 * The device id (eqid): made once, then kept in SharedPreferences, so it stays the same across
 * starts.
 */
class EqidProvider {
    companion object {
        private const val PREFS_NAME = "identity"
        private const val KEY_EQID = "eqid"

        /**
         * lateinit makes eqid() throw if it is read before init has run.
         */
        private lateinit var eqid: String

        /**
         * Loads the kept id, or makes and keeps a new one. Must run before eqid() is read.
         */
        fun init(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // On the first run nothing is stored, so a random UUID is saved in the background with
            // apply(). Later runs, or repeated init calls, load that same id.
            eqid = prefs.getString(KEY_EQID, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_EQID, it).apply() }
        }

        fun eqid(): String = eqid
    }
}
