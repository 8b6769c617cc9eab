/*
 * Fixed version values (name 1.0, code 1, build 1), exposed as static methods for Java callers.
 */
package app.logging

/**
 * Version of the score library, shown on the score and reported by the score view.
 */
object BleScanner {
    @JvmStatic
    fun versionName(): String = "1.0"

    @JvmStatic
    fun versionCode(): Int = 1

    @JvmStatic
    fun buildNumber(): Int = 1
}
