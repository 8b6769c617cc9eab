/*
 * Scroll modes, auto or by page, looked up by ordinal.
 */
package renrevel.library.sheetplayer

enum class EScrollMode(val value: Int) {
    Auto(0),
    ByPage(1);

    companion object {
        internal fun from(type: Int): EScrollMode = EScrollMode.values()[type]
    }
}
