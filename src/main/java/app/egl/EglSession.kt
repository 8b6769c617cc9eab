/*
 * Implementations receive begin and then end, in that order, around each span of work.
 */
package app.egl

/** A span of EGL work: [begin] before it, [end] after it (see [runScoped]). */
interface EglSession {
    fun begin()
    fun end()
}
