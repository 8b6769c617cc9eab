/*
 * Holds one path command as a type tag with its numeric parameters. The factories build move, line
 * and arrowed-line commands, and the arrowed line carries an extra third value h.
 */
package com.galnero.xmlscore.drawscore

data class PathItem(val type : Type, val params : List<Double>) {
    enum class Type {
        M, C, L, LArrow, Circle, Z
    }

    companion object {
        fun M(x: Double, y: Double): PathItem {
            return PathItem(Type.M, listOf(x, y))
        }

        fun L(x: Double, y: Double): PathItem {
            return PathItem(Type.L, listOf(x, y))
        }

        fun LArrow(x: Double, y: Double, h: Double): PathItem {
            return PathItem(Type.LArrow, listOf(x, y, h))
        }
    }
}
