/*
 * Loads a score's timing data from JSON: measures keyed by their start tick, plus an optional
 * event list that is expected in ascending tick order. playMidi turns a playback time in
 * milliseconds into a tick at a fixed tempo, then works out the current measure, note and progress
 * fractions. Between calls it keeps an event index and the last measure, note and measure start.
 * Because the scan resumes from that index, playback must begin at 0 ms and move forward.
 */
package com.galnero.xmlscore.midi

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

@Serializable
data class MusMidiData(
    val measures: MutableMap<Int, MidiMeasureInfo>,
    val events: MutableList<MidiEvent>? = null,
) {
    /**
     * Copies each map key into its measure's tick so key and tick agree, then orders the measures
     * by tick.
     */
    private fun calcMidiMeasures(): List<MidiMeasureInfo> {
        for ((tk, mi) in measures) {
            mi.tick = tk
        }
        val sorted = measures.values.sortedBy { it.tick }
        return sorted
    }

    /**
     * Computed once at construction, so later changes to measures are not reflected here.
     */
    val midiMeasures: List<MidiMeasureInfo> = calcMidiMeasures()

    // First tick of measure
    private val measureKeys = measures.keys.toList()

    private val bpm: Double = 80.0
    /**
     * 60000 / (80 * 480) = 1.5625 ms per tick, i.e. 480 ticks per beat at 80 bpm.
     */
    val msPerTick = 60 * 1000 / (bpm * 480)
    private val eventCnt: Int = events?.size ?: 0
    private var curEventIdx = 0
    private var curMm = 0
    private var curNn = 0
    private var curMeasureStartTick = 0
    /**
     * Measure numbers in key order, with -1 for a key no longer present.
     */
    fun mmList() = measureKeys.map { measures[it]?.measure ?: -1 }

    fun msOfMeasure(mm: Int, nn: Int): Int? {
        events?.let {
            // Gives null if no event matches both mm and nn.
            return events.firstOrNull { e -> e.measure == mm && e.note == nn }?.let { e -> (e.tick * msPerTick).toInt() }
        }
        return null
    }

    fun playMidi(ms: Int): PlayCursor? {
        if (events == null) {
            return null
        }
        // Search current note first
        val tick = (ms / msPerTick).toInt()
        // Past 480 ticks after the last event, playback is treated as finished.
        if (tick > events.last().tick + 480) {
            return null
        }
        // Only 0 ms resets the cursor; any other time continues from curEventIdx.
        if (ms == 0) {
            curEventIdx = 0
            curMm = 0
            curNn = 0
            curMeasureStartTick = 0
        }
        val curEvents = mutableListOf<MidiEvent>()
        // Consumes events up to the current tick, skipping incomplete ones, and leaves curEventIdx
        // on the first later event.
        for (i in curEventIdx..<eventCnt) {
            val e = events[i]
            if (e.tick > tick) {
                curEventIdx = i
                break
            }
            curEventIdx = i + 1
            if (e.measure == null || e.id == null || e.duration == null || e.note == null) {
                continue
            }
            curEvents.add(e)
        }
        if (curEvents.isEmpty()) {
            // With no new event, finds the measure whose span covers the tick; if none does, the
            // previous measure stays.
            for (mt in measureKeys) {
                val info = measures[mt] ?: continue
                if (tick < mt || tick >= mt + info.duration) {
                    continue
                }
                curMeasureStartTick = mt
                curMm = info.measure
                break
            }
        } else {
            val e = curEvents.first()
            curMm = e.measure!!
            curNn = e.note!!
            curMeasureStartTick = e.meas_start_tick!!
        }
        val curMeasure = measures[curMeasureStartTick]
        var percent = 0.0
        var mmPercent = 0.0
        if (curMeasure != null) {
            val tickInMeasure = tick - curMeasureStartTick
            // Example: note_ticks [0, 240] with duration 960 and tickInMeasure 600 picks note 1,
            // percent (600-240)/720 = 0.5.
            for (idx in curMeasure.note_ticks.indices) {
                val t = curMeasure.note_ticks[idx]
                val nextT =
                    if (idx < curMeasure.note_ticks.size - 1) curMeasure.note_ticks[idx + 1] else curMeasure.duration
                if (tickInMeasure >= t && tickInMeasure < nextT) {
                    curNn = idx
                    percent = (tickInMeasure - t).toDouble() / (nextT - t)
                    break
                }
            }
            mmPercent = tickInMeasure.toDouble() / curMeasure.duration
        }
        var duration = 0
        // Milliseconds until the next complete event for a different note or measure; 0 if there
        // is none.
        for (i in curEventIdx..<eventCnt) {
            val e = events[i]
            if (e.measure == null || e.id == null || e.duration == null || e.note == null) {
                continue
            }
            if (e.measure != curMm || e.note != curNn) {
                duration = ((e.tick - tick) * msPerTick).toInt()
                break
            }
        }
        // Falls back to 0 when the start tick is not a measure key.
        val mmListIdx = measureKeys.indexOf(curMeasureStartTick).let { if (it < 0) 0 else it }
        return PlayCursor(tick, curMm, mmListIdx, curNn, percent, mmPercent, duration, curEvents)
    }

    companion object {
        fun load(jsonStr: String): MusMidiData {
            // JSON keys with no matching property are ignored.
            val json = Json { ignoreUnknownKeys = true }
            return json.decodeFromString<MusMidiData>(
                json.serializersModule.serializer(),
                jsonStr
            )
        }
    }
}
