/*
 * Reports the scanning flag each time the BLE scan state changes.
 */
package renrevel.library.midiconnector

interface IBleScanStatusCallback {
    fun onScanStatusChange(scanning: Boolean)
}
