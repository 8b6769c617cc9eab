/*
 * Reports lyric player position, duration and current EPlayState in one call.
 */
package renrevel.library.sheetplayer;

public interface ILyricPlayerProgressCallback {
    void onLyricProgress(int position, int duration, EPlayState state);
}
