/*
 * Builds an EGL attribute list for an 8-bit RGBA config usable for window and pbuffer surfaces,
 * optionally recordable, and asks EGL14.eglChooseConfig for at most one match. buildAttribList
 * feeds chooseConfig, which wraps the match in EglConfigWrapper or returns null.
 */
package app.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.util.Log
import eglcore.EglConfigWrapper
import eglcore.EglDisplayWrapper
import eglcore.eglAlphaSize
import eglcore.eglBlueSize
import eglcore.eglGreenSize
import eglcore.eglNone
import eglcore.eglOpenGlEs2Bit
import eglcore.eglOpenGlEs3Bit
import eglcore.eglPbufferBit
import eglcore.eglRedSize
import eglcore.eglRenderableType
import eglcore.eglSurfaceType
import eglcore.eglWindowBit

//负责选择适当的egl配置
open class EglConfigChooser
{
    fun chooseConfig(display: EglDisplayWrapper, glVersion: Int, recordable: Boolean): EglConfigWrapper?
    {
        val attribList = buildAttribList(glVersion, recordable)

        val result = arrayOfNulls<EglConfigWrapper>(1)
        val numConfigs = IntArray(1)
        // The single-element arrays are EGL output parameters, and config_size 1 in the call below
        // limits EGL to writing at most one config.
        val configs = arrayOfNulls<EGLConfig>(1)

        val egl_result = EGL14.eglChooseConfig( //EGL14.eglChooseConfig方法筛选符合条件的EGL配置
            display.eglDisplay(), attribList, 0, configs, 0, 1, numConfigs, 0
        )
        if (egl_result)
        {
            for (i in result.indices)
            {
                // A successful call that matches nothing leaves configs[0] null, so the result
                // stays null and chooseConfig returns null without logging.
                result[i] = if (configs[i] != null) EglConfigWrapper(configs[i]!!) else null
            }
        }
        if (!egl_result)
        {
            Log.w(TAG, "Unable to find RGB8888 / $glVersion EGLConfig")
            return null
        }
        return result[0]

    }

    fun buildAttribList(glVersion: Int, recordable: Boolean): IntArray
    {
        // For example, glVersion 3 requests the ES2 and ES3 bits together, while 2 requests only
        // the ES2 bit.
        val type = if (glVersion >= 3) eglOpenGlEs2Bit() or eglOpenGlEs3Bit() else eglOpenGlEs2Bit()
        // The list is read as key/value pairs up to the first eglNone, so when recordable is false
        // the list ends at that pair.
        return intArrayOf(
            eglRedSize(), 8,
            eglGreenSize(), 8,
            eglBlueSize(), 8,
            eglAlphaSize(), 8,
            eglSurfaceType(), eglWindowBit() or eglPbufferBit(),
            eglRenderableType(), type,
            if (recordable) 12610 else eglNone(), if (recordable) 1 else 0,// 12610 = EGL_RECORDABLE_ANDROID
            eglNone()
        )
    }

    companion object
    {
        private const val TAG = "EglConfigChooser"
    }

}
