/*
 * Reports drawing on or off plus undo and redo availability; registered through
 * ISheetView.setDrawingStateCallback.
 */
package renrevel.library.sheetplayer;

public interface IDrawingStateCallback {
    void onDrawingStateUpdate(boolean drawing, boolean canUndo, boolean canRedo);
}
