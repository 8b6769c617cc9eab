/*
 * Contract for a score view that covers load state, cursor and scrolling, A-B looping, freehand
 * drawing, display options, trial limits and callback registration. Most methods are void setters.
 * Many come in query/setter pairs, such as drawing color, data, line width and tool, jianpu mode
 * and sing mode, locked, covered, single-line mode, sing rhythm and loop-AB dragging while
 * stopped. Results that take time, such as PDF export, come back through callback interfaces from
 * this package instead of return values.
 */
package renrevel.library.sheetplayer;

import android.graphics.drawable.Drawable;

import com.galnero.xmlscore.view.IScoreView;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ISheetView {
    /**
     * Paired with endHoldRefresh; holdRefresh takes the enclosed work as a block instead.
     */
    void beginHoldRefresh();

    void changeWxpDisplayOctaveShift(int octaveShift);

    void changeWxpDisplayTonality(String key, String mode, int shift);

    void clearDrawingData();

    void clearNoteIndicator();

    void clearSheetState();

    void dropCursor();

    void enablePortamento(boolean enabled);

    void enablePreviewRepeat(boolean enabled);

    void enableRest(boolean enabled);

    void endHoldRefresh();

    /**
     * The outcome arrives through the given IPrintCallback's onSuccess or onFailure, since this
     * method returns nothing.
     */
    void exportPDF(File file, IPrintCallback callback);

    void flashCursor(boolean enabled);

    void flashRepeatedError(String error);

    /**
     * The drawing color, data, line width and tool getters each have a matching setter further
     * down.
     */
    int getDrawingColor();

    String getDrawingData();

    double getDrawingLineWidth();

    IScoreView.DrawingTool getDrawingTool();

    int getJianpuMode();

    ESingMode getJianpuSingMode();

    boolean getLoopABDragEnabledWhileStopped();

    int getPageCount();

    int getXmlScoreBuildVersion();

    /**
     * The block is a Kotlin Function0 returning Unit, so a Java lambda passed here must return
     * Unit.INSTANCE.
     */
    void holdRefresh(Function0<Unit> block);

    boolean isAutoFingerSupported();

    boolean isCovered();

    boolean isLoaded();

    boolean isLocked();

    /**
     * Query counterpart of loopABOn and loopABOff.
     */
    boolean isLoopABOn();

    boolean isShowSingRhythm();

    boolean isSingleLineMode();

    /**
     * Sets an A-B range by measures only; the next method also takes an index at each end.
     */
    void loopABMeasure(int startMeasure, int endMeasure);

    void loopABMeasureAndIndex(int startMeasure, int startIndex, int endMeasure, int endIndex);

    void loopABOff();

    void loopABOn();

    void moveToNextChord();

    void onStuckModeRemind(int stars, int measure, int index);

    void redoDrawing();

    void resetNoteColor();

    void resetPlay();

    /**
     * These three scroll methods take the same argument lists as ICursorCallback's
     * onScrollByMeasure, onScrollFromTo and onScrollTo.
     */
    void scrollByMeasure(int fromMeasure, int toMeasure, int x, int y, int duration);

    void scrollFromTo(int fromX, int fromY, int fromPage, int toX, int toY, int toPage, int duration, int measure, int index);

    void scrollTo(int x, int y, int page, int duration, int measure, int index);

    void scrollToChord(int measure, int index, int offset);

    void scrollToMeasure(int measure);

    void setAutoPlay(boolean enabled);

    void setAutoScale(boolean enabled);

    void setAutoScrollDisabled(boolean disabled);

    void setBackgroundColor(int color);

    void setBlackKeysColor(boolean enabled, String color);

    /**
     * This and the other callback setters each take one listener interface from this package.
     */
    void setChordPlacedToCallback(IChordPlacedToCallback callback);

    void setComposer(String composer);

    void setCovered(boolean covered);

    /**
     * Takes the cursor color as a String, unlike setDrawingColor and setStaffColor, which take int
     * colors; this interface does not fix the format.
     */
    void setCursorColor(String color);

    void setCursorMode(ECursorMode mode);

    void setCursorTraceMarin(int left, int right);

    void setCursorVisibility(boolean visible);

    void setCursorWidth(double width);

    /**
     * DisplayMode, like DrawingTool, LoopStyle and the scroll modes below, is a type nested in
     * IScoreView.
     */
    void setDisplayMode(IScoreView.DisplayMode mode);

    void setDrawCountDown(boolean enabled);

    void setDrawingColor(int color);

    void setDrawingData(String data);

    void setDrawingLineWidth(double width);

    void setDrawingStateCallback(IDrawingStateCallback callback);

    void setDrawingTool(IScoreView.DrawingTool tool);

    void setEnableZoom(boolean enabled);

    /**
     * Takes a single track; the next method takes an array of tracks.
     */
    void setEnabledTrack(int track);

    void setEnabledTracks(int[] tracks);

    void setFixedHeader(boolean fixed);

    void setForegroundColor(int color);

    void setGrowupMessyJson(String json);

    void setHideInfo(boolean hide);

    void setHideTitle(boolean hide);

    void setISheetViewClickCallback(ISheetViewClickCallback callback);

    void setIsCursorTraceSuitable(boolean suitable);

    void setIsShowComposer(boolean show);

    void setIsShowHarmony(boolean show);

    void setIsShowMeasureNum(boolean show);

    void setIsShowMetronome(boolean show);

    /**
     * The int mode here and the ESingMode setter that follows match getJianpuMode and
     * getJianpuSingMode.
     */
    void setJianpuMode(int mode);

    void setJianpuSingMode(ESingMode mode);

    void setLoadCallback(ILoadCallback callback);

    void setLocked(boolean locked);

    void setLoopABDragEnabledWhileStopped(boolean enabled);

    void setLoopABFillColor(String color);

    void setLoopABLineColor(String color);

    void setLoopABTipsEnabled(boolean enabled);

    void setLoopCallback(ILoopCallback callback);

    /**
     * Combines an IScoreView.LoopStyle with start and end values in one call.
     */
    void setLoopParam(IScoreView.LoopStyle style, int start, int end);

    void setMaskImageClickCallback(IMaskImageClickCallback callback);

    void setMessyCallback(IMessyCallback callback);

    void setMessyFinished(int index);

    void setNoteResult(int measure, int index, int note, int result);

    void setNoteResults(String json);

    void setOnePageScrollMode(IScoreView.OnePageScrollMode mode);

    /**
     * Boxed Integer parameters here and in the setters for preview-repeat, rest, staff-background
     * and tie-end colors allow null to be passed, unlike the int color setters.
     */
    void setOnelineCursorPos(Integer pos);

    void setOnelineLeftMargin(Integer margin);

    void setOnelineScrolTMode(IScoreView.OnelineScrollMode mode);

    void setPaged(boolean paged);

    void setPhraseSelectedCallback(IPhraseSelectedCallback callback);

    void setPhrasesEnabled(boolean enabled);

    void setPhrasesJson(String json);

    void setPreviewRepeatColor(Integer color);

    void setReadingMode(boolean enabled);

    void setRestNoteColor(Integer color);

    /**
     * The score background can be set as a color int or, through the next method, as a resource
     * id.
     */
    void setScoreBgColor(int color);

    void setScoreBgImage(int resId);

    void setScorePadding(int left, int top, int right, int bottom);

    void setScrollMode(EScrollMode mode);

    void setSheetViewStateCallback(ISheetViewStateCallback callback);

    void setShowMask(boolean show);

    void setShowMaskImage(int resId);

    void setShowSingRhythm(boolean show);

    void setShowVersion(boolean show);

    void setShowWholeLineCursor(boolean show);

    void setSingleLineMode(boolean enabled);

    void setStaffBgColor(Integer color);

    void setStaffColor(int color);

    void setStuckModeRemindPosCallback(IStuckModeRemindPosCallback callback);

    void setStuckedChords(String json);

    void setStuffBackgroundColor(int color);

    void setTieEndColor(Integer color);

    /**
     * Transposition is given in semitones as a short, so the value must fit its 16-bit signed
     * range.
     */
    void setTransposition(short semitones);

    /**
     * Trial limits can be set in three ways: a first-page flag with a count, trialLines with a
     * first line, count and color, or trialMeasures with a measure range, a Drawable mask and a
     * color.
     */
    void setTrialFirstPage(boolean enabled, int count);

    void setTrialMeasuresCallback(ITrialMeasuresCallback callback);

    void setUniformOneLine(boolean enabled);

    void setUserClickDisabled(boolean disabled);

    void setUserScrollDisabled(boolean disabled);

    void setUserSeekDisabled(boolean disabled);

    /**
     * Takes an EViewMode; the string each mode carries is defined in that enum.
     */
    void setViewMode(EViewMode mode);

    void setViewportscaleChangedCallback(IViewportscaleChangedCallback callback);

    void setWaterfallMode(boolean enabled);

    void showAutoFinger(boolean show);

    void showAutoTech(boolean show);

    void showCursor(int measure, int index, double progress);

    void showDrawingData(boolean show);

    /**
     * Takes a part number together with the array of tracks shown with it.
     */
    void showPart(int part, int[] tracks);

    void showRealPitch(boolean show);

    void showRecognizingMeasure(int start, int end);

    void showStars(int count);

    void startDrawing(boolean enabled);

    void switchToPhrase(int index);

    void trialLines(int first, int count, int color);

    void trialMeasures(int start, int end, Drawable mask, int color);

    void undoDrawing();

    void zoomScore(float scale);
}
