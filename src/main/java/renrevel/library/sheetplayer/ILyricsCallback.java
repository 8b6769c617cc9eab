/*
 * Receives sentence and slice positions that mirror the LyricsState fields, except progress.
 */
package renrevel.library.sheetplayer;

public interface ILyricsCallback {
    void onLyricsSentence(int sentenceIndex);

    void onLyricsSlice(int sentenceIndex, int sliceIndex, int start, int len, int duration);
}
