/*
 * Defines the listener that Ai sessions report to. Members without a body must be implemented by
 * every listener. Those with an empty default body, such as audio detection, messy, phrase,
 * upload, zip-download and trial-end events, may be left out. In the shown code, onStuckModeFinish
 * is fed by AiStuckModeReportFinish and onStuckModeStepOver by AiStuckModeRemindStepOver.
 */
package renrevel.library.ai

import android.graphics.RectF

interface IAiCallback {
    fun onStateChange(state: EAiState)

    fun onNotesDetected(keys: IntArray)

    /**
     * Optional: the default does nothing, so listeners without audio detection need not override
     * it.
     */
    fun onAudioNoteDetect(note: Int, trackId: Int, velocity: Int, pitchBend: Float, playedTime: Int, playDuration: Float, result: EAiAudioDetectResult) {}

    fun onAudioDetectError(result: Int) {}

    fun onFollowModeChordOn(notes: IntArray, chord_end_time:Int, duration:Float)

    fun onChordNotesPlayed(
        num_total: Int,
        played: IntArray,
        missed: IntArray,
        extra: IntArray
    )

    /**
     * Unlike the stuck-mode and follow-mode finish events, this one carries the mode and has no
     * errs_count.
     */
    fun onFinish(
        mode: EAiMode,
        real_play: Boolean,
        total_chord_or_note: Int,
        correctNum: Int,
        perfectNum: Int,
        goodNum: Int,
        missedNum: Int,
        maxCombo: Int,
        star_count: Int,
        notes_info: Long,
        notes_info_url: String?
    )

    fun onCombo(comboCount: Int)

    fun onStaticStuckModeRemind(
        currIndex: Int,
        remind: MutableMap<Int, Int>?,
        remindNum: Int
    )

    /**
     * AiStuckModeReportFinish fills this from a nine-entry array: real_play is true when the first
     * entry is nonzero. The next eight fill total_chord_or_note through errs_count in order. Its
     * playback id arrives as notes_info and its zip URL as notes_info_url.
     */
    fun onStuckModeFinish(
        real_play: Boolean,
        total_chord_or_note: Int,
        correctNum: Int,
        perfectNum: Int,
        goodNum: Int,
        missNum: Int,
        maxCombo: Int,
        star_count: Int,
        errs_count: Int,
        notes_info: Long,
        notes_info_url: String?
    )

    fun onStuckModeRemind(remind: MutableMap<Int, Int>?)

    /**
     * AiStuckModeRemindStepOver always passes an all-zero RectF and record2play true, so dirtyRect
     * carries no area there.
     */
    fun onStuckModeStepOver(dirtyRect: RectF?, record2play: Boolean)

    fun onStuckModeUnpractise()

    /**
     * Same counts as onStuckModeFinish plus playback_duration before notes_info.
     */
    fun onFollowModeFinish(
        real_play: Boolean,
        total_chord_or_note: Int,
        correctNum: Int,
        perfectNum: Int,
        goodNum: Int,
        missNum: Int,
        maxCombo: Int,
        star_count: Int,
        errs_count: Int,
        playback_duration: Int,
        notes_info: Long,
        notes_info_url: String?
    )

    fun onTrialEnd(remainingTime:Int){

    }

    fun onMessyPlaybacked(success: Int, preparedTime: Long){

    }

    fun onMessyPractised(success: Int, preparedTime: Long){

    }

    fun onMessySwitched(success: Int, preparedTime: Long){

    }

    fun onMessyChangeLoopAB(subDir: Int, a: Int, b: Int, aNum: Int, bNum: Int){}

    fun onMessyPractisedStep(currMessy: Int, step: EAiPracticeStep, stepFinished: Boolean, step_state: EAiPracticeStepState, finishedSteps: Array<EAiPracticeStep>, unfinishedSteps: Array<EAiPracticeStep>, requiredSteps: Array<EAiPracticeStep>, finished_messies: IntArray, unfinished_messies: IntArray){}

    fun onPlaybackZipDownloadResult(playbackId:Long, zipUrl: String, error_code: Int, fileCount:Int, curFileIndex: Int, zipFileSize: Int, zipFileDownSize: Int, speed: Int, try_count: Int ){

    }

    fun onNoteHitRate(count: Float){

    }

    fun onUploadProgress(playbackId:Long, uploadSpeed: Int, uploadSize: Int, totalSize: Float){}

    fun onPhrasePractisedStep(mode: EAiMode, practiseMessy: Int, nPractiseStep: Int, step_state: EAiPracticeStepState, practiseCount: Int, ontheWayShouldPractiseCount: Int, msgCode: Long){}

    fun onPhraseMessyPractisedStep(uiMode: Int, practiseMessy: Int, nPractiseStep: Int, practiseCount: Int, ontheWayShouldPractiseCount: Int, nPracticed: Boolean, msgCode: Long){}

    fun onCenterCDetect(note:Int, trackId:Int, pitchBend: Float, playedTime: Int, step:Boolean){

    }

    fun onStuckModeRemindMask(adjustLighting:Boolean){}
}
