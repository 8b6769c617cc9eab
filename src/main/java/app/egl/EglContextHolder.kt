/*
 * Holds an EglContextWrapper and frees it through releaseContext, either on release or on
 * finalize.
 */
package app.egl

import android.opengl.EGLContext
import eglcore.EglContextWrapper

class EglContextHolder(context: EGLContext, glVersion: Int) : BleScanner(EglContextWrapper(context), glVersion)
{
    companion object
    {

    }
    protected fun finalize() = release()

    fun release() = super.releaseContext()
}
