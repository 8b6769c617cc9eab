/*
 * Mirrors a native struct of twelve 32-bit int fields through JNA, so event records can be shared
 * with native code as a pointer.
 */
package renrevel.library.sheetplayer

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.Structure.FieldOrder

/**
 * JNA lays the fields out in exactly this order, so the list must match the native struct's member
 * order and each name must match a field below.
 */
@FieldOrder("type",
        "time",
        "duration",
        "measure",
        "note",
        "track",
        "p",
        "h",
        "step",
        "octave",
        "alter",
        "alter_valid")
class WaterfallEvent : Structure, Structure.ByReference {
    /**
     * Maps onto native memory that already exists at the pointer instead of allocating its own.
     */
    constructor(p: Pointer) : super(p)
    /**
     * Allocates new memory for a struct of this layout.
     */
    constructor(): super()

    @JvmField
    var type: Int = 0
    @JvmField
    var time: Int = 0
    @JvmField
    var duration: Int = 0
    @JvmField
    var measure: Int = 0
    @JvmField
    var note: Int = 0
    @JvmField
    var track: Int = 0
    @JvmField
    var p: Int = 0
    @JvmField
    var h: Int = 0
    @JvmField
    var step: Int = 0
    @JvmField
    var octave: Int = 0
    @JvmField
    var alter: Int = 0
    @JvmField
    var alter_valid: Int = 0
}
