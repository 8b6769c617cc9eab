/*
 * Result callback for ISheetView.exportPDF, with one method for success and one for failure.
 */
package renrevel.library.sheetplayer;

public interface IPrintCallback {
    void onFailure();

    void onSuccess();
}
