/*
 * Simulates a drifting swarm of glowing particles that a caller draws each frame. resize must run
 * first with positive sizes, because create passes them to Random.nextInt, which rejects zero.
 * Each tick tops the swarm up when shouldAdd is true, then steps every firefly's brightness and
 * position and drops those that leave the area. With shouldAdd false, brightness is driven down
 * until each firefly reaches zero and is removed. tick returns the internal list itself.
 */
package renrevel.library.sheetplayer

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

internal class FireflyManager {
    private var maxWidth = 0
    private var maxHeight = 0
    private val fireflies = ArrayList<Firefly>()
    private val minSize = 20


    // 移动所有萤火虫位置
    private fun move(shouldAdd: Boolean) {
        fireflies.removeAll {
            !move(it, shouldAdd)
        }
    }

    private fun move(it: Firefly, shouldAdd: Boolean): Boolean {
        it.lightness += it.breath
        if (!shouldAdd) {
            // 如果不再满足最小数量，那么所有萤火虫的亮度应该一起减小
            if (it.breath > 0) {
                it.breath = -it.breath
            }
        }
        // While adding is allowed, a dimming firefly turns back up once it falls below 100, so
        // after its first rise from 0 its brightness swings between about 100 and 255.
        if (it.breath < 0 && it.lightness < 100 && shouldAdd) {
            it.breath = -it.breath
        } else if (it.lightness > 255) {
            it.lightness = 255f
            it.breath = -it.breath
        } else if (it.lightness <= 0) {
            it.lightness = 0f
            it.breath = -it.breath
            if (!shouldAdd) {
                return false
            }
        }
        it.x += it.speed * sin(it.direction).toFloat()
        it.y += it.speed * cos(it.direction).toFloat()
        if (it.x < -it.size / 2 || it.x > maxWidth + it.size / 2) {
            return false
        }
        if (it.y < -it.size / 2 || it.y > maxHeight + it.size / 2) {
            return false
        }
        return true
    }

    // 创建一只萤火虫
    private fun create(): Firefly {
        val f = Firefly()
        f.x = Random.nextInt(maxWidth).toFloat()
        f.y = Random.nextInt(maxHeight).toFloat()
        f.size = Random.nextInt(10, 50).toFloat()
        f.speed = Random.nextInt(1, 10).toFloat() / 10
        f.direction = Random.nextInt(360).toFloat()
        f.lightness = 0f
        f.breath = Random.nextInt(1, 100).toFloat() / 100
        return f
    }


    // 重新设置大小
    fun resize(width: Int, height: Int) {
        this.maxWidth = width
        this.maxHeight = height
    }

    // 准备移动的下一帧
    // 返回最新所有的萤火虫列表
    fun tick(shouldAdd: Boolean): List<Firefly> {
        // Example: with shouldAdd true and 15 fireflies, the target becomes 20 plus 0..9, so 5 to
        // 14 are created; with 20 or more fireflies, nothing is added.
        var toSize = if (shouldAdd) minSize else 0
        if (shouldAdd) {
            if (fireflies.size < minSize) {
                // 如果当前比最小值小，那么可能同时要增加一些
                toSize += Random.nextInt(10)
            }
        }
        while (fireflies.size < toSize) {
            fireflies.add(create())
        }
        move(shouldAdd)
        return fireflies
    }

}
