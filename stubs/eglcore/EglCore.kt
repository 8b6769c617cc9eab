// Stand-in for the small EGL helper library "eglcore" (not on Maven Central): wrappers of the
// android.opengl handles and the EGL attribute names as functions over EGL14/EGLExt.
package eglcore

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt

class EglConfigWrapper(val eglConfig: EGLConfig)

class EglContextWrapper(val eglContext: EGLContext)

class EglDisplayWrapper(private val display: EGLDisplay) {
    fun eglDisplay(): EGLDisplay = display
}

fun eglRedSize(): Int = EGL14.EGL_RED_SIZE
fun eglGreenSize(): Int = EGL14.EGL_GREEN_SIZE
fun eglBlueSize(): Int = EGL14.EGL_BLUE_SIZE
fun eglAlphaSize(): Int = EGL14.EGL_ALPHA_SIZE
fun eglSurfaceType(): Int = EGL14.EGL_SURFACE_TYPE
fun eglWindowBit(): Int = EGL14.EGL_WINDOW_BIT
fun eglPbufferBit(): Int = EGL14.EGL_PBUFFER_BIT
fun eglRenderableType(): Int = EGL14.EGL_RENDERABLE_TYPE
fun eglOpenGlEs2Bit(): Int = EGL14.EGL_OPENGL_ES2_BIT
fun eglOpenGlEs3Bit(): Int = EGLExt.EGL_OPENGL_ES3_BIT_KHR
fun eglNone(): Int = EGL14.EGL_NONE
