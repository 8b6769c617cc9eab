/* Stand-in for the native AI library "ai" (libai.so), which can't be had: the log sink that the
 * player and Midi.kt write to, the AI practice engine (Ai.kt) and the MIDI recorder
 * (MidiRecorder.kt). A plain replacement: each handle keeps what it is given (callbacks, mode,
 * input mode, state, values) and answers from it. The AI answers start/pause/resume/stop/restart
 * with the state changes they imply and relays the keys of the attached MIDI handle as played
 * notes; it recognises no notes, follows no score and scores nothing. The recorder relays the
 * MIDI notes while it records; it writes no file and uploads nothing. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "midi_handle.h"

void nativeAiLog(void *callee, const char *msg) {
    fprintf(stderr, "[ai] %s\n", msg ? msg : "");
}

/* ---- the AI practice engine (Ai.INativeAi) ---- */

/* EAiState ordinals */
enum { AI_STOPPED, AI_STARTED, AI_PAUSED };

/* callbacks, in the order of Ai's setters */
enum { CB_STATE, CB_KEY_DETECTION, CB_COLOR_RESET, CB_COLOR_REMOVE, CB_COLOR_ADD, CB_REPORT_NOTES,
       CB_REPORT_SCORE, CB_PLAYBACK_TRACK, CB_NOTE, CB_STUCK_MODE_REPORT, CB_STUCK_MODE_REMIND,
       CB_STATIC_STUCK_MODE_REMIND, CB_FOLLOW_MODE_CHORD_MATCH, CB_STUCK_MODE_CHORD_SKIPPED,
       CB_STUCK_MODE_NOTES_REPEATED_ERROR, CB_STUCK_MODE_FLASH_CURSOR, CB_CHORD_NOTES_PLAYED,
       CB_FOLLOW_MODE_REPORT, CB_SHOW_STARS, CB_RECOGNIZING_MEASURE, CB_LOOP_AB, CB_MESSY_PRACTICE_STEP,
       CB_PHRASE_PRACTICE_STEP, CB_MESSY_PRACTICE, CB_CENTER_C_DETECT, CB_PLAYBACK_ZIP_DOWNLOAD,
       CB_TRIAL_END, CB_NOTE_HIT_RATE, CB_UPLOAD_PROGRESS, CB_COUNT };

typedef void (*ai_state_callback)(void *callee, int state);
typedef void (*ai_note_callback)(void *callee, const int *notes, int size, int noteOn, int correct);

typedef struct ai {
    void *callbacks[CB_COUNT];
    midi_handle *midi;
    void *player;
    int state, mode, inputMode, loop, remindDelayTime, detectingNote, audioSessionId, currMessy;
    long long playbackId;
    double accompanimentVolume;
} ai;

static char playback_dir[1024];

static void ai_set_state(ai *a, int state) {
    a->state = state;
    if (a->callbacks[CB_STATE]) ((ai_state_callback) a->callbacks[CB_STATE])(a, state);
}

/* A key of the attached MIDI handle (status 1 on, 0 off) is a played note; with no score to
 * follow, none is counted correct. */
static void on_ai_midi_note(void *engine, int status, int data1, int data2) {
    ai *a = engine;
    int note = data1;
    if (a->callbacks[CB_NOTE]) ((ai_note_callback) a->callbacks[CB_NOTE])(a, &note, 1, status == 1, 0);
}

ai *nativeAiCreate(const char *modelPath, const char *classifierPath, int sampleRate, int bufferSize) {
    ai *a = calloc(1, sizeof(ai));
    a->accompanimentVolume = 1;
    return a;
}
void nativeAiDestroy(ai *a) { if (a) { midi_detach(a->midi, a); free(a); } }
void nativeAiSetPlaybackWorkDirectory(const char *dir) { strncpy(playback_dir, dir ? dir : "", sizeof(playback_dir) - 1); }
/* no playback is stored in the work directory */
long long nativeAiFindPlaybackById(long long playbackId) { return 0; }
long long nativeAiFindPlaybackByScoreId(long long scoreId) { return 0; }

#define CALLBACK(fn, index) void fn(ai *a, void *cb) { if (a) a->callbacks[index] = cb; }
CALLBACK(nativeAiSetStateCallback, CB_STATE)
CALLBACK(nativeAiSetKeyDetectionCallback, CB_KEY_DETECTION)
CALLBACK(nativeAiSetColorResetCallback, CB_COLOR_RESET)
CALLBACK(nativeAiSetColorRemoveCallback, CB_COLOR_REMOVE)
CALLBACK(nativeAiSetColorAddCallback, CB_COLOR_ADD)
CALLBACK(nativeAiSetReportNotesCallback, CB_REPORT_NOTES)
CALLBACK(nativeAiSetReportScoreCallback, CB_REPORT_SCORE)
CALLBACK(nativeAiSetPlaybackTrackCallback, CB_PLAYBACK_TRACK)
CALLBACK(nativeAiSetNoteCallback, CB_NOTE)
CALLBACK(nativeAiSetStuckModeReportCallback, CB_STUCK_MODE_REPORT)
CALLBACK(nativeAiSetStuckModeRemindCallback, CB_STUCK_MODE_REMIND)
CALLBACK(nativeAiSetStaticStuckModeRemindCallback, CB_STATIC_STUCK_MODE_REMIND)
CALLBACK(nativeAiSetFollowModeChordMatchCallback, CB_FOLLOW_MODE_CHORD_MATCH)
CALLBACK(nativeAiSetStuckModeChordSkippedCallback, CB_STUCK_MODE_CHORD_SKIPPED)
CALLBACK(nativeAiSetStuckModeNotesRepeatedErrorCallback, CB_STUCK_MODE_NOTES_REPEATED_ERROR)
CALLBACK(nativeAiSetStuckModeFlashCursorCallback, CB_STUCK_MODE_FLASH_CURSOR)
CALLBACK(nativeAiSetChordNotesPlayedCallback, CB_CHORD_NOTES_PLAYED)
CALLBACK(nativeAiSetFollowModeReportCallback, CB_FOLLOW_MODE_REPORT)
CALLBACK(nativeAiSetShowStarsCallback, CB_SHOW_STARS)
CALLBACK(nativeAiSetRecognizingMeasureCallback, CB_RECOGNIZING_MEASURE)
CALLBACK(nativeAiSetLoopABCallback, CB_LOOP_AB)
CALLBACK(nativeAiSetMessyPracticeStepCallback, CB_MESSY_PRACTICE_STEP)
CALLBACK(nativeAiSetPhrasePracticeStepCallback, CB_PHRASE_PRACTICE_STEP)
CALLBACK(nativeAiSetMessyPracticeCallback, CB_MESSY_PRACTICE)
CALLBACK(nativeAiSetCenterCDetectCallback, CB_CENTER_C_DETECT)
CALLBACK(nativeAiSetPlaybackZipDownloadCallback, CB_PLAYBACK_ZIP_DOWNLOAD)
CALLBACK(nativeAiSetTrialEndCallback, CB_TRIAL_END)
CALLBACK(nativeAiSetNoteHitRateCallback, CB_NOTE_HIT_RATE)
CALLBACK(nativeAiSetUploadProgressCallback, CB_UPLOAD_PROGRESS)

void nativeAiAttachMidi(ai *a, midi_handle *m) {
    if (!a) return;
    midi_detach(a->midi, a);
    a->midi = m;
    midi_attach(m, a, on_ai_midi_note);
}
void nativeAiDetachMidi(ai *a) { if (a) { midi_detach(a->midi, a); a->midi = NULL; } }
void nativeAiAttachPlayer(ai *a, void *player) { if (a) a->player = player; }
void nativeAiDetachPlayer(ai *a) { if (a) a->player = NULL; }

/* ---- the session: each request answers with the state it implies ---- */
void nativeAiStart(ai *a) { if (a) ai_set_state(a, AI_STARTED); }
void nativeAiRestart(ai *a) { if (a) ai_set_state(a, AI_STARTED); }
void nativeAiResume(ai *a) { if (a && a->state == AI_PAUSED) ai_set_state(a, AI_STARTED); }
void nativeAiPause(ai *a) { if (a && a->state == AI_STARTED) ai_set_state(a, AI_PAUSED); }
void nativeAiStop(ai *a, int force) { if (a && a->state != AI_STOPPED) ai_set_state(a, AI_STOPPED); }
int nativeAiGetState(ai *a) { return a ? a->state : AI_STOPPED; }
int nativeAiIsStarted(ai *a) { return a && a->state != AI_STOPPED; }
int nativeAiIsPaused(ai *a) { return a && a->state == AI_PAUSED; }
int nativeAiIsRecording(ai *a) { return a && a->state == AI_STARTED; }

/* ---- values kept and read back ---- */
#define KEEP(set, get, type, field) \
    void set(ai *a, type v) { if (a) a->field = v; } \
    type get(ai *a) { return a ? a->field : 0; }
KEEP(nativeAiSetMode, nativeAiGetMode, int, mode)
KEEP(nativeAiSetLoop, nativeAiIsLoop, int, loop)
KEEP(nativeAiSetRemindDelayTime, nativeAiGetRemindDelayTime, int, remindDelayTime)
KEEP(nativeAiSetAudioSessionId, nativeAiGetAudioSessionId, int, audioSessionId)
KEEP(nativeAiSetAccompanimentVolume, nativeAiGetAccompanimentVolume, double, accompanimentVolume)
void nativeAiSetInputMode(ai *a, int mode) { if (a) a->inputMode = mode; }
void nativeAiSetDetectingNote(ai *a, int note) { if (a) a->detectingNote = note; }
void nativeAiSetPlayback(ai *a, long long playbackId) { if (a) a->playbackId = playbackId; }
void nativeAiPractiseMessies(ai *a, long long playbackId) { if (a) a->playbackId = playbackId; }
/* the zip is not fetched */
void nativeAiPractiseMessiesWithZipUrl(ai *a, long long playbackId, const char *url) { if (a) a->playbackId = playbackId; }
void nativeAiSetPlaybackZipUrl(ai *a, long long playbackId, const char *url) { if (a) a->playbackId = playbackId; }
long long nativeAiGetPlaybackId(ai *a) { return a ? a->playbackId : 0; }
void nativeAiPracticeMessy(ai *a, long long playbackId, int cmessy, int nmessy) { if (a) a->currMessy = cmessy; }
void nativeAiPractiseMessy(ai *a, long long playbackId, int cmessy, int nmessy, int step) { if (a) a->currMessy = cmessy; }
void nativeAiCursor2Messy(ai *a, long long playbackId, int messy) { if (a) a->currMessy = messy; }
void nativeAiPlaybackMessy(ai *a, long long playbackId, int messy) { if (a) a->currMessy = messy; }
int nativeAiGetCurrMessy(ai *a, long long playbackId) { return a ? a->currMessy : 0; }

/* ---- what comes from following a score: nothing is followed, so all of it is empty ---- */
#define NONE(fn) int fn(ai *a) { return 0; }
NONE(nativeAiHasReported) NONE(nativeAiIsPractisingPhraseMessy) NONE(nativeAiGetStartIndex)
NONE(nativeAiGetStartMeasure) NONE(nativeAiGetCurrentChord) NONE(nativeAiGetEndIndex) NONE(nativeAiGetEndMeasure)
NONE(nativeAiGetTotalNotes) NONE(nativeAiGetNotesPlayed) NONE(nativeAiGetRecentDuration) NONE(nativeAiGetTotalDuration)
NONE(nativeAiGetTotalChords) NONE(nativeAiGetChordsPlayed)
int nativeAiGetMessyCount(ai *a, long long playbackId) { return 0; }
int nativeAiGetCurrMessyStep(ai *a, long long playbackId, int messy) { return 0; }
int nativeAiSeekToChord(ai *a, int unit) { return 0; }

/* ---- requests with nothing to keep: no score is followed, no sound is heard or made ---- */
#define IGNORE(fn, ...) void fn(ai *a, ##__VA_ARGS__) { }
IGNORE(nativeAiInitCursor) IGNORE(nativeAiInitScrollPos) IGNORE(nativeAiDisplayPlayback)
IGNORE(nativeAiSkipNextWhileStuckMode) IGNORE(nativeAiSaveDetectResult)
IGNORE(nativeAiStartDetect) IGNORE(nativeAiEndDetect) IGNORE(nativeAiPauseDetect) IGNORE(nativeAiResumeDetect)
IGNORE(nativeAiWaterfallStuckModeMoveChord, int index) IGNORE(nativeAiPractisePhraseMessy, int messy, int step)
IGNORE(nativeAiMarkMessyStep, long long playbackId, int messy, int step, int success)
IGNORE(nativeAiEnableMetronome, int on) IGNORE(nativeAiEnablePhraseMessy, int on) IGNORE(nativeAiEnableMetronomeFlash, int on)
IGNORE(nativeAiEnableAccompany, int on) IGNORE(nativeAiEnablePitchShift, int on) IGNORE(nativeAiEnableComboStars, int on)
IGNORE(nativeAiEnableComboAnimation, int on) IGNORE(nativeAiEnableUploadMp3, int on) IGNORE(nativeAiEnableDebug, int on)
IGNORE(nativeAiHeartBroken, int value) IGNORE(nativeAiLightIfStuckFailed, int value)
IGNORE(nativeAiSetUid, long long uid) IGNORE(nativeAiSetScoreId, long long scoreId)
IGNORE(nativeAiSetServiceType, const char *serviceType) IGNORE(nativeAiSetAccompaniment, const char *mp3Path)
IGNORE(nativeAiSetPlaybackMP3, const char *mp3, int finalMeasureIndex, int endChord, int endTime)
IGNORE(nativeAiSetAIProp, int isEnglishMode)

/* ---- the MIDI recorder (MidiRecorder.INativeMidiRecorder) ---- */

enum { REC_IDLE, REC_RECORDING, REC_PAUSED };

typedef void (*rec_note_callback)(void *callee, int status, int note, int velocity);
typedef void (*rec_finish_callback)(void *callee, int code, const char *error, const char *result);

typedef struct recorder {
    rec_note_callback noteCallback;
    rec_finish_callback finishCallback;
    midi_handle *midi;
    int state, maxDuration;
    char workDirectory[1024];
} recorder;

/* A note of the attached MIDI handle is recorded (and reported) while recording. */
static void on_recorder_midi_note(void *engine, int status, int data1, int data2) {
    recorder *r = engine;
    if (r->state == REC_RECORDING && r->noteCallback) r->noteCallback(r, status, data1, data2);
}

recorder *nativeMidiRecorderCreate(void) { return calloc(1, sizeof(recorder)); }
void nativeMidiRecorderDestroy(recorder *r) { if (r) { midi_detach(r->midi, r); free(r); } }
void nativeMidiRecorderSetWorkDirectory(recorder *r, const char *dir) {
    if (r) strncpy(r->workDirectory, dir ? dir : "", sizeof(r->workDirectory) - 1);
}
void nativeMidiRecorderAttachMidi(recorder *r, midi_handle *m) {
    if (!r) return;
    midi_detach(r->midi, r);
    r->midi = m;
    midi_attach(m, r, on_recorder_midi_note);
}
void nativeMidiRecorderDetachMidi(recorder *r) { if (r) { midi_detach(r->midi, r); r->midi = NULL; } }
void nativeMidiRecorderSetNoteCallback(recorder *r, rec_note_callback cb) { if (r) r->noteCallback = cb; }
void nativeMidiRecorderSetFinishCallback(recorder *r, rec_finish_callback cb) { if (r) r->finishCallback = cb; }
void nativeMidiRecorderSetUid(recorder *r, long long uid) { }
void nativeMidiRecorderSetScoreId(recorder *r, long long id) { }
void nativeMidiRecorderSetMaxDuration(recorder *r, int duration) { if (r) r->maxDuration = duration; }

static int rec_move(recorder *r, int from, int to) {
    if (!r || r->state != from) return 0;
    r->state = to;
    return 1;
}
int nativeMidiRecorderStart(recorder *r) { return rec_move(r, REC_IDLE, REC_RECORDING); }
int nativeMidiRecorderPause(recorder *r) { return rec_move(r, REC_RECORDING, REC_PAUSED); }
int nativeMidiRecorderResume(recorder *r) { return rec_move(r, REC_PAUSED, REC_RECORDING); }
int nativeMidiRecorderStop(recorder *r) { return rec_move(r, REC_RECORDING, REC_IDLE) || rec_move(r, REC_PAUSED, REC_IDLE); }
/* no file is written */
const char *nativeMidiRecorderGetPath(recorder *r) { return NULL; }
void nativeMidiRecorderPcm2Mp3(recorder *r, const char *pcmPath, int channels, int sampleRate, int bitRate,
                               int quality, int mode, const char *mp3Path) { }
/* There is no upload service: an upload ends at once, failed, through the finish callback. */
int nativeMidiRecorderUpload(recorder *r, int isUpload) {
    if (!r || !isUpload) return 0;
    if (r->finishCallback) r->finishCallback(r, -1, "upload unavailable", "");
    return 0;
}
