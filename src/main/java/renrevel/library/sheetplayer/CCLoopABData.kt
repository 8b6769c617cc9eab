/*
 * Holds the state of one A-B loop region on a score view: where it starts and ends by measure and
 * note index and by coordinates, flags marking which end or neighbouring measure changed, and its
 * drawing style and colors.
 */
package renrevel.library.sheetplayer

import com.galnero.xmlscore.view.IScoreView

/**
 * Indices default to -1 and coordinates to zero until assigned; borderColor needs toInt() because
 * the 0xFFF36E3D literal exceeds Int range and is typed Long in Kotlin.
 */
data class CCLoopABData(
    var startMeasure: Int = -1,
    var startNote: Int = -1,
    var endMeasure: Int = -1,
    var endNote: Int = -1,
    var startX: Float = -0f,
    var startY: Float = 0f,
    var endX: Float = 0f,
    var endY: Float = 0f,

    var isChangeLoopA: Boolean = false,
    var isChangeLoopB: Boolean = false,
    var style: IScoreView.LoopStyle = IScoreView.LoopStyle.MidArrow,
    var bodyColor: Int = 0x10F36E3D,
    var borderColor: Int = 0xFFF36E3D.toInt(),
    var bodyMargin: Double = 0.0,
    var beforeMeasureIsEmpty: Boolean = false,
    var nextMeasureIsEmpty: Boolean = false,
    var isChangeBeforeMeasure: Boolean = false,
    var isChangeNextMeasure: Boolean = false
) {

}
