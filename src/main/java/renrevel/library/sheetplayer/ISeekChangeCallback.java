/*
 * Receives a new seek position as an integer.
 */
package renrevel.library.sheetplayer;

public interface ISeekChangeCallback {
    void onSeekChange(int position);
}
