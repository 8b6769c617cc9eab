/* Stand-in for the native AI library "ai" (libai.so), which can't be had: here, the log sink
 * that the player and Midi.kt write to. It recognises nothing. */
#include <stdio.h>

void nativeAiLog(void *callee, const char *msg) {
    fprintf(stderr, "[ai] %s\n", msg ? msg : "");
}
