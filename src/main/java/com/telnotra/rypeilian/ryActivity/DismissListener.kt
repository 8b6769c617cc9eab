/*
 * Dismiss callback that reads the shared flag's current value on each dismissal without changing
 * it.
 */
package com.telnotra.rypeilian.ryActivity

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class DismissListener(private val flag: Ref.BooleanRef) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        val b: Boolean = flag.element
    }
}
