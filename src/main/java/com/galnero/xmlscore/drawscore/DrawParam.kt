package com.galnero.xmlscore.drawscore

/**
 * 子组坐标修正系数
 */
data class DrawParam(
    val baseX: Double = 0.0,
    var baseY: Double = 0.0,
    val baseColor: Int? = null,
    var zoom: Double = 1.0,
    val xUnit: Double = 1.0,
    val lineH: Double = 10.0
) {

    // 长度按 zoom 缩放到像素
    fun tof(length: Double): Float {
        // Scales a length only, with no base offset added, so use it for sizes rather than
        // positions.
        return (length * zoom).toFloat()
    }

    /**
     * X 坐标到像素 (加 baseX, 按 zoom 和 xUnit 缩放)
     */
    fun x(x: Double): Float {
        // Only X is also scaled by xUnit, e.g. baseX 10, x 5, zoom 2, xUnit 1.5 gives 45.
        return ((baseX + x)
                * zoom
                * xUnit
                ).toFloat()
    }

    /**
     * Y 坐标到像素 (加 baseY, 按 zoom 缩放)
     */
    fun y(y: Double): Float {
        return ((baseY +
                y
                )
                * zoom
                ).toFloat()
    }
}
