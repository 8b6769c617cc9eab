package renrevel.library.sheetplayer;

public interface ISheetViewClickCallback {
    void sheetPlayerViewClicked();
}
