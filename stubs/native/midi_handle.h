/* Stand-in (shared header): the handle of the native MIDI stand-in (midi.c, "midi"), which the
 * engine stand-ins that attach to it (powerplayer.c, ai.c) read: a received note is handed to each
 * attached engine. */
#ifndef MIDI_HANDLE_H
#define MIDI_HANDLE_H

typedef void (*midi_note_sink)(void *engine, int status, int data1, int data2);

#define MIDI_ENGINES 4

typedef struct midi_handle {
    int type;                /* EConnectType ordinal given by SetConnected, 0 = None */
    char name[128];
    int canSendNote;
    void *callbacks[6];      /* light, reset lights, note, control change, program change, command */
    void *engines[MIDI_ENGINES];
    midi_note_sink sinks[MIDI_ENGINES];
} midi_handle;

static inline void midi_attach(midi_handle *m, void *engine, midi_note_sink sink) {
    for (int i = 0; m && i < MIDI_ENGINES; i++)
        if (!m->engines[i]) { m->engines[i] = engine; m->sinks[i] = sink; return; }
}

static inline void midi_detach(midi_handle *m, void *engine) {
    for (int i = 0; m && i < MIDI_ENGINES; i++)
        if (m->engines[i] == engine) { m->engines[i] = 0; m->sinks[i] = 0; }
}

#endif
