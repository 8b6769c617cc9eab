/*
 * Receives ENotifyEventType events and, through a separate method, metronome beat numbers.
 */
package renrevel.library.sheetplayer;

public interface INotifyEventCallback {
    void onNotifyEvent(ENotifyEventType type);

    void onNotifyMetronome(int beat);
}
