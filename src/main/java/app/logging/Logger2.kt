/*
 * Implementers only need bodies for e, w and i, because the two long-named methods have default
 * bodies.
 */
package app.logging

/**
 * Where log lines go. error and info are e and i under their long names.
 */
interface Logger2 {
    fun e(tag: String, msg: String)
    fun w(tag: String, msg: String)
    fun i(tag: String, msg: String)
    fun error(tag: String, msg: String) = e(tag, msg)
    fun info(tag: String, msg: String) = i(tag, msg)
}
