/*
 * Reports MP3 player position, duration and current EPlayState in one call.
 */
package renrevel.library.sheetplayer;

public interface IMp3PlayerProgressCallback {
    void onMp3Progress(int position, int duration, EPlayState state);
}
