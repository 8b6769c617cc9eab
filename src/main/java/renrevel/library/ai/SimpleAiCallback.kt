/*
 * Supplies a do-nothing implementation of every IAiCallback event, so a listener can subclass it
 * and override only the events it handles. Every handler except onStuckModeRemindMask has an empty
 * body and ignores its arguments, including the nullable maps and URLs. onStuckModeRemindMask
 * instead calls through to the interface's own default body. The class holds no state.
 */
package renrevel.library.ai

import android.graphics.RectF

/**
 * The class is open, and override members stay open unless marked final, so a subclass may replace
 * any single event.
 */
open class SimpleAiCallback : IAiCallback {
    override fun onStateChange(state: EAiState) { }
    override fun onTrialEnd(elapsed: Int) { }
    override fun onAudioDetectError(code: Int) { }
    override fun onNotesDetected(notes: IntArray) { }
    override fun onAudioNoteDetect(note: Int, chord: Int, score: Int, percent: Float, duration: Int, percent2: Float, result: EAiAudioDetectResult) { }
    override fun onFinish(mode: EAiMode, completed: Boolean, notes: Int, chords: Int, trueNotes: Int, correctNotes: Int, wrongNotes: Int, earlyNotes: Int, composeCount: Int, finishTimestamp: Long, zipUrl: String?) { }
    override fun onNoteHitRate(percent: Float) { }
    override fun onCombo(comboLevel: Int) { }
    override fun onUploadProgress(finishTimestamp: Long, elapsed: Int, duration: Int, uploadProgress: Float) { }
    override fun onStuckModeRemind(notes: MutableMap<Int, Int>?) { }
    override fun onPlaybackZipDownloadResult(composeCount: Long, zipUrl: String, parseError: Int, parseIndex: Int, parsePercent: Int, unzipError: Int, unzipIndex: Int, unzipPercent: Int, unzipStage: Int) { }
    override fun onStuckModeUnpractise() { }
    override fun onPhraseMessyPractisedStep(leftPhrase: Int, rightPhrase: Int, minBar: Int, maxBar: Int, messyCount: Int, isCompleted: Boolean, finishTimestamp: Long) { }
    override fun onPhrasePractisedStep(mode: EAiMode, messyIndex: Int, messyId: Int, step_state: EAiPracticeStepState, barIndex: Int, offsetBar: Int, composeCount: Long) { }
    override fun onStuckModeStepOver(cursor: RectF?, isCompleted: Boolean) { }
    override fun onMessyPractisedStep(phraseId: Int, step: EAiPracticeStep, isCompleted: Boolean, step_state: EAiPracticeStepState, finished_steps: Array<EAiPracticeStep>, unfinished_steps: Array<EAiPracticeStep>, required_steps: Array<EAiPracticeStep>, finished_messies: IntArray, unfinished_messies: IntArray) { }
    override fun onChordNotesPlayed(chordIndex: Int, correctedNotes: IntArray, missedNotes: IntArray, redunantNotes: IntArray) { }
    /**
     * Unlike the other handlers, this one forwards to the default body declared in IAiCallback, so
     * the behaviour here is whatever that default does rather than a no-op.
     */
    override fun onStuckModeRemindMask(show: Boolean) { super.onStuckModeRemindMask(show) }
    override fun onMessyPractised(messyId: Int, composeCount: Long) { }
    override fun onMessyPlaybacked(messyId: Int, composeCount: Long) { }
    override fun onMessySwitched(messyId: Int, composeCount: Long) { }
    override fun onCenterCDetect(beginIndex: Int, endIndex: Int, percent: Float, composeCount: Int, completed: Boolean) { }
    override fun onMessyChangeLoopAB(messyId: Int, loopA: Int, loopB: Int, leftPhrase: Int, rightPhrase: Int) { }
    override fun onStaticStuckModeRemind(mode: Int, notes: MutableMap<Int, Int>?, count: Int) { }
    override fun onFollowModeChordOn(notes: IntArray, chordIndex: Int, score: Float) { }
    override fun onFollowModeFinish(completed: Boolean, notes: Int, chords: Int, trueNotes: Int, correctNotes: Int, wrongNotes: Int, earlyNotes: Int, composeCount: Int, messyId: Int, caseStyle: Int, finishTimestamp: Long, zipUrl: String?) { }
    override fun onStuckModeFinish(completed: Boolean, notes: Int, chords: Int, trueNotes: Int, correctNotes: Int, wrongNotes: Int, earlyNotes: Int, composeCount: Int, messyId: Int, finishTimestamp: Long, zipUrl: String?) { }
}
