/*
 * Loop-selection states; from indexes values() by ordinal and throws on out-of-range input.
 */
package renrevel.library.sheetplayer

enum class ELoopState(private val state: Int) {
    Off(0),
    Init(1),
    ClickA(2),
    ClickB(3),
    DragStart(4),
    DragEnd(5);

    companion object {
        internal fun from(type: Int): ELoopState = ELoopState.values()[type]
    }
}
