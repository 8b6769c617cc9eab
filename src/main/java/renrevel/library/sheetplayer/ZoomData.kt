/*
 * Holds pinch-zoom state: two touch points, start and end finger distances, the zoom factor and
 * whether zooming is allowed.
 */
package renrevel.library.sheetplayer

data class ZoomData(
        var starX1: Double = 0.0,
        var starX2: Double = 0.0,
        var starY1: Double = 0.0,
        var starY2: Double = 0.0,
        var zoom: Double = 1.0,
        var startDistance: Double = 0.0,
        var endDistance: Double = 0.0,
        var canZoom: Boolean = true) {

        /**
         * Resets points and distances but keeps zoom and canZoom between gestures.
         */
        fun clear() {
                starX1 = 0.0
                starX2 = 0.0
                starY1 = 0.0
                starY2 = 0.0
                startDistance = 0.0
                endDistance = 0.0
        }
}
