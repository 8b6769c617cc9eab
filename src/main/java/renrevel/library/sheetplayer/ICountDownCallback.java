/*
 * Callback receiving count-down progress as remaining and total counts.
 */
package renrevel.library.sheetplayer;

public interface ICountDownCallback {
    void onCountDown(int remaining, int total);
}
