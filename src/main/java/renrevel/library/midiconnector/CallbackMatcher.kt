/*
 * Predicate that is true when a weak reference currently holds a callback equal to the wrapped
 * one.
 */
package renrevel.library.midiconnector

import java.lang.ref.WeakReference

class CallbackMatcher(private val callback: IConnectCallback) :
    ((WeakReference<IConnectCallback>) -> Boolean) {
    override fun invoke(p1: WeakReference<IConnectCallback>): Boolean {
        return p1.get() == callback
    }
}
