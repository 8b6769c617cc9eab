/*
 * Plain Java copy of a lyric position: sentence and slice indices, the slice's start, length and
 * duration, and a double progress. LyricsStateInner.toLyricsState fills an instance from a JNA
 * structure, and until the setters run each int is 0 and progress is 0.0. toString prints all six
 * fields as comma-separated name:value pairs in the structure's FieldOrder rather than declaration
 * order, for example sentenceIndex:2,sliceIndex:0,start:120,len:3,duration:400,progress:0.5.
 */
package renrevel.library.sheetplayer;

public final class LyricsState {
    private int duration;
    private int len;
    private double progress;
    private int sentenceIndex;
    private int sliceIndex;
    private int start;

    public final int getDuration() {
        return duration;
    }

    public final int getLen() {
        return len;
    }

    public final double getProgress() {
        return progress;
    }

    public final int getSentenceIndex() {
        return sentenceIndex;
    }

    public final int getSliceIndex() {
        return sliceIndex;
    }

    public final int getStart() {
        return start;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final void setLen(int len) {
        this.len = len;
    }

    public final void setProgress(double progress) {
        this.progress = progress;
    }

    public final void setSentenceIndex(int sentenceIndex) {
        this.sentenceIndex = sentenceIndex;
    }

    public final void setSliceIndex(int sliceIndex) {
        this.sliceIndex = sliceIndex;
    }

    public final void setStart(int start) {
        this.start = start;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("sentenceIndex:");
        sb.append(sentenceIndex);
        sb.append(",sliceIndex:");
        sb.append(sliceIndex);
        sb.append(",start:");
        sb.append(start);
        sb.append(",len:");
        sb.append(len);
        sb.append(",duration:");
        sb.append(duration);
        sb.append(",progress:");
        sb.append(progress);
        return sb.toString();
    }
}
