package renrevel.library.sheetplayer;

public interface IWaterfallCallback {
    WaterfallData onGetWaterfallEvents();
}
