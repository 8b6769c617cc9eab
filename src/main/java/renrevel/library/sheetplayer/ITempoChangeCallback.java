package renrevel.library.sheetplayer;

public interface ITempoChangeCallback {
    void onTempoChange(int tempo);
}
