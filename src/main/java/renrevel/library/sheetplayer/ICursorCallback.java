/*
 * Listener for cursor and scroll updates. onCursor and three of its scroll methods take the same
 * argument lists as ISheetView's showCursor, scrollByMeasure, scrollFromTo and scrollTo, so an
 * implementation can pass them on directly.
 */
package renrevel.library.sheetplayer;

public interface ICursorCallback {
    void onCursor(int measure, int index, double progress);

    void onScroll(int x, int y, int duration);

    void onScrollByMeasure(int fromMeasure, int toMeasure, int x, int y, int duration);

    void onScrollFromTo(int fromX, int fromY, int fromPage, int toX, int toY, int toPage, int duration, int measure, int index);

    void onScrollTo(int x, int y, int page, int duration, int measure, int index);
}
