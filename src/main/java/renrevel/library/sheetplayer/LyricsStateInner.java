/*
 * JNA Structure that mirrors a native record of six lyric fields. The FieldOrder annotation, not
 * declaration order, fixes the memory layout, so its list must match the native side name for
 * name. toLyricsState copies every field into a new LyricsState, so later changes to the structure
 * do not affect the copy.
 */
package renrevel.library.sheetplayer;

import com.sun.jna.Structure;

@Structure.FieldOrder({"sentenceIndex", "sliceIndex", "start", "len", "duration", "progress"})
public final class LyricsStateInner extends Structure {
    public int duration;
    public int len;
    public double progress;
    public int sentenceIndex;
    public int sliceIndex;
    public int start;

    public final LyricsState toLyricsState() {
        LyricsState state = new LyricsState();
        state.setSentenceIndex(this.sentenceIndex);
        state.setSliceIndex(this.sliceIndex);
        state.setStart(this.start);
        state.setLen(this.len);
        state.setDuration(this.duration);
        state.setProgress(this.progress);
        return state;
    }
}
