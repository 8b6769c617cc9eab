package renrevel.library.sheetplayer;

public interface ITrackCallback {
    void onChannelChange(int channel);

    void onTrackChange(int track);
}
