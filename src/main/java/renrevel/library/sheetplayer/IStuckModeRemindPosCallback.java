package renrevel.library.sheetplayer;

public interface IStuckModeRemindPosCallback {
    void onStuckModeRemindPos(int measure, int index, int type, int page, int left, int top, int right, int bottom);
}
