/*
 * Lets util code reach the Application without a Context by delegating to AppApplication.
 */
package util

import android.app.Application
import com.telnotra.rypeilian.app.AppApplication

/**
 * The running Application, as AppApplication keeps it.
 */
object AppGlobals {
    fun getApplication(): Application = AppApplication.getInstance()
}
