/*
 * Each packet goes through three steps. parse drops the header and tells timestamps from statuses
 * by their order. status opens or closes SysEx and sets the running status. data collects data
 * bytes until the status's message length is reached. dispatch then builds one MidiEvent task per
 * message and runs it at once on the calling thread, and controlChange turns data entry after an
 * RPN or NRPN selection into parameter messages. The running status, partial data, open SysEx and
 * parameter selection are fields, so they carry over from one packet to the next.
 */
package app.midi.dispatch

import java.io.ByteArrayOutputStream
import midilink.MidiSender
import renrevel.library.midiconnector.MidiNoteReceiver

/**
 * Parses the BLE-MIDI packets of one device (sender) into events and runs them. A packet starts with
 * a header byte; a timestamp byte comes before each status, which may be left out (running status);
 * SysEx may span packets and ends with a timestamp byte and F7.
 */
class MidiConnector(val sender: MidiSender) {
    var receiver: MidiNoteReceiver? = null
    /** While a note event runs: 1 for a note on, 0 for a note off (or a note on with velocity 0). */
    var mode = 0
    private var runningStatus = 0
    /**
     * For one-byte messages data[1] keeps its last value, and the tasks built for those messages
     * take only data1.
     */
    private val data = IntArray(2)
    private var dataCount = 0
    private var sysex: ByteArrayOutputStream? = null
    /** The RPN or NRPN number that CC 101/100 or 99/98 selected; 0x3FFF is none. */
    private var parameter = 0x3FFF
    private var nrpn = false

    fun parse(packet: ByteArray) {
        // A packet whose first byte lacks bit 7, or that has nothing after its header, is dropped
        // whole.
        if (packet.size < 2 || packet[0].toInt() and 0x80 == 0) return
        // This flag is reset for each packet, so the first byte with bit 7 set after the header is
        // always read as a timestamp. For example, 80 80 90 3C 40 is read as header, timestamp,
        // status 90, then two data bytes.
        var afterTimestamp = false
        for (i in 1 until packet.size) {
            val b = packet[i].toInt() and 0xFF
            if (b < 0x80) {
                afterTimestamp = false
                val buffer = sysex
                // While a SysEx is open, data bytes go to its buffer. This includes a continuation
                // packet that starts with data and has no timestamp.
                if (buffer != null) buffer.write(b) else data(b)
            } else if (!afterTimestamp) {
                afterTimestamp = true
            } else {
                afterTimestamp = false
                status(b)
            }
        }
    }

    private fun status(b: Int) {
        when {
            // Realtime bytes (F8 and up) are dispatched at once and leave an open SysEx and the
            // running status as they were.
            b >= 0xF8 -> dispatch(b, 0, 0)
            b == 0xF7 -> sysex?.let {
                it.write(b)
                sysex = null
                // The task receives the whole message from F0 through F7. An F7 with no open SysEx
                // does nothing.
                MidiSystemExclusiveTask(this, it.toByteArray(), 0xF0).run()
            }
            // An F0 while a SysEx is already open starts a fresh buffer, and the earlier bytes are
            // lost.
            b == 0xF0 -> sysex = ByteArrayOutputStream().apply { write(b) }
            b == 0xF6 -> {
                sysex = null
                runningStatus = 0
                dispatch(b, 0, 0)
            }
            else -> {
                // Any channel status, or F1 to F5, drops an unfinished SysEx and then waits for
                // its own data bytes.
                sysex = null
                runningStatus = b
                dataCount = 0
            }
        }
    }

    private fun data(b: Int) {
        // Data bytes are ignored while there is no running status: at the start, after F6, or
        // after a finished system common message.
        if (runningStatus == 0) return
        data[dataCount++] = b
        val length = when (runningStatus and 0xF0) {
            0xC0, 0xD0 -> 1
            0xF0 -> if (runningStatus == 0xF2) 2 else 1
            else -> 2
        }
        // With running status 90 and bytes 3C, 40, the first byte stops here with dataCount 1. The
        // second byte dispatches (90, 3C, 40), and the next pair of bytes reuses status 90.
        if (dataCount < length) return
        dataCount = 0
        dispatch(runningStatus, data[0], data[1])
        // System common messages end the running status.
        if (runningStatus >= 0xF0) runningStatus = 0
    }

    private fun dispatch(status: Int, data1: Int, data2: Int) {
        val event: MidiEvent = when (status and 0xF0) {
            0x80, 0x90 -> {
                // A note on with velocity 0, such as 90 3C 00, sets mode to 0, the same as a note
                // off.
                mode = if (status and 0xF0 == 0x90 && data2 > 0) 1 else 0
                MidiNoteTask(this, status, data1, data2, 0)
            }
            0xA0 -> MidiPolyphonicAftertouchTask(this, status, data1, data2, 0)
            0xB0 -> controlChange(status, data1, data2)
            0xC0 -> MidiProgramChangeTask(this, status, data1, 0)
            0xD0 -> MidiChannelAftertouchTask(this, status, data1, 0)
            0xE0 -> MidiPitchWheelTask(this, status, data1, data2, 0)
            else -> when (status) {
                0xF1 -> MidiTimeCodeQuarterFrameTask(this, status, data1)
                0xF2 -> MidiSongPositionPointerTask(this, status, data1, data2)
                0xF3 -> MidiSongSelectTask(this, status, data1)
                0xF6 -> MidiTuneRequestTask(this, status)
                0xF8 -> MidiTimingClockTask(this, status)
                0xFA -> MidiStartTask(this, status)
                0xFB -> MidiContinueTask(this, status)
                0xFC -> MidiStopTask(this, status)
                0xFE -> MidiActiveSensingTask(this, status)
                0xFF -> MidiResetTask(this, status)
                else -> return
            }
        }
        event.run()
    }

    private fun controlChange(status: Int, controller: Int, value: Int): MidiEvent {
        when (controller) {
            // CC 101 and then CC 100, both with value 0, select parameter 0: 0 shl 7 or 0x7F gives
            // 0x7F, then 0x7F and 0x3F80 or 0 gives 0. Sending values 127 and 127 rebuilds 0x3FFF
            // and clears the selection. The nrpn flag follows whichever controller came last.
            99, 101 -> { nrpn = controller == 99; parameter = value shl 7 or (parameter and 0x7F) }
            98, 100 -> { nrpn = controller == 98; parameter = parameter and 0x3F80 or value }
            // Data entry for the selected parameter
            6 -> if (parameter != 0x3FFF) {
                // The data-entry value goes into the high seven bits, so CC 6 with value 2 gives
                // 256. The selection stays in place for later data entry.
                return if (nrpn) NrpnMessageTask(this, status, parameter, value shl 7, 0)
                else RpnMessageTask(this, status, parameter, value shl 7, 0)
            }
        }
        // The selection controllers, other controllers, and data entry with no selection all come
        // out as plain control changes.
        return MidiControlChangeTask(this, status, controller, value, 0)
    }
}
