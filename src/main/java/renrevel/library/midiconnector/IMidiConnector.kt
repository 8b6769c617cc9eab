/*
 * Describes a MIDI connection that sends notes, control and program changes, raw bytes and
 * key-light commands, and reports its transports and connect state. create picks the
 * implementation. With the platform MIDI feature it asks MidiConnector directly. Otherwise it goes
 * through the single MidiConnectorProxy, building it on first use or switching an existing one to
 * the requested mode. A switch tears down the proxy's current connectors, builds new ones, and
 * copies over the proxy's light setting, log callback and still-live connect callbacks, so
 * registrations survive a mode change.
 */
package renrevel.library.midiconnector

import android.content.Context

interface IMidiConnector {

    fun destroy()

    fun sendNote(status: Int, channel: Int, note: Int, velocity: Int)

    val midiInsClass: Int

    fun sendCommand(commandType: EMidiCommandType, value: Int, param: Int)

    fun sendData(data: ByteArray)

    fun resetLights(resetColor: Boolean)

    fun ble(): IBle?

    fun serial(): ISerial

    fun usb(): IUsb?

    fun enableLights(enabled: Boolean)

    fun controlChange(channel: Int, controller: Int, value: Int)

    fun controlLight(status: Int, index: Int, data: Int)

    fun canSendNote(): Boolean

    fun programChange(p1: Int, p2: Int)

    fun connected(): EConnectType

    fun addCallback(callback: IConnectCallback)

    fun removeCallback(callback: IConnectCallback)

    fun setLogCallback(callback: ILogCallback)

    fun resetLogCallback()

    companion object {

        var systemMidiVolume = 1.0

        @JvmOverloads
        fun create(context: Context, useMidiConnector2: Boolean = true): IMidiConnector {
            val connector: IMidiConnector?
            if (context.packageManager.hasSystemFeature("android.software.midi")) {
                // With platform MIDI support the proxy is bypassed, and its state is left as it
                // is.
                connector = MidiConnector.getInstance(context, true)
            } else {
                // The mode handed to the proxy is simply useMidiConnector2. True therefore means
                // mode true with only midiconnector2_instance, and false means mode false with
                // both connectors.
                val legacyMode: Boolean = useMidiConnector2
                val proxy = MidiConnectorProxy.instance
                if (proxy == null) {
                    // On first use the proxy is built from the application context rather than the
                    // caller's, and none of the rebuild code below runs.
                    MidiConnectorProxy.instance = MidiConnectorProxy(context.applicationContext, legacyMode)
                } else {
                    // Switch the existing proxy to the requested mode, rebuilding its connectors when needed
                    val applicationContext = context.applicationContext
                    proxy.logCallback?.onLog("MidiConnector >>> MidiConnectorProxy::setLegencyMode(${proxy.legency_mode} => $legacyMode)")
                    val currentMode = proxy.legency_mode
                    // Nothing is rebuilt when the mode is unchanged and the connectors that mode
                    // needs already exist. Example: with a proxy in mode false holding both
                    // connectors, create(ctx, false) only logs, while create(ctx, true) falls
                    // through to the rebuild because the mode differs.
                    if (legacyMode == currentMode && !useMidiConnector2 && proxy.midiconnector2_instance != null && proxy.midiconnector_instance != null) {
                        proxy.logCallback?.onLog("MidiConnector <<< MidiConnectorProxy::setLegencyMode($legacyMode)")
                    } else if (legacyMode == currentMode && useMidiConnector2 && proxy.midiconnector2_instance != null) {
                        proxy.logCallback?.onLog("MidiConnector <<< MidiConnectorProxy::setLegencyMode($legacyMode)")
                    } else {
                        // Both old connectors are destroyed and cleared before any replacement is
                        // built.
                        val oldConnector2 = proxy.midiconnector2_instance
                        if (oldConnector2 != null) {
                            proxy.logCallback?.onLog("MidiConnector >>> MidiConnectorProxy::setLegencyMode($legacyMode), destroy midiconnector2_instance$oldConnector2")
                            oldConnector2.destroy()
                            proxy.logCallback?.onLog("MidiConnector <<< MidiConnectorProxy::setLegencyMode($legacyMode), destroy midiconnector2_instance")
                            proxy.midiconnector2_instance = null
                        }
                        val oldLegacyConnector = proxy.midiconnector_instance
                        if (oldLegacyConnector != null) {
                            proxy.logCallback?.onLog("MidiConnector >>> MidiConnectorProxy::setLegencyMode($legacyMode), destroy midiconnector_instance$oldLegacyConnector")
                            oldLegacyConnector.destroy()
                            proxy.logCallback?.onLog("MidiConnector <<< MidiConnectorProxy::setLegencyMode($legacyMode), destroy midiconnector_instance")
                            proxy.midiconnector_instance = null
                        }
                        // Both branches build a MidiConnector with the new mode; only the false
                        // branch adds a LegacyMidiConnector beside it.
                        if (useMidiConnector2) {
                            proxy.logCallback?.onLog("MidiConnector >>> MidiConnectorProxy::setLegencyMode($legacyMode), create midiconnector2_instance")
                            proxy.midiconnector2_instance = MidiConnector.getInstance(applicationContext, legacyMode)
                            proxy.logCallback?.onLog("MidiConnector <<< MidiConnectorProxy::setLegencyMode($legacyMode), create midiconnector2_instance${proxy.midiconnector2_instance}")
                        } else {
                            proxy.logCallback?.onLog("MidiConnector >>> MidiConnectorProxy::setLegencyMode($legacyMode), create midiconnector2_instance")
                            proxy.midiconnector2_instance = MidiConnector.getInstance(applicationContext, legacyMode)
                            proxy.logCallback?.onLog("MidiConnector <<< MidiConnectorProxy::setLegencyMode($legacyMode), create midiconnector2_instance${proxy.midiconnector2_instance}")
                            proxy.logCallback?.onLog("MidiConnector >>> MidiConnectorProxy::setLegencyMode($legacyMode), create midi_connector")
                            proxy.midiconnector_instance = LegacyMidiConnector.create(applicationContext)
                            proxy.logCallback?.onLog("MidiConnector <<< MidiConnectorProxy::setLegencyMode($legacyMode), create midi_connector${proxy.midiconnector_instance}")
                        }
                        // The new connectors start bare, so the proxy's recorded light state and
                        // log callback are pushed into them. resetLogCallback is called when the
                        // proxy has no log callback.
                        val newConnector2 = proxy.midiconnector2_instance
                        if (newConnector2 != null) {
                            newConnector2.enableLights(proxy.lightsEnabled)
                            val logCallback = proxy.logCallback
                            if (logCallback != null) {
                                newConnector2.setLogCallback(logCallback)
                            } else {
                                newConnector2.resetLogCallback()
                            }
                            // Callbacks are held weakly. Entries whose target has been collected
                            // are skipped, not removed from the proxy's list.
                            for (reference in proxy.callbacks) {
                                val callback = reference.get()
                                if (callback != null) {
                                    newConnector2.addCallback(callback)
                                }
                            }
                        }
                        val newLegacyConnector = proxy.midiconnector_instance
                        if (newLegacyConnector != null) {
                            newLegacyConnector.enableLights(proxy.lightsEnabled)
                            val logCallback = proxy.logCallback
                            if (logCallback != null) {
                                newLegacyConnector.setLogCallback(logCallback)
                            } else {
                                newLegacyConnector.resetLogCallback()
                            }
                            for (reference in proxy.callbacks) {
                                val callback = reference.get()
                                if (callback != null) {
                                    newLegacyConnector.addCallback(callback)
                                }
                            }
                        }
                        // The mode is recorded only after the rebuild, so the equality checks
                        // above compare against the last completed switch.
                        proxy.legency_mode = legacyMode
                        proxy.logCallback?.onLog("MidiConnector <<< MidiConnectorProxy::setLegencyMode($legacyMode)")
                    }
                }
                connector = MidiConnectorProxy.instance
            }
            // The !! turns a null connector into a NullPointerException, so callers get either a
            // non-null connector or an exception.
            return connector!!
        }

    }

}
