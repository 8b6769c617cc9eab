/*
 * Renders KeyboardView onto a bitmap by replacing SurfaceView's holder under Robolectric, then
 * checks the colours of the drawn keys. ShadowBitmapSurfaceView hands out canvases on a fixed 520
 * by 60 bitmap and counts the frames posted. The test sizes the view to match, marks pitch 60 as
 * detected, starts drawing through surfaceCreated and waits for frames before stopping. The image
 * is also written to target/keyboard.png for inspection.
 */
package renrevel.library.sheetplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** The host's surface, which Robolectric lacks: a locked canvas draws on a bitmap. */
@Implements(SurfaceView::class)
class ShadowBitmapSurfaceView : ShadowSurfaceView() {
    val bitmap: Bitmap = Bitmap.createBitmap(520, 60, Bitmap.Config.ARGB_8888)
    val frames = AtomicInteger()
    /**
     * All other SurfaceHolder methods are delegated to the shadow's fakeSurfaceHolder; only
     * locking and posting are replaced.
     */
    private val surface = object : SurfaceHolder by fakeSurfaceHolder {
        override fun lockCanvas() = Canvas(bitmap)
        override fun lockCanvas(dirty: Rect?) = Canvas(bitmap)
        // Each posted canvas counts as one frame, and the test waits on this count.
        override fun unlockCanvasAndPost(canvas: Canvas) { frames.incrementAndGet() }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = surface
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBitmapSurfaceView::class])
class KeyboardViewTest {
    @Test
    fun drawsTheKeysWithTheDetectedOnesPressed() {
        val view = KeyboardView(RuntimeEnvironment.getApplication())
        view.measure(MeasureSpec.makeMeasureSpec(520, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY))
        view.layout(0, 0, 520, 60)
        val surface = Shadow.extract<ShadowBitmapSurfaceView>(view)
        // Notes are set before the surface exists, so the first drawn frame already shows them.
        view.onNotesDetected(intArrayOf(60))
        view.surfaceCreated(view.holder)
        val end = System.currentTimeMillis() + 5000
        // Drawing runs off the test thread, so the test polls for up to 5 s until two frames have
        // been posted.
        while (surface.frames.get() < 2 && System.currentTimeMillis() < end) Thread.sleep(5)
        view.surfaceDestroyed(view.holder)
        // Gives the drawing loop time to stop before the bitmap is read.
        Thread.sleep(100)
        val bitmap = surface.bitmap
        File("target/keyboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // 52 white keys of 10 px from A0: C4 (60) is the 24th, pressed; D4 white, C#4 black.
        assertEquals(0xFFFEDCBD.toInt(), bitmap.getPixel(235, 50))
        assertEquals(0xFFFFFFFF.toInt(), bitmap.getPixel(245, 50))
        assertEquals(0xFF000000.toInt(), bitmap.getPixel(239, 20))
    }
}
