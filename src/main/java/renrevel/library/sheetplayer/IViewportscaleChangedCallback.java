package renrevel.library.sheetplayer;

public interface IViewportscaleChangedCallback {
    void onScaleChanged(double scaleX, double scaleY);
}
