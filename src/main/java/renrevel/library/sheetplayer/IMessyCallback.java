/*
 * Receives a selected index; registered through ISheetView.setMessyCallback.
 */
package renrevel.library.sheetplayer;

public interface IMessyCallback {
    void onMessySelected(int index);
}
