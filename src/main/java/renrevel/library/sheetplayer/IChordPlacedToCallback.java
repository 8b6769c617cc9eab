/*
 * Callback receiving a measure and an index; ISheetView.setChordPlacedToCallback registers it.
 */
package renrevel.library.sheetplayer;

public interface IChordPlacedToCallback {
    void onChordPlacedTo(int measure, int index);
}
