/*
 * Callback with per-note timing values and a final status, filename and message.
 */
package renrevel.library.ai;

public interface IMidiRecorderCallback {
    void onFinish(int status, String filename, String message);

    void onNote(int note, int duration, int start);
}
