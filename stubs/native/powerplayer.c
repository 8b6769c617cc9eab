/* Stand-in for the native score player "powerplayer" (libpowerplayer.so), which can't be had.
 * A plain replacement: each player handle keeps what it is given (callbacks, tempo, tonality,
 * volumes, switches, state) and answers from it; it reads no score and plays no sound.
 * The engine's licence check (Security.signatureValidate / getCurrentProduct, JNI) always refuses:
 * the signature is recorded as not valid, the product is NONE (0), and every score load ends in
 * the Error state (the state callback and GetState). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "midi_handle.h"

/* EPlayState ordinals */
enum { ST_NONE, ST_ERROR, ST_LOADING };

/* callbacks, in the order of SheetPlayer's setters */
enum { CB_STATE, CB_NOTE, CB_CURSOR, CB_SCROLL, CB_SCROLL_TO, CB_SCROLL_FROM_TO, CB_SCROLL_BY_MEASURE,
       CB_MEASURE, CB_SEEK_CHANGE, CB_COUNT_DOWN, CB_TEMPO_CHANGE, CB_NOTIFY_EVENT, CB_DEBUGGER_ERROR,
       CB_DEBUGGER_STATUS, CB_PHRASE, CB_TRIAL_END, CB_MP3_PROGRESS, CB_LYRIC_PROGRESS, CB_DCG_FINGER,
       CB_LYRICS_SENTENCE, CB_LYRICS_SLICE, CB_DEMO_VIDEO_FRAME, CB_COUNT };

typedef void (*state_callback)(void *callee, int status, int param);
typedef void (*note_callback)(void *callee, int pressed, int key, int velocity, int track,
                              int measure, int noteIndex, int upDown);

#define CHANNELS 16
#define TRACKS 64

typedef struct player {
    void *callbacks[CB_COUNT];
    midi_handle *midi;
    int state, tempo, initialTempo, transposition, changedOctave, enabledTrack, enabledChannel;
    int currentTime, mp3Time;
    int trialMeasureCount, aiTrialMeasureCount;
    int loopAll, disabledRepeat, mute, autoPedal, metronomeOn, accompanimentMute, demoVideoMute;
    float speed, volume, metronomeVolume, accompanimentVolume, lyricVolume, demoVideoVolume;
    float channelVolume[CHANNELS], accompanimentChannelVolume[CHANNELS], trackVolume[TRACKS];
    int channelMute[CHANNELS], channelProgram[CHANNELS];
    char tonality[32];
} player;

/* the licence check's record: never valid in the stand-in */
static int signature_valid = 0;

static void set_state(player *p, int state) {
    p->state = state;
    if (p->callbacks[CB_STATE]) ((state_callback) p->callbacks[CB_STATE])(p, state, 0);
}

/* A note received by the attached MIDI handle (status 1 on, 0 off; data1 the key, data2 the
 * velocity) sounds through the player and is reported, with no place in a score. */
static void on_midi_note(void *engine, int status, int data1, int data2) {
    player *p = engine;
    if (p->callbacks[CB_NOTE]) ((note_callback) p->callbacks[CB_NOTE])(p, status == 1, data1, data2, 0, 0, 0, 0);
}

static int in(int i, int n) { return i >= 0 && i < n; }

/* ---- licence check (JNI, renrevel.library.sheetplayer.Security) ---- */
JNIEXPORT void JNICALL Java_renrevel_library_sheetplayer_Security_signatureValidate(JNIEnv *env, jobject thiz, jobject ctx) {
    signature_valid = 0;
}
JNIEXPORT jint JNICALL Java_renrevel_library_sheetplayer_Security_getCurrentProduct(JNIEnv *env, jobject thiz, jobject ctx) {
    return 0;
}

/* ---- life cycle ---- */
player *nativePlayerCreate(void) {
    player *p = calloc(1, sizeof(player));
    p->speed = p->volume = p->metronomeVolume = p->accompanimentVolume = p->lyricVolume = p->demoVideoVolume = 1;
    for (int i = 0; i < CHANNELS; i++) p->channelVolume[i] = p->accompanimentChannelVolume[i] = 1;
    for (int i = 0; i < TRACKS; i++) p->trackVolume[i] = 1;
    return p;
}
void nativePlayerAttachMidi(player *p, midi_handle *m) { if (p) { p->midi = m; midi_attach(m, p, on_midi_note); } }
void nativePlayerDetachMidi(player *p) { if (p) { midi_detach(p->midi, p); p->midi = NULL; } }
void nativePlayerDestroy(player *p) { if (p) { midi_detach(p->midi, p); free(p); } }
void nativePlayerSetTmpDir(const char *path) { }

/* The licence check refused (signature_valid is 0): no score is read, every load ends in Error. */
int nativePlayerLoad(player *p, const char *xmlPath, const char *lyricPath, int initMidi) {
    if (!p) return 0;
    set_state(p, ST_LOADING);
    set_state(p, ST_ERROR);
    return signature_valid;
}
int nativePlayerGetState(player *p) { return p ? p->state : ST_NONE; }
int nativePlayerIsReady(player *p) { return 0; }

/* ---- callbacks: kept on the handle ---- */
#define CALLBACK(fn, index) void fn(player *p, void *cb) { if (p) p->callbacks[index] = cb; }
CALLBACK(nativePlayerSetStateCallback, CB_STATE)
CALLBACK(nativePlayerSetNoteCallback, CB_NOTE)
CALLBACK(nativePlayerSetCursorCallback, CB_CURSOR)
CALLBACK(nativePlayerSetScrollCallback, CB_SCROLL)
CALLBACK(nativePlayerSetScrollToCallback, CB_SCROLL_TO)
CALLBACK(nativePlayerSetScrollFromToCallback, CB_SCROLL_FROM_TO)
CALLBACK(nativePlayerSetScrollByMeasureCallback, CB_SCROLL_BY_MEASURE)
CALLBACK(nativePlayerSetMeasureCallback, CB_MEASURE)
CALLBACK(nativePlayerSetSeekChangeCallback, CB_SEEK_CHANGE)
CALLBACK(nativePlayerSetCountDownCallback, CB_COUNT_DOWN)
CALLBACK(nativePlayerSetTempoChangeCallback, CB_TEMPO_CHANGE)
CALLBACK(nativePlayerSetNotifyEventCallback, CB_NOTIFY_EVENT)
CALLBACK(nativeDebuggerSetErrorCallback, CB_DEBUGGER_ERROR)
CALLBACK(nativeDebuggerSetStatusCallback, CB_DEBUGGER_STATUS)
CALLBACK(nativePlayerSetPhraseCallback, CB_PHRASE)
CALLBACK(nativePlayerSetTrialEndCallback, CB_TRIAL_END)
CALLBACK(nativePlayerSetMp3ProgressCallback, CB_MP3_PROGRESS)
CALLBACK(nativePlayerSetLyricProgressCallback, CB_LYRIC_PROGRESS)
CALLBACK(nativePlayerSetDcgFingerCallback, CB_DCG_FINGER)
CALLBACK(nativePlayerSetLyricsSentenceCallback, CB_LYRICS_SENTENCE)
CALLBACK(nativePlayerSetLyricsSliceCallback, CB_LYRICS_SLICE)
CALLBACK(nativePlayerSetDemoVideoFrameCallback, CB_DEMO_VIDEO_FRAME)

/* ---- values kept and read back ---- */
#define KEEP(set, get, type, field) \
    void set(player *p, type v) { if (p) p->field = v; } \
    type get(player *p) { return p ? p->field : 0; }
KEEP(nativePlayerSetTempo, nativePlayerGetTempo, int, tempo)
KEEP(nativePlayerSetInitialTempo, nativePlayerGetInitialTempo, int, initialTempo)
KEEP(nativePlayerSetSpeed, nativePlayerGetSpeed, float, speed)
KEEP(nativePlayerSetVolume, nativePlayerGetVolume, float, volume)
KEEP(nativePlayerSetMute, nativePlayerIsMute, int, mute)
KEEP(nativePlayerSetMetronomeOn, nativePlayerIsMetronomeOn, int, metronomeOn)
KEEP(nativePlayerSetMetronomeVolume, nativePlayerGetMetronomeVolume, float, metronomeVolume)
KEEP(nativePlayerSetAccompanimentVolume, nativePlayerGetAccompanimentVolume, float, accompanimentVolume)
KEEP(nativePlayerSetAccompanimentMute, nativePlayerIsAccompanimentMute, int, accompanimentMute)
KEEP(nativePlayerSetEnabledTrack, nativePlayerGetEnabledTrack, int, enabledTrack)
KEEP(nativePlayerSetEnabledChannel, nativePlayerGetEnabledChannel, int, enabledChannel)
KEEP(nativePlayerSetLoopAll, nativePlayerIsLoopAll, int, loopAll)
KEEP(nativePlayerSetDisabledRepeat, nativePlayerIsDisabledRepeat, int, disabledRepeat)
KEEP(nativePlayerSetAutoPedal, nativePlayerIsAutoPedal, int, autoPedal)
KEEP(nativePlayerMp3SeekTo, nativePlayerGetMp3Time, int, mp3Time)
void nativePlayerSetTransposition(player *p, short semitone) { if (p) p->transposition = semitone; }
int nativePlayerGetTransposition(player *p) { return p ? p->transposition : 0; }
void nativePlayerSeekTo(player *p, float time) { if (p) p->currentTime = (int) time; }
int nativePlayerGetCurrentTime(player *p) { return p ? p->currentTime : 0; }
int nativePlayerGetCurrentTick(player *p) { return 0; }
int nativePlayerSetLyricVolume(player *p, float v) { if (p) p->lyricVolume = v; return p != NULL; }
float nativePlayerGetLyricVolume(player *p) { return p ? p->lyricVolume : 0; }
int nativePlayerSetDemoVideoVolume(player *p, float v) { if (p) p->demoVideoVolume = v; return p != NULL; }
float nativePlayerGetDemoVideoVolume(player *p) { return p ? p->demoVideoVolume : 0; }
int nativePlayerSetDemoVideoMute(player *p, int mute) { if (p) p->demoVideoMute = mute; return p != NULL; }
int nativePlayerIsDemoVideoMute(player *p) { return p ? p->demoVideoMute : 0; }

void nativePlayerSetChannelVolume(player *p, int c, float v) { if (p && in(c, CHANNELS)) p->channelVolume[c] = v; }
float nativePlayerGetChannelVolume(player *p, int c) { return p && in(c, CHANNELS) ? p->channelVolume[c] : 0; }
void nativePlayerSetChannelMute(player *p, int c, int mute) { if (p && in(c, CHANNELS)) p->channelMute[c] = mute; }
int nativePlayerIsChannelMute(player *p, int c) { return p && in(c, CHANNELS) ? p->channelMute[c] : 0; }
void nativePlayerSetTrackVolume(player *p, int t, float v) { if (p && in(t, TRACKS)) p->trackVolume[t] = v; }
float nativePlayerGetTrackVolume(player *p, int t) { return p && in(t, TRACKS) ? p->trackVolume[t] : 0; }
void nativePlayerSetAccompanimentChannelVolume(player *p, int c, float v) { if (p && in(c, CHANNELS)) p->accompanimentChannelVolume[c] = v; }
float nativePlayerGetAccompanimentChannelVolume(player *p, int c) { return p && in(c, CHANNELS) ? p->accompanimentChannelVolume[c] : 0; }
void nativePlayerMapChannel2OtherInstrument(player *p, int c, int program) { if (p && in(c, CHANNELS)) p->channelProgram[c] = program; }
int nativePlayerGetChannelProgram(player *p, int c) { return p && in(c, CHANNELS) ? p->channelProgram[c] : 0; }

void nativePlayerSetTrialMeasureCount(player *p, int aiMeasureCount, int graceMeasureCount) {
    if (p) { p->aiTrialMeasureCount = aiMeasureCount; p->trialMeasureCount = graceMeasureCount; }
}
int nativePlayerGetTrialMeasureCount(player *p) { return p ? p->trialMeasureCount : 0; }
int nativePlayerGetAiTrialMeasureCount(player *p) { return p ? p->aiTrialMeasureCount : 0; }

int nativePlayerChangeTonality(player *p, const char *tonality) {
    if (!p || !tonality) return 0;
    strncpy(p->tonality, tonality, sizeof(p->tonality) - 1);
    return 1;
}
const char *nativePlayerGetTonality(player *p) { return p ? p->tonality : ""; }
int nativePlayerChangeOctave(player *p, int i) { if (p) p->changedOctave = i; return p != NULL; }
int nativePlayerGetChangedOctave(player *p) { return p ? p->changedOctave : 0; }

/* ---- what comes from a score: nothing is loaded, so all of it is empty ---- */
const char *nativePlayerGetOriginalTonality(player *p) { return ""; }
const char *nativePlayerGetMidiData(player *p) { return ""; }
const char *nativePlayerGetXmlData(player *p) { return ""; }
const char *nativePlayerGetFingerXmlData(player *p) { return ""; }
const char *nativePlayerGetBlackKeys(player *p) { return ""; }
const char *nativePlayerGetPhrasesJson(player *p) { return ""; }
const char *nativePlayerGetPhraseDesc(player *p, int index) { return ""; }
const char *nativePlayerGetAccompanimentTypes(player *p) { return ""; }
const char *nativePlayerGetAccompanimentTypeName(player *p, const char *type) { return NULL; }
const char *nativePlayerGetChannelName(player *p, int channel) { return ""; }
const char *nativePlayerGetChromaticByProgram(player *p, int program) { return ""; }
const char *nativePlayerGetLyricsSentence(player *p, int index) { return ""; }
void *nativePlayerGetLyricsState(player *p) { return NULL; }
int *nativePlayerGetChannels(player *p, int *count) { if (count) *count = 0; return NULL; }
int *nativePlayerGetChannelTracks(player *p, int channel, int *count) { if (count) *count = 0; return NULL; }
void nativePlayerGetNoteRange(player *p, int *minNote, int *maxNote) { if (minNote) *minNote = 0; if (maxNote) *maxNote = 0; }
int *nativePlayerGetWaterfallEvents(player *p, int *count, int *time, int *gapTime, int *changed) {
    *count = 0; *time = p ? p->currentTime : 0; *gapTime = 0; *changed = 0;
    return NULL;
}
long long nativePlayerGetPhraseData(player *p, int index) { return 0; }

#define NONE(fn) int fn(player *p) { return 0; }
NONE(nativePlayerGetDuration) NONE(nativePlayerGetCurrentChord) NONE(nativePlayerGetCurrentPhrase)
NONE(nativePlayerGetLastPhrase) NONE(nativePlayerGetPhrasesCount) NONE(nativePlayerGetChannelCount)
NONE(nativePlayerGetUnEmptyTrackCount) NONE(nativePlayerGetAllTrackCount) NONE(nativePlayerGetAccompanimentChannelCount)
NONE(nativePlayerGetAccompanimentPreludeRemain) NONE(nativePlayerGetAccompanimentPreludeDuration)
NONE(nativePlayerHasAccompaniment) NONE(nativePlayerHasHarmony) NONE(nativePlayerIsAutoFingerSupported)
NONE(nativePlayerGetCountdownDuration) NONE(nativePlayerGetCountdownBeatTime) NONE(nativePlayerGetMp3Duration)
NONE(nativePlayerGetLyricsSentenceCount) NONE(nativePlayerGetNextLyricsSentence) NONE(nativePlayerIsLyricPlaying)
NONE(nativePlayerGetLyricPlayerState) NONE(nativePlayerGetDemoVideoFirstFrame)
NONE(nativePlayerScrollToFirstPlayChord) NONE(nativePlayerSeekToFirstPlayChord)
NONE(nativePlayerStopLyric) NONE(nativePlayerReleaseLyric) NONE(nativePlayerStopLyricAlone) NONE(nativePlayerPauseLyricAlone)
int nativePlayerGetSupportedTracks(player *p, int channel) { return 0; }
int nativePlayerGetCountdownDurationWithMode(player *p, int mode) { return 0; }
int nativePlayerGetCountdownBeatTimeWithMode(player *p, int mode) { return 0; }
int nativePlayerGetCountdownBeatCountWithMode(player *p, int mode) { return 0; }
int nativePlayerSeekToChord(player *p, int index) { return 0; }
int nativePlayerMoveChord(player *p, int delta) { return 0; }
int nativePlayerSwitchToPhrase(player *p, int index) { return 0; }
int nativePlayerLoadLyric(player *p, const char *path) { return 0; }
int nativePlayerLoadMp3(player *p, const char *path) { return 0; }
int nativePlayerLoadDemoVideo(player *p, const char *path, int showFirstFrame) { return 0; }
int nativePlayerPlayLyric(player *p, int channel, int play) { return 0; }
int nativePlayerPlayLyricAlone(player *p, int channel, int play) { return 0; }
int nativePlayerPlayCountdownSound(player *p, int beatDuration, int volumeAndSpeed) { return 0; }
int nativePlayerPlayMetronome(player *p, int on) { return 0; }
int nativePlayerPlaySoundEffect(player *p, const char *path, int channel) { return 0; }
int nativePlayerSetDcgFingerType(player *p, int left, int right) { return 0; }
/* the error text of a score read: the refused engine reads none */
const char *nativeReadXml(const char *path) { return "signature not valid"; }
void nativeReleaseXml(void *xml) { }

/* ---- requests with nothing to keep or play: no score is loaded and no sound is made ---- */
#define IGNORE(fn, ...) void fn(player *p, ##__VA_ARGS__) { }
IGNORE(nativePlayerPreparePlay) IGNORE(nativePlayerStart) IGNORE(nativePlayerPause) IGNORE(nativePlayerResetPlay)
IGNORE(nativePlayerMoveToNextChord) IGNORE(nativePlayerLoopABCancel) IGNORE(nativePlayerPrepareMp3Player)
IGNORE(nativePlayerNoteOn, short note, short velocity) IGNORE(nativePlayerNoteOff, short note)
IGNORE(nativePlayerSwitchToWaterfallMode, int on) IGNORE(nativePlayerSendControlEvent, int channel, int controller, int value)
IGNORE(nativePlayerEnableAllTones, int on) IGNORE(nativePlayerIgnoreTempoChange, int on)
IGNORE(nativePlayerSetCountDownMode, int mode, int sound) IGNORE(nativePlayerEnableDebug, int on)
IGNORE(nativePlayerEnableLoopABPreStart, int on) IGNORE(nativePlayerEnableLoopABPostEnd, int on)
IGNORE(nativePlayerLoopABMeasure, int start, int finish)
IGNORE(nativePlayerLoopABMeasureAndIndex, int start, int finish, int startIndex, int finishIndex)
IGNORE(nativePlayerScrollToBeginAtEnd, int on) IGNORE(nativePlayerSetDemoVideoTimestampDelta2Midi, int delta)
IGNORE(nativePlayerSetSingleLineMode, int on) IGNORE(nativePlayerSetMetronomeBpm, float bpm)
IGNORE(nativePlayerStartMetronome, int on) IGNORE(nativePlayerSetMetronomeBeat, int beats, int beatNote)
IGNORE(nativePlayerStopAtTrialEnd, int on) IGNORE(nativePlayerSetAccompanimentTypeVolume, const char *type, float volume)
IGNORE(nativePlayerSoundOnPlaceTo, int on) IGNORE(nativePlayerPlaceTo, int channel, int measure, int force)
IGNORE(nativePlayerSetupProgramSoundfont, int program, const char *path)
IGNORE(nativePlayerSetupSoundfont, const char *soundfont, const char *sounds, const char *voice)
IGNORE(nativePlayerShowCursorLine, int on) IGNORE(nativePlayerSetAccompanimentOffsetTime, int ms)
IGNORE(nativePlayerSetInstrumentFifths, int fifths) IGNORE(nativePlayerSetSystemAudioVolume, float volume)
IGNORE(nativePlayerSetMidiKeyboardVolume, float volume) IGNORE(nativeSetPlayerProp, int on, int c)
IGNORE(nativePlayerSetJianpuMode, int mode) IGNORE(nativePlayerSetMidiChannelMode, int mode)

/* ---- Utils.INativeUtils ---- */
void *nativeUtilBufferChangeTonality(const signed char *buffer, int offset, int length, int sampleRate, int channels,
                                     int pitchShift, const char *from, const char *to) { return NULL; }
const char *nativeSdkVersion(void) { return "stand-in"; }
void nativeUntilResetSoundTouch(void) { }
