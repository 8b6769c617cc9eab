/*
 * Receives video frames as Bitmaps; the first frame has its own method.
 */
package renrevel.library.sheetplayer;

import android.graphics.Bitmap;

public interface IDemoVideoFrameCallback {
    void onFirstVideoFrame(Bitmap bitmap);

    void onVideoFrame(Bitmap bitmap);
}
