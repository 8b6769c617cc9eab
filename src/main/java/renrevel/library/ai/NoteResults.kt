/*
 * Forwards result ids to the sheet view, whatever its concrete type.
 */
package renrevel.library.ai

fun Ai.setNoteResults(ids: String) {
    sheetView?.get()?.setNoteResults(ids)
}
