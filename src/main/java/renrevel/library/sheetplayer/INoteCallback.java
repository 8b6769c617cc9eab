/*
 * Receives note-on or note-off events with pitch, track and a data string.
 */
package renrevel.library.sheetplayer;

public interface INoteCallback {
    void onNote(boolean noteOn, int pitch, int track, String data);
}
