/*
 * Listener given an array of note values and two boolean flags.
 */
package renrevel.library.ai;

public interface IAiNoteListener {
    void onAiNotes(int[] notes, boolean active, boolean complete);
}
