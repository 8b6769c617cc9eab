/*
 * UsbConnection answers both queries from the owner's open USB bundle.
 */
package renrevel.library.midiconnector

interface IUsb {
    /** The name of the connected USB device, or null when none is connected. */
    fun name(): String?

    fun connected(): Boolean
}
