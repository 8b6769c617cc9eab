/* Stand-in for the native MIDI library "midi" (libmidi.so), which can't be had. It keeps the
 * connection state and the callbacks that Midi.kt gives it, and hands each note received from the
 * connector to the engines attached to the handle (see midi_handle.h). */
#include <stdlib.h>
#include <string.h>
#include "midi_handle.h"

enum { LIGHT, RESET_LIGHTS, NOTE, CONTROL_CHANGE, PROGRAM_CHANGE, SEND_COMMAND };

midi_handle *nativeMidiConnectorCreate(void) { return calloc(1, sizeof(midi_handle)); }
void nativeMidiConnectorDestroy(midi_handle *m) { free(m); }
int nativeMidiConnectorIsConnected(midi_handle *m) { return m && m->type != 0; }

void nativeMidiConnectorSetConnected(midi_handle *m, int type, const char *name) {
    if (!m) return;
    m->type = type;
    strncpy(m->name, name ? name : "", sizeof(m->name) - 1);
}

void nativeMidiConnectorSetCanSendNote(midi_handle *m, int canSendNote) { if (m) m->canSendNote = canSendNote; }

#define CALLBACK(name, index) \
    void nativeMidiConnectorSet##name##Callback(midi_handle *m, void *cb) { if (m) m->callbacks[index] = cb; }
CALLBACK(Light, LIGHT)
CALLBACK(ResetLights, RESET_LIGHTS)
CALLBACK(Note, NOTE)
CALLBACK(ControlChange, CONTROL_CHANGE)
CALLBACK(ProgramChange, PROGRAM_CHANGE)
CALLBACK(SendCommand, SEND_COMMAND)

void nativeMidiConnectorReceiveNote(midi_handle *m, int status, int data1, int data2) {
    for (int i = 0; m && i < MIDI_ENGINES; i++)
        if (m->sinks[i]) m->sinks[i](m->engines[i], status, data1, data2);
}
