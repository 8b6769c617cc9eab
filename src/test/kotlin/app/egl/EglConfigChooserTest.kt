/*
 * Tests EglConfigChooser on Robolectric's EGL. chooseConfig must find a config on the default
 * display, and buildAttribList must follow both the GL version and the recordable flag.
 */
package app.egl

import android.opengl.EGL14
import android.opengl.EGLExt
import eglcore.EglDisplayWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EglConfigChooserTest {
    private val chooser = EglConfigChooser()

    @Test
    fun choosesAConfigOnTheDisplay() {
        val display = EglDisplayWrapper(EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY))
        assertNotNull(chooser.chooseConfig(display, 3, true)?.eglConfig)
    }

    @Test
    fun attributesFollowTheGlVersionAndRecordable() {
        val es3 = chooser.buildAttribList(3, true)
        // Version 3 asks for the ES2 and ES3 bits together in one mask.
        assertEquals(EGL14.EGL_OPENGL_ES2_BIT or EGLExt.EGL_OPENGL_ES3_BIT_KHR, es3[es3.indexOf(EGL14.EGL_RENDERABLE_TYPE) + 1])
        assertEquals(listOf(EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE), es3.takeLast(3))
        val es2 = chooser.buildAttribList(2, false)
        assertEquals(EGL14.EGL_OPENGL_ES2_BIT, es2[es2.indexOf(EGL14.EGL_RENDERABLE_TYPE) + 1])
        // Without recordable that slot holds EGL_NONE and 0. EGL stops reading at the first
        // EGL_NONE, so the entries after it are never read.
        assertEquals(listOf(EGL14.EGL_NONE, 0, EGL14.EGL_NONE), es2.takeLast(3))
    }
}
