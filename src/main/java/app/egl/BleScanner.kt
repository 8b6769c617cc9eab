/*
 * Keeps an EGL context until releaseContext. That method clears the field before destroying the
 * context on the default display, so any later call finds null and does nothing.
 */
package app.egl

import android.opengl.EGL14
import eglcore.EglContextWrapper

/**
 * EGL base of a context holder: keeps the context made for a GL ES version and destroys it once.
 */
open class BleScanner(private var context: EglContextWrapper?, @Suppress("UNUSED_PARAMETER") glVersion: Int)
{
    fun releaseContext()
    {
        val wrapper = context ?: return
        context = null
        EGL14.eglDestroyContext(EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY), wrapper.eglContext)
    }
}
