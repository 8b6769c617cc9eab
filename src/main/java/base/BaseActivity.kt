/*
 * Screens close themselves through closePage, which only calls finish().
 */
package base

/**
 * The app's base screen.
 */
open class BaseActivity : g.b_2() {
    fun closePage() {
        finish()
    }
}
