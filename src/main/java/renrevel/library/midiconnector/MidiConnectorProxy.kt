/*
 * Presents one IMidiConnector that routes either to MidiConnector alone or to MidiConnector plus
 * LegacyMidiConnector, fixed by the flag given at construction. Commands are forwarded to
 * MidiConnector first. Queries either pick one connector's answer or combine both. Beside the
 * connectors, the proxy keeps its own weak callback list, the current log callback and the lights
 * flag. After destroy both connectors are null, so forwarded calls do nothing and queries return
 * defaults such as -1, None, true, null or NullSerialConnection.
 */
package renrevel.library.midiconnector

import android.content.Context
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * 这个类用于管理老接口
 */

class MidiConnectorProxy(context: Context, legencyMode:Boolean) : IMidiConnector {
    companion object {
        /**
         * Shared slot held by the companion; the constructor never stores the new proxy here.
         */
        var instance: MidiConnectorProxy? = null
    }
    internal var midiconnector2_instance:MidiConnector? = null
    /**
     * Null in legacy mode and after destroy; every read uses ?. or follows a null check.
     */
    internal var midiconnector_instance: LegacyMidiConnector? = null
    /**
     * Set from the constructor argument in init, so the true default never survives construction.
     */
    internal var legency_mode:Boolean = true

    /**
     * MidiConnector is always created and given the mode. LegacyMidiConnector is added only
     * when legencyMode is false, so in legacy mode every call goes to MidiConnector alone.
     */
    init {
        midiconnector2_instance = MidiConnector.getInstance(context, legencyMode)
        if (!legencyMode) {
            midiconnector_instance = LegacyMidiConnector.create(context)
        }
        legency_mode = legencyMode
    }
    /**
     * Holds weak references, so this list alone does not keep a registered callback reachable.
     */
    internal val callbacks = Collections.synchronizedList(
        mutableListOf<WeakReference<IConnectCallback>>()
    )
    /**
     * Read only by usb and ble, to log why they return null.
     */
    internal var logCallback: ILogCallback? = null

    /**
     * The legacy connector is destroyed first; nulling each field turns a second destroy into a
     * no-op.
     */
    override fun destroy() {
        if (midiconnector_instance != null) {
            midiconnector_instance!!.destroy()
            midiconnector_instance = null
        }
        if (midiconnector2_instance != null) {
            midiconnector2_instance!!.destroy()
            midiconnector2_instance = null
        }
    }

    override fun addCallback(callback: IConnectCallback) {
        removeCallback(callback) // 防止重复添加
        callbacks.add(WeakReference(callback))
        // Both branches register with MidiConnector; non-legacy mode also registers with
        // LegacyMidiConnector, so one callback can hear events from both.
        if (legency_mode) {
            midiconnector2_instance?.addCallback(callback)
        } else {
            midiconnector2_instance?.addCallback(callback)
            midiconnector_instance?.addCallback(callback)
        }
    }

    /**
     * In non-legacy mode each message goes to both connectors, MidiConnector first. The
     * methods below follow the same pattern.
     */
    override fun controlChange(ch: Int, cc: Int, value: Int) {
        if (legency_mode) {
            midiconnector2_instance?.controlChange(ch, cc, value)
        } else {
            midiconnector2_instance?.controlChange(ch, cc, value)
            midiconnector_instance?.controlChange(ch, cc, value)
        }
    }

    override fun controlLight(ch: Int, cc: Int, value: Int) {
        if (legency_mode) {
            midiconnector2_instance?.controlLight(ch, cc, value)
        } else {
            midiconnector2_instance?.controlLight(ch, cc, value)
            midiconnector_instance?.controlLight(ch, cc, value)
        }
    }

    override fun sendCommand(type: EMidiCommandType, value: Int, timestamp: Int) {
        if (legency_mode) {
            midiconnector2_instance?.sendCommand(type, value, timestamp)
        } else {
            midiconnector2_instance?.sendCommand(type, value, timestamp)
            midiconnector_instance?.sendCommand(type, value, timestamp)
        }
    }

    override fun enableLights(b: Boolean) {
        // Recorded before forwarding, even when both connectors are already destroyed.
        lightsEnabled = b
        if (legency_mode) {
            midiconnector2_instance?.enableLights(b)
        } else {
            midiconnector2_instance?.enableLights(b)
            midiconnector_instance?.enableLights(b)
        }
    }
    internal var lightsEnabled = true

    /**
     * Both branches ask MidiConnector only; the result is -1 once it is destroyed.
     */
    override val midiInsClass: Int get() {
        if (legency_mode) {
            return midiconnector2_instance?.midiInsClass ?: -1
        } else {
            return midiconnector2_instance?.midiInsClass ?: -1
        }
    }

    override fun programChange(channel: Int, program: Int) {
        if (legency_mode) {
            midiconnector2_instance?.programChange(channel, program)
        } else {
            midiconnector2_instance?.programChange(channel, program)
            midiconnector_instance?.programChange(channel, program)
        }
    }

    override fun removeCallback(callback: IConnectCallback) {
        if (legency_mode) {
            midiconnector2_instance?.removeCallback(callback)
        } else {
            midiconnector2_instance?.removeCallback(callback)
            midiconnector_instance?.removeCallback(callback)
        }
        // Matches each live target by equality and stops at the first hit; references whose target
        // was collected never match and stay in the list.
        val iterator = callbacks.iterator()
        while (iterator.hasNext()) {
            val ref = iterator.next()
            if (ref.get() == callback) {
                iterator.remove()
                break
            }
        }
    }

    override fun resetLights(b: Boolean) {
        if (legency_mode) {
            midiconnector2_instance?.resetLights(b)
        } else {
            midiconnector2_instance?.resetLights(b)
            midiconnector_instance?.resetLights(b)
        }
    }

    override fun resetLogCallback() {
        if (legency_mode) {
            midiconnector2_instance?.resetLogCallback()
        } else {
            midiconnector2_instance?.resetLogCallback()
            midiconnector_instance?.resetLogCallback()
        }
        // Cleared only after forwarding; from then on usb and ble return null without logging.
        logCallback = null
    }

    override fun sendData(data: ByteArray) {
        if (legency_mode) {
            midiconnector2_instance?.sendData(data)
        } else {
            midiconnector2_instance?.sendData(data)
            midiconnector_instance?.sendData(data)
        }
    }

    override fun sendNote(status: Int, channel: Int, note: Int, velocity: Int) {
        // For example, a system volume of 0.5 and a velocity of 101 give 50.5, which toInt
        // truncates to 50; a volume of 1.5 and a velocity of 100 give 150, which is sent as 127.
        var finalVelocity = (IMidiConnector.systemMidiVolume * velocity).toInt() // 按系统 MIDI 音量缩放
        if (finalVelocity > 127) {
            finalVelocity = 127
        }
        if (legency_mode) {
            midiconnector2_instance?.sendNote(status, channel, note, finalVelocity)
        } else {
            midiconnector2_instance?.sendNote(status, channel, note, finalVelocity)
            midiconnector_instance?.sendNote(status, channel, note, finalVelocity)
        }
    }

    override fun setLogCallback(callback: ILogCallback) {
        if (legency_mode) {
            midiconnector2_instance?.setLogCallback(callback)
        } else {
            midiconnector2_instance?.setLogCallback(callback)
            midiconnector_instance?.setLogCallback(callback)
        }
        logCallback = callback
    }

    /**
     * Ignores the mode and answers from MidiConnector. A null result is logged only when a log
     * callback is set.
     */
    override fun usb(): IUsb? {
        if (midiconnector2_instance != null) {
            return midiconnector2_instance!!.usb()
        } else {
            if (logCallback != null) {
                logCallback?.onLog("MidiConnector MidiConnectorProxy::usb legency_mode = $legency_mode, midiconnector2_instance = $midiconnector2_instance, midiconnector_instance = $midiconnector_instance")
            }
            return null
        }
    }

    /**
     * Legacy mode takes BLE from MidiConnector, otherwise from LegacyMidiConnector. Every
     * other case falls through to the log line and null.
     */
    override fun ble(): IBle? {
        if (legency_mode) {
            if (midiconnector2_instance != null) {
                return midiconnector2_instance!!.ble()
            }
        }
        if (!legency_mode && midiconnector_instance != null) {
            return midiconnector_instance?.ble()
        }
        if (logCallback != null) {
            logCallback?.onLog("MidiConnector MidiConnectorProxy::ble legency_mode = $legency_mode, midiconnector2_instance = $midiconnector2_instance, midiconnector_instance = $midiconnector_instance")
        }
        return null
    }

    /**
     * Never null. Falls back to NullSerialConnection whenever MidiConnector is gone.
     */
    override fun serial(): ISerial {
        // Only MidiConnector supplies a real serial port; whether LegacyMidiConnector is present
        // does not change the result.
        if (midiconnector2_instance != null) {
            return midiconnector2_instance!!.serial()
        } else if (midiconnector_instance != null) {
            return NullSerialConnection
        } else {
            return NullSerialConnection
        }
    }

    /**
     * In non-legacy mode a USB result from MidiConnector wins. Any other result defers to
     * LegacyMidiConnector, even when it reports None.
     */
    override fun connected(): EConnectType {
        if (legency_mode) {
            return midiconnector2_instance?.connected() ?: EConnectType.None
        } else {
            if (midiconnector2_instance != null && midiconnector_instance != null) {
                val result = midiconnector2_instance!!.connected()
                if (result == EConnectType.Usb) {
                    return result
                } else {
                    return midiconnector_instance?.connected() ?: EConnectType.None
                }
            } else if (midiconnector_instance != null) {
                return midiconnector_instance?.connected() ?: EConnectType.None
            } else if (midiconnector2_instance != null) {
                return midiconnector2_instance?.connected() ?: EConnectType.None
            } else {
                return EConnectType.None
            }
        }
    }

    override fun canSendNote(): Boolean {
        if (legency_mode) {
            // In legacy mode a destroyed proxy still reports that notes can be sent.
            return midiconnector2_instance?.canSendNote() ?: true
        } else {
            // Both connectors must allow sending; when either is null the check is skipped and the
            // answer is true.
            if (midiconnector2_instance != null && midiconnector_instance != null) {
                return midiconnector2_instance!!.canSendNote() && midiconnector_instance!!.canSendNote()
            }
            return true
        }
    }

}
