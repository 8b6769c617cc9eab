package renrevel.library.sheetplayer;

public interface ITrialMeasuresCallback {
    void onTrialMeasures(int start, int end, int count);
}
