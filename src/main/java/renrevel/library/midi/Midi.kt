/*
 * Connects a Kotlin MIDI connector to a native "midi" library through JNA, and sends log lines to
 * a native "ai" library. The constructor creates a native connector handle and registers Kotlin
 * callback objects. Through these, native code can ask the Kotlin side to send notes, drive
 * lights, change controls or programs, or send device commands, and each request is moved onto the
 * main thread with a coroutine. In the other direction, connector events such as received notes,
 * connects and disconnects push the transport type, device name and can-send-note flag into native
 * state, and incoming notes are forwarded to native code. The native handle lives from init until
 * destroy(), which releases it and sets pointer to null.
 */
package renrevel.library.midi

import android.content.Context
import android.util.Log

import renrevel.library.midiconnector.EConnectType
import renrevel.library.midiconnector.EMidiCommandType
import renrevel.library.midiconnector.IConnectCallback
import renrevel.library.midiconnector.ILogCallback
import renrevel.library.midiconnector.IMidiConnector

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Midi(context: Context, ble: Boolean) : IMidi, IConnectCallback, ILogCallback {
    /**
     * Reads the flag held on the native side, which resetConnectState and onReceiveNote keep in
     * sync, rather than asking midiConnector directly.
     */
    override fun isConnected() = INativeMidi.instance().nativeMidiConnectorIsConnected(pointer)

    /**
     * JNA binding to the native "ai" library, used here only by onLog.
     */
    interface INativeAi : Library {
        fun nativeAiLog(pointer: Pointer?, msg: String)

        companion object {
            // The library loads on the first call to instance(), so a failure to load it shows up
            // at that first call rather than when the class loads.
            private val INSTANCE: INativeAi by lazy {
                Native.load("ai", INativeAi::class.java)
            }

            fun instance() = INSTANCE
        }
    }

    /**
     * JNA binds each method to the native function with the same name, so renaming a method here
     * breaks the binding.
     */
    interface INativeMidi : Library {
        /**
         * Native code calls these callback types, and each one gets the connector handle as its
         * first argument.
         */
        interface NativeMidiLightCallback : Callback {
            fun onCallback(pointer: Pointer?, status: Int, note: Int, light: Int)
        }

        interface NativeMidiResetLightsCallback : Callback {
            fun onCallback(pointer: Pointer?)
        }

        interface NativeMidiNoteCallback : Callback {
            fun onCallback(pointer: Pointer?, status: Int, channel: Int, note: Int, velocity: Int)
        }

        interface NativeMidiControlChangeCallback : Callback {
            fun onCallback(pointer: Pointer?, channel: Int, control: Int, value: Int)
        }

        interface NativeMidiProgramChangeCallback : Callback {
            fun onCallback(pointer: Pointer?, channel: Int, program: Int)
        }

        interface NativeMidiSendCommandCallback : Callback {
            fun onCallback(pointer: Pointer?, cmd: Int, param1: Int, param2: Int)
        }

        /**
         * Returns the handle that every other function in this interface takes as its first
         * argument.
         */
        fun nativeMidiConnectorCreate(): Pointer?
        fun nativeMidiConnectorDestroy(pointer: Pointer?)
        fun nativeMidiConnectorIsConnected(pointer: Pointer?): Boolean
        /**
         * type is an EConnectType ordinal, so reordering that enum changes the integer the native
         * side receives.
         */
        fun nativeMidiConnectorSetConnected(pointer: Pointer?, type: Int, name: String)
        fun nativeMidiConnectorSetCanSendNote(pointer: Pointer?, canSendNote: Boolean)
        fun nativeMidiConnectorSetLightCallback(
            pointer: Pointer?,
            callback: NativeMidiLightCallback?
        )

        fun nativeMidiConnectorSetResetLightsCallback(
            pointer: Pointer?,
            callback: NativeMidiResetLightsCallback?
        )

        fun nativeMidiConnectorSetNoteCallback(
            pointer: Pointer?,
            callback: NativeMidiNoteCallback?
        )

        fun nativeMidiConnectorSetControlChangeCallback(
            pointer: Pointer?,
            callback: NativeMidiControlChangeCallback?
        )

        fun nativeMidiConnectorSetProgramChangeCallback(
            pointer: Pointer?,
            callback: NativeMidiProgramChangeCallback?
        )

        fun nativeMidiConnectorSetSendCommandCallback(
            pointer: Pointer?,
            callback: NativeMidiSendCommandCallback?
        )

        /**
         * Passes the raw status byte and both data bytes of a received MIDI message.
         */
        fun nativeMidiConnectorReceiveNote(pointer: Pointer?, status: Int, data1: Int, data2: Int)
        companion object {
            private val INSTANCE: INativeMidi by lazy {
                Native.load("midi", INativeMidi::class.java)
            }

            fun instance() = INSTANCE
        }
    }

    private val midiConnector = IMidiConnector.create(context, ble)
    /**
     * The callback objects are kept in fields so that they stay strongly reachable while native
     * code holds them; JNA callbacks that get garbage collected can no longer be invoked safely.
     */
    private val nativeMidiNoteCallback: INativeMidi.NativeMidiNoteCallback =
        object : INativeMidi.NativeMidiNoteCallback {
            override fun onCallback(
                pointer: Pointer?,
                status: Int,
                channel: Int,
                note: Int,
                velocity: Int
            ) {
                // Native code may call in on any thread, so the connector call is launched on the
                // main dispatcher and the native call returns without waiting for it.
                GlobalScope.launch(Dispatchers.Main) {
                    midiConnector.sendNote(status, channel, note, velocity)
                }
            }
        }
    private val nativeMidiLightCallback: INativeMidi.NativeMidiLightCallback =
        object : INativeMidi.NativeMidiLightCallback {
            override fun onCallback(pointer: Pointer?, status: Int, note: Int, light: Int) {
                GlobalScope.launch(Dispatchers.Main) {
                    midiConnector.controlLight(status, note, light)
                }
            }
        }
    private val nativeMidiResetLightsCallback: INativeMidi.NativeMidiResetLightsCallback =
        object : INativeMidi.NativeMidiResetLightsCallback {
            override fun onCallback(pointer: Pointer?) {
                GlobalScope.launch(Dispatchers.Main) {
                    // Native-requested resets always pass false, while the public resetLights
                    // passes the caller's value through.
                    midiConnector.resetLights(false)
                }
            }
        }

    private val nativeMidiControlChangeCallback: INativeMidi.NativeMidiControlChangeCallback =
        object : INativeMidi.NativeMidiControlChangeCallback {
            override fun onCallback(pointer: Pointer?, channel: Int, control: Int, value: Int) {
                GlobalScope.launch(Dispatchers.Main) {
                    midiConnector.controlChange(channel, control, value)
                }
            }
        }
    private val nativeMidiProgramChangeCallback: INativeMidi.NativeMidiProgramChangeCallback =
        object : INativeMidi.NativeMidiProgramChangeCallback {
            override fun onCallback(pointer: Pointer?, channel: Int, program: Int) {
                GlobalScope.launch(Dispatchers.Main) {
                    midiConnector.programChange(channel, program)
                }
            }
        }

    private val nativeMidiSendCommandCallback: INativeMidi.NativeMidiSendCommandCallback =
        object : INativeMidi.NativeMidiSendCommandCallback {
            override fun onCallback(pointer: Pointer?, cmd: Int, param1: Int, param2: Int) {
                GlobalScope.launch(Dispatchers.Main) {
                    Log.i("MIDI", "nativeMidiSendCommandCallback ${cmd}, ${param1}, ${param2})\n")
                    // Maps native command codes to connector commands: 0 is SetProgram, 1
                    // SetTransposition, 2 SetWindFinger, 3 SetWindLight and 4 SetOctaveOffset. For
                    // example, cmd=1 with params (5, 2) becomes sendCommand(SetTransposition, 5,
                    // 2). Any other code is only logged.
                    if (cmd == 0) {
                        midiConnector.sendCommand(
                            EMidiCommandType.SetProgram,
                            param1,
                            param2
                        )
                    } else if (cmd == 1) {
                        midiConnector.sendCommand(
                            EMidiCommandType.SetTransposition,
                            param1,
                            param2
                        )
                    } else if (cmd == 2) {
                        midiConnector.sendCommand(
                            EMidiCommandType.SetWindFinger,
                            param1,
                            param2
                        )
                    } else if (cmd == 3) {
                        midiConnector.sendCommand(
                            EMidiCommandType.SetWindLight,
                            param1,
                            param2
                        )
                    } else if (cmd == 4) {
                        midiConnector.sendCommand(
                            EMidiCommandType.SetOctaveOffset,
                            param1,
                            param2
                        )
                    }
                }
            }
        }
    /**
     * Null before init and after destroy(); every native call passes its current value.
     */
    internal var pointer: Pointer? = null

    /**
     * The handle must exist before any callback can be registered on it. The connector listeners
     * are added only after native setup, so their events find a ready handle. The final
     * resetConnectState then pushes the current connection state.
     */
    init {
        pointer = INativeMidi.instance().nativeMidiConnectorCreate()
        INativeMidi.instance().nativeMidiConnectorSetNoteCallback(
            pointer,
            nativeMidiNoteCallback
        )
        INativeMidi.instance().nativeMidiConnectorSetLightCallback(
            pointer,
            nativeMidiLightCallback
        )
        INativeMidi.instance().nativeMidiConnectorSetResetLightsCallback(
            pointer,
            nativeMidiResetLightsCallback
        )
        INativeMidi.instance().nativeMidiConnectorSetControlChangeCallback(
            pointer,
            nativeMidiControlChangeCallback
        )
        INativeMidi.instance().nativeMidiConnectorSetProgramChangeCallback(
            pointer,
            nativeMidiProgramChangeCallback
        )
        INativeMidi.instance().nativeMidiConnectorSetSendCommandCallback(
            pointer,
            nativeMidiSendCommandCallback
        )
        midiConnector.addCallback(this)
        midiConnector.setLogCallback(this)
        // Logged after the handle is created because onLog passes pointer to native code.
        onLog("init")
        resetConnectState()
    }

    /**
     * Kotlin listeners are removed first, so no connector event can reach native code while the
     * handle is being destroyed. Coroutines that were already launched only call midiConnector and
     * never use pointer.
     */
    fun destroy() {
        midiConnector.resetLogCallback()
        midiConnector.removeCallback(this)
        INativeMidi.instance().nativeMidiConnectorDestroy(pointer)
        pointer = null
    }

    override fun onAuthorizeResult(isSuccessful: Boolean) {
        onLog("onAuthorizeResult(${isSuccessful})")
    }

    override fun onConnecting(type: EConnectType, uniqueId: String) {
        onLog("onConnecting(${type.ordinal}, ${uniqueId})")
    }

    override fun onConnected(type: EConnectType, uniqueId: String) {
        onLog("onConnected(${type.ordinal}, ${uniqueId})")
        // Each connect or disconnect re-syncs the native connection type, name and send flag.
        resetConnectState()
    }

    override fun onDiscoverBle(uniqueId: String, name: String) {
        onLog("onDiscoverBle(uniqueId=${uniqueId}, name=${name})")
    }

    override fun onDisconnected(type: EConnectType, uniqueId: String, willConnect: Boolean) {
        onLog("onDisconnected(${type.ordinal}, uniqueId:${uniqueId}, willConnect:${willConnect})")
        resetConnectState()
    }

    /**
     * Outgoing data needs no handling here.
     */
    override fun onSendData(type: EConnectType, sendData: ByteArray) {
    }

    /**
     * Forwards every received note to native code. The native connection state is refreshed only
     * when the note arrived on the transport that is currently connected.
     */
    override fun onReceiveNote(
        type: EConnectType,
        uniqueId: String,
        status: Int,
        data1: Int,
        data2: Int
    ) {
        val connectedType = midiConnector.connected()
        var shouldReset = true
        val canSendNote = midiConnector.canSendNote()
        var name = ""
        // For example, connected over Usb with a note from Usb sends the USB device name.
        // Connected over Ble with a note from Usb skips the connection update and only forwards
        // the note.
        if (connectedType == EConnectType.Usb && type == EConnectType.Usb) {
            val usb = midiConnector.usb()
            name = usb?.name() ?: ""
        } else if (connectedType == EConnectType.Ble && type == EConnectType.Ble) {
            val ble = midiConnector.ble()
            val connections = ble?.connections()
            // A BLE link with no active connections leaves the native connection state as it was.
            if (connections.isNullOrEmpty() || midiConnector.ble() == null) {
                shouldReset = false
            } else {
                // The name is looked up in the device map by the first connection's id, and a
                // missing entry gives "".
                name = midiConnector.ble()!!.devices()[connections.first()] ?: ""
            }
        } else {
            shouldReset = false
        }
        if (shouldReset) {
            INativeMidi.instance().nativeMidiConnectorSetConnected(pointer, connectedType.ordinal, name)
        }
        // Pushed before the note so that native code handles the note with the current
        // can-send-note flag.
        INativeMidi.instance()
            .nativeMidiConnectorSetCanSendNote(pointer, canSendNote)

        INativeMidi.instance().nativeMidiConnectorReceiveNote(
            pointer,
            status,
            data1,
            data2
        )
    }

    override fun onLog(msg: String) {
        // Every message gets a fixed prefix before it goes to the native log, tagged with the
        // current handle.
        INativeAi.instance().nativeAiLog(pointer, "[PowerPlayer]midi::${msg}")
    }

    /**
     * Unlike onReceiveNote, this always pushes the state, even when the type is neither Usb nor
     * Ble or BLE has no connections; in those cases the name sent is "".
     */
    override fun resetConnectState() {
        val type = midiConnector.connected()
        val canSendNote = midiConnector.canSendNote()
        var name = ""
        if (type == EConnectType.Usb) {
            val usb = midiConnector.usb()
            name = usb?.name() ?: ""
        } else if (type == EConnectType.Ble) {
            val ble = midiConnector.ble()
            val connections = ble?.connections()
            if (!connections.isNullOrEmpty() && midiConnector.ble() != null) {
                // The same first-connection lookup as in onReceiveNote, defaulting to "".
                name = midiConnector.ble()!!.devices()[connections.first()] ?: ""
            }
        }
        onLog("resetConnectState(${type.ordinal}, ${name})")
        INativeMidi.instance()
            .nativeMidiConnectorSetConnected(pointer, type.ordinal, name)
        INativeMidi.instance()
            .nativeMidiConnectorSetCanSendNote(pointer, canSendNote)
    }

    /**
     * Logs, then passes the on flag straight to the connector.
     */
    override fun resetLights(on: Boolean) {
        onLog("resetLights:${on}")
        midiConnector.resetLights(on)
    }
}
