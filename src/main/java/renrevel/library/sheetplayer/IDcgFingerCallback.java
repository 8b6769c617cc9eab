/*
 * Callback for a finger event carrying an on flag, pitch, finger, seven boolean flags, track,
 * staff, measure, index, duration and text.
 */
package renrevel.library.sheetplayer;

public interface IDcgFingerCallback {
    void onDcgFinger(boolean on, int pitch, int finger, boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh, int track, int staff, int measure, int index, int duration, String text);
}
