/*
 * Holds a decoded music score and, when constructed, prepares it for layout: lyric, harmony and
 * ending offsets are rescaled, note ids and staff track ids are assigned, running time and key
 * signatures are copied onto measures, and ending data from the first part is spread to the
 * others. The init passes rely on the body properties declared above them already existing, and a
 * data-class copy runs them all again on the new object. copyScore builds a copy with fresh
 * measure and note objects. In simple mode it also drops some directions and slurs and splits long
 * rests into quarter-note rests. load is the JSON entry point.
 */
package com.galnero.xmlscore.model

import app.logging.Logger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class MusScoreData(
    val ver: Int = 0,
    val version: String? = null,
    var fifths: Int = 0,
    val groups: List<MusGroup>? = null,
    var measInfo: List<List<Double>> = listOf(),
    var lines: List<MusLine> = listOf(),
    val page: MusRect = MusRect(),
    val title: MusTitle = MusTitle(),
    val parts: List<MusPart> = listOf(),
    val defaults: MusScoreDefaults? = null,
    var unitSize: Double? = null,
    val pages: List<MusScorePage>? = null,
    val autofinger: Boolean? = null,
) {
    var origPageWidth = page.w
    var octave = 0
    /**
     * Maps track id to staff name; setStaffTrackId fills it.
     */
    val tracks = mutableMapOf<Int, String>()
    var onlyLeftHand = false
    /**
     * For each measure index of the first part, the distinct ticks at which any part starts a
     * column, computed before init runs.
     */
    val origColTicks: List<List<Int>> = (0..<(parts.firstOrNull()?.measures?.size ?: 0)).map { getColTicks(it) }
    var colTicks: List<List<Int>> = origColTicks
    /**
     * Distinct time signatures in first-part order; getJianpuTimes fills it, so it must be
     * declared above init.
     */
    val jpTimes: MutableList<MusTime> = mutableListOf()


    /**
     * changeUnitSize runs first so the later passes see rescaled offsets, and checkEnds runs last
     * so every part shares the first part's ending data.
     */
    init {
        changeUnitSize()
        calLyricSentence()
        setNoteIds()
        setStaffTrackId()
        setMeasureInfo()
        getJianpuTimes()
        for (line in lines) {
            line.setMargin(this.parts, 10.0, true)
        }
        checkEnds()
    }

    /**
     * Ticks are gathered in a set, so a tick shared by several parts appears once, in order of
     * first appearance. Example: part notes at tick 0 (rest), 480 (note) and 960 (rest) give [0,
     * 480].
     */
    private fun getColTicks(i: Int): List<Int> {
        val ticks = mutableSetOf<Int>()

        for (part in parts) {
            val measure = part.measures.getOrNull(i) ?: continue
            measure.notes.forEach { note ->
                // rests after the measure start do not open a column
                if (note.tick <= 0 || note.rest == null) {
                    ticks.add(note.tick)
                }
            }
        }
        return ticks.toList()
    }


    /**
     * Marks measure i as ending a lyric sentence if measure i-1 has a lyric containing a
     * full-width comma or full-width period, or if exactly one of the two measures has lyrics.
     * Measure 0 is never set. Example: i-1 has unpunctuated lyrics and i has none, so the result
     * is true.
     */
    private fun calLyricSentence() {
        val part = parts.firstOrNull() ?: return
        val measures = part.measures
        for (i in 1..<measures.size) {
            var hasLyric = false
            var sentence = false
            var lyric: NoteLyric? = null
            // hasLyric is set inside the search, so when no punctuated lyric is found it reflects
            // the whole previous measure.
            val note = measures[i - 1].notes.find {
                // Reset for each note, so only the current note's lyrics can end the search.
                lyric = null
                if (it.lyrics != null) {
                    for (l in it.lyrics!!) {
                        hasLyric = true
                        if (l.text.contains("，") || l.text.contains("。")) {
                            lyric = l
                            break
                        }
                    }
                }
                lyric != null
            }
            if (note != null) sentence = true
            val note2 = measures[i].notes.find { it.lyrics != null }
            val noLyric = note2 == null
            if (hasLyric != !noLyric) sentence = true
            measures[i].lyricSentenceEnd = sentence
        }
    }

    private fun changeUnitSize() {
        // Setting unitSize makes this a one-time step, so a copy built from an already scaled
        // score is not divided by 10 again.
        if (unitSize != null) return
        unitSize = 1.0
        for (part in parts) {
            for (measure in part.measures) {
                measure.harmonys?.forEach {
                    it.y /= 10
                }
                measure.notes.forEach { note ->
                    note.lyrics?.forEach {
                        it.param.y /= 10
                    }
                }
                measure.ends?.let { it.y /= 10 }
            }
        }
    }

    /**
     * Shares the first part's ends and stopEnds objects with the measure at the same index in
     * every part; each part needs at least as many measures as the first.
     */
    private fun checkEnds() {
        val part = parts.firstOrNull() ?: return
        part.measures.forEachIndexed { index, measure ->
            if (measure.ends != null) {
                for (p in parts) {
                    p.measures[index].ends = measure.ends
                }
            }
            if (measure.stopEnds != null) {
                for (p in parts) {
                    p.measures[index].stopEnds = measure.stopEnds
                }
            }
        }
    }

    private fun getJianpuTimes() {
        val part = parts.firstOrNull() ?: return
        part.measures.forEach {
            val time = it.time ?: return@forEach
            // Deduplicates on beatu and beats, so 3/4, 4/4, 3/4 yields [3/4, 4/4].
            if (jpTimes.find { t -> t.beatu == time.beatu && t.beats == time.beats } == null) {
                jpTimes.add(time)
            }
        }
    }

    /**
     * True when any note in any part has a v value or more than one elem. Only copyScore's simple
     * mode uses it, to drop slur pairs.
     */
    private fun isHideSlur(): Boolean {
        parts.forEach { part ->
            part.measures.forEach { measure ->
                measure.notes.forEach {
                    if (it.v != null) return true
                    if (it.elems != null && it.elems!!.size > 1) return true
                }
            }
        }
        return false
    }

    private fun setMeasureInfo() {
        if (parts.isEmpty()) return
        // Running time and key signatures default to 4/4 with zero fifths and carry forward until
        // a measure of the last part changes them. This local fifths shadows the property.
        var beatu = 4
        var beats = 4
        var fifths = 0
        parts.last().measures.forEachIndexed { measIdx, _ ->
            parts.last().measures[measIdx].time?.let {
                beatu = it.beatu
                beats = it.beats
            }
            parts.last().measures[measIdx].fifths?.let {
                fifths = it.fifths
            }
            var left = parts.last().measures[measIdx].w
            var right = 0.0
            for (part in parts) {
                if (measIdx < part.measures.size) {
                    val measure = part.measures[measIdx]
                    measure.curBeatu = beatu
                    measure.curBeats = beats
                    measure.normalBeats = beats
                    measure.ticks?.let {
                        // When a measure has its own tick count, the current beat count is taken
                        // from it instead of the signature.
                        measure.curBeats = it / measure.beatTicks
                    }
                    measure.curFifths = fifths
                    measure.notes.forEach {
                        if (it.x < left) {
                            left = it.x
                        }
                        if (it.x > right) {
                            right = it.x
                        }
                    }
                } else {
                    // That part is then skipped below, because getOrNull returns null for the
                    // missing measure.
                    Logger.getInstance().e("xmlScore", "Measures size overflow $measIdx / ${part.measures.size}")
                }
            }
            // Pads the note span across all parts and snaps to the edges within 21. Example: w 300
            // with notes from x 40 to 250 gives left 27 and right 275. A measure with no notes
            // keeps left w-13 and right 25.
            left -= 13
            right += 25
            if (left < 21.0) left = 0.0
            if (right > parts.last().measures[measIdx].w - 21) right =
                parts.last().measures[measIdx].w

            for (part in parts) {
                part.measures.getOrNull(measIdx)?.apply {
                    noteLeft = left
                    noteRight = right
                }
            }
        }
    }

    fun copyScore(simple: Boolean = false): MusScoreData {
        val lines = ArrayList<MusLine>()
        for (line in this.lines) {
            val ls = ArrayList<MusLineStaff>()
            for (ln in line.lineStaves) {
                // Distances and time are copied so that edits to the copy's line staves leave this
                // score untouched.
                ln.copy(
                    distances = ln.distances.toMutableList(), time = ln.time?.copy()
                ).let { ls.add(it) }
            }
            line.copy(
                lineStaves = ls
            ).let { lines.add(it) }
        }
        val hideSlur = simple && isHideSlur()
        val parts = ArrayList<MusPart>()
        for (part in this.parts) {
            val measures = ArrayList<MusMeasure>()
            // The empty measures list is attached first and filled by the loop below.
            part.copy(
                measures = measures, transpose = part.transpose?.copy()
            ).let { parts.add(it) }
            var beatu = 4
            var beats = 4

            for ((i, measure) in part.measures.withIndex()) {
                measure.time?.let {
                    beats = it.beats
                    beatu = it.beatu
                }
                val notes = ArrayList<MeasureNote>()
                measure.copy(
                    dirs = measure.dirs?.mapNotNull {
                        // In simple mode, directions whose text is in num12345 are removed.
                        if (simple && num12345.contains(it.text)) {
                            null
                        } else {
                            it.copy(
                                param = it.param.copy()
                            )
                        }
                    } as? ArrayList<MeasureDir>,
                    fifths = measure.fifths?.copy(),
                    time = measure.time?.copy(),
                    pdirs = measure.pdirs?.map { it.copy() } as? ArrayList<MeasurePDir>,
                    ends = measure.ends?.copy(),
                    keyw = if (simple) null else measure.keyw,
                    harmonys = measure.harmonys?.map { h ->
                        h.copy(
                            root = h.root.copy(), bass = h.bass?.copy()
                        )
                    } as? ArrayList<MeasureHarmony>,
                    notes = notes
                ).let {
                    it.hasShiftBeam = measure.hasShiftBeam
                    if (simple) {
                        it.showNum = null
                    }
                    measures.add(it)
                }
                // Counts the extra notes that rest splitting has added earlier in this measure.
                // Pair targets n2 inside the same measure (m2 == i) are shifted by this count.
                var tieNum = 0
                for (note in measure.notes) {
                    val elems = note.elems?.map {
                        it.copy(
                            pairs = it.pairs?.mapNotNull { pair ->
                                if (hideSlur && pair.pairType == PairType.slur) {
                                    null
                                } else {
                                    pair.copy(
                                        n2 = if (pair.n2 != null && pair.m2 == i) pair.n2!! + tieNum else pair.n2
                                    )
                                }
                            } as? ArrayList,
                            acc = it.acc?.copy()
                        )
                    } as? ArrayList
                    val lyrics = note.lyrics?.map { it.copy(
                        param = it.param.copy()
                    ) } as? ArrayList
                    // The comparator treats H as equal to everything. It ranks qianwanyin,
                    // houwanyin, staccato and staccatissimo first, and orders the rest by
                    // truncated y difference.
                    val newArts = note.arts?.map { it.copy() }?.sortedWith { a, b ->
                        when (a.artType) {
                            ArtType.H -> 0
                            ArtType.qianwanyin, ArtType.houwanyin, ArtType.staccato, ArtType.staccatissimo -> -1
                            else -> if (b.artType == ArtType.qianwanyin || b.artType == ArtType.houwanyin) 0 else (a.y - b.y).toInt()
                        }
                    }
                    // in simple mode, whole and half rests are split into quarter-note rests
                    if (simple && measure.mrest == null && measure.w > 0.0 && note.rest != null && note.type <= 2 && beatu == 4) {
                        var x = note.x
                        // Example: a non-half rest in 3/4 at tick 0 becomes three rests at ticks
                        // 0, 480 and 960 and x, x+1 and x+2. Only the first keeps the
                        // articulations, and tieNum grows by 2.
                        val len = if (note.type == 2) 2 else beats
                        for (tie in 0..<len) {
                            val newNote = note.copy(
                                x = x,
                                tick = note.tick + tie * 480,
                                4,
                                ticks = 480,
                                rest = note.rest?.copy(1),
                                elems = elems,
                                lyrics = lyrics,
                                arts = if (tie == 0) newArts?.toList() else null
                            )
                            // Gives the split rests distinct, increasing x positions.
                            x += 1.0
                            if (note.staffJp != null) newNote.staff = note.staffJp
                            notes.add(newNote)
                        }
                        tieNum += len - 1
                    } else {
                        note.copy(
                            beams = note.beams?.map { it.copy() } as? ArrayList,
                            elems = elems,
                            stem = note.stem?.copy(),
                            lyrics = lyrics,
                            arts = newArts?.toList()
                        ).let {
                            if (simple && note.staffJp != null) it.staff = note.staffJp
                            notes.add(it)
                        }
                    }
                }
            }
        }
        // copy() runs the constructor, so init reruns on the new object. Body state such as
        // tracks, jpTimes, colTicks, onlyLeftHand and octave is rebuilt rather than carried over.
        return this.copy(
            lines = lines, page = this.page.copy(), parts = parts
        )
    }

    companion object {
        val num12345 = listOf("1", "2", "3", "4", "5")
        fun load(jsonStr: String): MusScoreData {
            // Unknown JSON keys are ignored. Decoding constructs the object, so the init passes
            // run on the loaded data.
            return Json { ignoreUnknownKeys = true }.decodeFromString<MusScoreData>(jsonStr)
        }
    }

    fun setNoteIds() {
        parts.forEachIndexed { pIdx, part ->
            part.measures.forEachIndexed { mIdx, measure ->
                var noteIdx = 0
                measure.notes.forEach {
                    // Ids are positional and rebuilt on every construction. Example: the third
                    // note of measure 5 in part 0 gets id_0_5_2.
                    it.id = "id_${pIdx}_${mIdx}_${noteIdx}"
                    noteIdx += 1
                }
            }
        }
    }

    fun setStaffTrackId() {
        // With a single staff on the first line, onlyLeftHand ends true only if every non-rest
        // note of that staff's part has hand 2. Each return@forEach leaves just the current
        // lambda.
        lines.firstOrNull()?.let { line ->
            if (line.lineStaves.size == 1) {
                onlyLeftHand = true
                parts[line.lineStaves.last().parti].measures.forEach { measure ->
                    measure.notes.forEach {
                        if (it.rest != null) return@forEach
                        if (it.hand != null && it.hand == 2) return@forEach
                        onlyLeftHand = false
                        return@forEach
                    }
                    if (!onlyLeftHand) {
                        return@forEach
                    }
                }
            }
        }
        // Track ids restart at 0 on each line and advance by the staff's staves count. Example:
        // staves 2 then 1 give track ids 0 and 2.
        lines.forEach { line ->
            var trackId = 0
            for (staff in line.lineStaves) {
                staff.trackId = trackId
                // Names are written only for track ids not yet present, so the first line that
                // uses a track id sets its name.
                if (!tracks.containsKey(trackId)) {
                    for (i in 0..<staff.staves) {
                        tracks[trackId + i] = staff.name ?: ""
                    }
                }
                trackId += staff.staves

                if (staff.isHidden) {
                    val part = parts[staff.parti]
                    // A hidden staff hides its part's measures from m1 up to m2, with m2 excluded.
                    for (m in line.m1..<line.m2) {
                        part.measures[m].hide = true
                    }
                }
            }
        }
    }

}
