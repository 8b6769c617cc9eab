/*
 * Error and status reports share one signature: tag, message, code, line, detail.
 */
package renrevel.library.sheetplayer;

public interface IDebuggerCallback {
    void onError(String tag, String message, int code, int line, String detail);

    void onStatus(String tag, String message, int code, int line, String detail);
}
