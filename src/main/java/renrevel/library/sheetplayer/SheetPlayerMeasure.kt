/*
 * Forwards a measure number and its Int-to-Int map to measureCallback.
 */
package renrevel.library.sheetplayer

import java.util.HashMap

@Suppress("UNUSED")
internal fun SheetPlayer.deliverMeasure(measure: Int,map: HashMap<Int, Int>) {
    measureCallback?.get()?.onMeasure(measure,map)
}
