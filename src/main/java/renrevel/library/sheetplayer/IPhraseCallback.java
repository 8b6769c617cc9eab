/*
 * Receives one phrase as index, start and end positions, count, text and data.
 */
package renrevel.library.sheetplayer;

public interface IPhraseCallback {
    void onPhrase(int index, int startMeasure, int startIndex, int endMeasure, int endIndex, int count, String text, String data);
}
