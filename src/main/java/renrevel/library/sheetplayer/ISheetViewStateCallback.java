package renrevel.library.sheetplayer;

public interface ISheetViewStateCallback {
    void didChangeZoom(float zoom);
}
