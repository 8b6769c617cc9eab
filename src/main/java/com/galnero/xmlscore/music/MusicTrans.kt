/*
 * Transposes a score in place to a new key signature and octave shift, working from private copies
 * of the staff-notation and numbered-notation scores made at construction. transposeKey first sets
 * origScore and calls restoreScore, so each call starts from the original pitches, keys, x
 * positions and dependent y positions rather than from an earlier transposition. It then walks
 * every line, staff and measure, using changeFifths to get each key change's new key and
 * staff-line shift, and changeAlter to adjust alterations for the new key. It returns the total
 * number of semitones moved.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.AccType
import com.galnero.xmlscore.model.MusScoreData
import app.logging.Logger
import kotlin.math.abs

/**
 * 升降调+移调
 * @param wxpScore 五线谱信息
 * @param jpScore 简谱信息
 */
class MusicTrans(wxpScore: MusScoreData, jpScore: MusScoreData) {

    // 原始数据
    private var origWxpScore = wxpScore.copyScore()
    private var origJpScore = jpScore.copyScore()
    /**
     * Points at one of the two private copies; transposeKey reassigns it before restoreScore reads
     * it, so restoreScore must not be called before it is set for the right notation.
     */
    var origScore = origWxpScore

    /**
     * Looks the alteration up in alterAccs; 0 and any value outside ±1..3 give Natural.
     */
    private fun alterAcc(alter: Int): AccType {
        return alterAccs[alter] ?: AccType.Natural
    }

    /**
     * oldFifths here is a key difference. A step is raised when it is among the first oldFifths
     * entries of the sharp order, and lowered when its place counted from the end (6 - sharpIndex)
     * is below -oldFifths. For example step 4 with oldFifths 1 gives sharpIndex 0, 1 > 0, so acc +
     * 1; step 7 with oldFifths -1 gives sharpIndex 6, -1 < 0, so acc - 1. Beyond ±7 a second pass
     * adds another ±1. Steps outside 1..7 return acc unchanged.
     */
    private fun changeAlter(oldFifths: Int, step: Int, acc: Int): Int {
        val sharpIndex = changes.indexOf(step)
        if (sharpIndex < 0) {
            return acc
        }
        var newAlt = acc
        if (oldFifths > 0) {
            if (oldFifths > sharpIndex) {
                newAlt += 1
            }
            if (oldFifths > 7) {
                if (oldFifths - 7 > sharpIndex) {
                    newAlt += 1
                }
            }
        } else {
            if (oldFifths < -(6 - sharpIndex)) {
                newAlt -= 1
            }
            if (oldFifths < -7) {
                if (oldFifths + 7 < -(6 - sharpIndex)) {
                    newAlt -= 1
                }
            }
        }
        return newAlt
    }

    /**
     * Null newFifths or newOctave keep the score's current values, which are stored on the score
     * even when nothing moves. jp picks which original copy is restored.
     */
    fun transposeKey(
        score: MusScoreData,
        newFifths: Int?,
        newOctave: Int?,
        jp: Boolean
    ): Int {
        origScore = if (jp) origJpScore else origWxpScore
        var newFifth = newFifths ?: score.fifths
        val newOctave = newOctave ?: score.octave
        // The source key always comes from the staff-notation copy, also when jp is true.
        val origFifths = origWxpScore.fifths
        Logger.getInstance().i("xmlscore", "newFifth = $newFifth origFifths=$origFifths")
        // Both tables are indexed by fifths + 7, so keys must lie in -7..7. The difference is
        // folded into -6..6 to take the nearer direction; a difference of 7 becomes -5.
        var newSteps = (halfToneForFifths[newFifth + 7] - halfToneForFifths[origFifths + 7])
        if (newSteps > 6) {
            newSteps -= 12
        } else if (newSteps < -6) {
            newSteps += 12
        }
        // 均为原始总半音步
        val steps = newSteps + newOctave * 12
        // 先还原为原始谱
        restoreScore(score, jp)
        score.fifths = newFifth
        score.octave = newOctave
        // With no movement the score is left exactly as restored.
        if (steps == 0) {
            return 0
        }
        // Every key change in the score is moved by this same distance around the circle of
        // fifths.
        val cFifths = newFifth - origFifths
        // 计算须移动五度圈第变化值
        val parts = score.parts
        // Declared outside all loops, so measures before a staff's first key change reuse the line
        // offset from the previously handled staff.
        var moveLine = 0
        // 上处理多行谱
        score.lines.forEach { line ->
            // Every staff of a line starts from the key in effect at the line start.
            val lineFifth = newFifth
            line.lineStaves.forEach { staff ->
                newFifth = lineFifth
                val part = parts[staff.parti]
                if (part.measures.isEmpty()) {
                    return@forEach
                }
                var oldFifth = staff.fifths
                staff.fifths = newFifth
                // Key-signature width changes by 10 units per accidental; ratio makes the shift
                // shrink toward the measure's right end.
                var moveX = (abs(newFifth) - abs(oldFifth)) * 10
                var ratio = -moveX / part.measures[line.m1].w
                var hasLyrics = false
                var hasTop = false
                for (m in line.m1 until line.m2) {
                    if (m >= part.measures.size) {
                        break
                    }
                    val measure = part.measures[m]

                    // 有和弦时需调整顶部元素位置
                    if (!measure.harmonys.isNullOrEmpty()) {
                        hasTop = true
                    }
                    // 反复记号、方向记号同样需调整位置
                    if (measure.ends != null || measure.pdirs != null) {
                        hasTop = true
                    }

                    // Measure 0 is always treated as a key change so the first measure gets a
                    // result even without its own key element.
                    if (measure.fifths != null || m == 0) {
                        oldFifth =
                            if (measure.fifths != null) measure.fifths!!.fifths else oldFifth
                        val changeFifthsResult =
                            changeFifths(oldFifth, cFifths, newSteps, newOctave)
                        // 处理新调变化的 cancel 属性
                        // 原先有调，而现在为 0
                        if (newFifth != 0 && changeFifthsResult.newFifth == 0) {
                            measure.fifths?.cancel = -newFifth
                        }
                        // 新调为升号调
                        if (newFifth >= 0) {
                            // Fewer sharps than before need cancels: 4 sharps to 2 gives cancel
                            // -2, while 2 sharps to 3 flats cancels all old sharps, giving -2.
                            if (changeFifthsResult.newFifth < newFifth) {
                                // 升号减少，需取消多余升号
                                if (changeFifthsResult.newFifth >= 0) {
                                    measure.fifths?.cancel = changeFifthsResult.newFifth - newFifth
                                } else {
                                    // 新调负数与原调突变，必须加取消升号
                                    measure.fifths?.cancel = -newFifth
                                }
                            } else {
                                measure.fifths?.cancel = 0
                            }
                        } else {
                            // 新调为降号调
                            if (changeFifthsResult.newFifth > newFifth) {
                                if (changeFifthsResult.newFifth >= newFifth) {
                                    // For example going from -4 to -1 gives cancel 3.
                                    measure.fifths?.cancel = changeFifthsResult.newFifth - newFifth
                                } else {
                                    measure.fifths?.cancel = -newFifth
                                }
                            } else {
                                measure.fifths?.cancel = 0
                            }
                        }
                        // From here on, later measures, alterations and setAcc use this measure's
                        // key.
                        newFifth = changeFifthsResult.newFifth
                        moveLine = changeFifthsResult.lineOffset
                        moveX = (abs(newFifth) - abs(oldFifth)) * 10
                        ratio = -moveX / measure.w
                        measure.fifths?.fifths = newFifth
                        // Only a key change in the line's first measure changes the key shown for
                        // the staff at line start.
                        if (m == line.m1) {
                            staff.fifths = newFifth
                        }
                    }
                    if (measure.notes.isNotEmpty()) {
                        measure.notes.forEach note@{ note ->
                            // 简谱不需要偏移
                            if (!jp) {
                                // Only the line's first measure and key-change measures move
                                // horizontally, because only there the key-signature width
                                // changes.
                                if (m == line.m1 || measure.fifths != null) {
                                    // With moveX 20 and width 200, ratio is -0.1: a note at x 100
                                    // moves to 110, one at 0 moves 20 and one at 200 stays put.
                                    note.x += (note.x * ratio + moveX)
                                }
                            }
                            note.elems?.let { elems ->
                                if (note.lyrics != null) {
                                    hasLyrics = true
                                }
                                // 按移动线数调整音高
                                elems.forEach { elem ->
                                    elem.line += moveLine
                                    // line and step both move by the same number of diatonic
                                    // positions.
                                    elem.step += moveLine
                                    // Steps are normalised into 1..7 with carries into octave.
                                    // Step 9 gives octave + 1 and step 2; step 14 gives octave +
                                    // 1, step 0, then 7.
                                    if (elem.step > 7) {
                                        elem.octave += (elem.step - 1) / 7
                                        elem.step = elem.step % 7
                                    } else if (elem.step <= 0) {
                                        // Step -3 gives octave - 1 and step 4; step -7 gives
                                        // octave - 2 and step 7.
                                        elem.octave -= 1
                                        if (elem.step <= -7) {
                                            elem.octave += elem.step / 7
                                        }
                                        val t = elem.step % 7
                                        elem.step = t + 7
                                    }
                                    if (elem.step == 0) {
                                        elem.step = 7
                                    }
                                    // Applies the key difference to the new step, for example C to
                                    // G (difference 1) raises step 4 by one.
                                    elem.alter =
                                        changeAlter(newFifth - oldFifth, elem.step, elem.alter ?: 0)
                                }
                            }
                        }
                        if (!jp) {
                            // 简谱不处理符杠与符干
                            measure.autoBeamStem()
                        }
                        // Accidentals are recomputed only after all pitches of the measure are
                        // final.
                        measure.setAcc(newFifth)
                    }
                    measure.harmonys?.let { harmonys ->
                        harmonys.forEach { harmony ->
                            var stepIndex = stepOffset.indexOf(harmony.root.step)
                            // Adding 70 keeps the remainder non-negative for shifts down to -70;
                            // stepIndex + 1 turns the index into the 1-based step used by
                            // changeAlter.
                            stepIndex = (stepIndex + moveLine + 7 * 10) % 7
                            harmony.root.step = stepOffset[stepIndex]
                            harmony.root.alter = changeAlter(
                                newFifth - oldFifth,
                                stepIndex + 1,
                                harmony.root.alter ?: 0
                            )
                            harmony.bass?.let { bass ->
                                var stepIndex = stepOffset.indexOf(bass.step)
                                stepIndex = (stepIndex + moveLine + 7 * 10) % 7
                                bass.step = stepOffset[stepIndex]
                                bass.alter = changeAlter(newFifth - oldFifth, stepIndex + 1, bass.alter)
                            }
                        }
                    }
                }
                // 简谱暂不处理 lyric 位置高低
                if (!jp) {
                    if (hasLyrics) {
                        // Lyric and top-item positions are recomputed once per staff and only when
                        // a measure flagged them.
                        part.setLineLyricPos(line)
                    }
                    if (hasTop) {
                        part.setTopItemPos(line)
                    }
                }
            }
        }

        // Total semitone shift, including octaves.
        return steps
    }

    // 调号变化后的新调号与谱线偏移
    data class ChangeFifthsResult(val newFifth: Int, val lineOffset: Int)

    /**
     * Adds the change and wraps by 12 when leaving -7..7, so 5 + 4 becomes -3. The line offset
     * from the table is forced to follow the sign of newSteps by ±7, then 7 lines are added per
     * octave.
     */
    private fun changeFifths(
        oldFifth: Int, changeFifth: Int, newSteps: Int, changeOctave: Int
    ): ChangeFifthsResult {
        var newFifth = oldFifth + changeFifth
        if (newFifth > 7) {
            newFifth -= 12
        } else if (newFifth < -7) {
            newFifth += 12
        }
        var lineOffset = linePosForFifths[newFifth + 7] - linePosForFifths[oldFifth + 7]
        if (newSteps < 0 && lineOffset > 0) {
            lineOffset -= 7
        } else if (newSteps > 0 && lineOffset < 0) {
            lineOffset += 7
        }
        lineOffset += changeOctave * 7
        return ChangeFifthsResult(newFifth, lineOffset)
    }


    /**
     * Copies fifths, pitches, note x positions and the y positions that depend on them from origScore onto score,
     * matched by index.
     */
    private fun restoreScore(score: MusScoreData, jp: Boolean) {
        score.fifths = origScore.fifths
        // The first line takes the score key; each later staff takes the last key change found in
        // the previous line's measure range of origScore, or else the previous line's staff key,
        // which is already restored because lines are handled in order.
        score.lines.forEachIndexed { lindex, line ->
            line.lineStaves.forEachIndexed { staffIndex, staff ->
                if (lindex == 0) {
                    score.lines[lindex].lineStaves[staffIndex].fifths = score.fifths
                } else {
                    val preLine = score.lines[lindex - 1]
                    if (staffIndex < preLine.lineStaves.size) {
                        var fifths = preLine.lineStaves[staffIndex].fifths
                        val part = origScore.parts[staff.parti]
                        // 找最后出现调变化作准
                        for (m2 in (minOf(preLine.m2, part.measures.size) - 1) downTo preLine.m1) {
                            val measure = part.measures[m2]
                            if (measure.fifths != null) {
                                fifths = measure.fifths!!.fifths
                                break
                            }
                        }
                        line.lineStaves[staffIndex].fifths = fifths
                    }
                }
            }
        }
        // 还原移调半音数
        for (pindex in 0 until score.parts.size) {
            val part = score.parts[pindex]
            val originPart = origScore.parts[pindex]
            val transpose = part.transpose
            val originTranspose = originPart.transpose
            // The chromatic value is restored only when both parts carry a transpose.
            if (transpose != null && originTranspose != null) {
                transpose.chromatic = originTranspose.chromatic
            }
            for (mindex in 0 until part.measures.size) {
                val measure = part.measures[mindex]
                // Measures, elems, beams and harmonies are matched by index, so origScore must
                // have at least as many of each as score.
                val oriMeasure = origScore.parts[pindex].measures[mindex]
                val fifths = measure.fifths
                val oldFifths = oriMeasure.fifths
                if (fifths != null && oldFifths != null) {
                    fifths.fifths = oldFifths.fifths
                    fifths.cancel = oldFifths.cancel
                }
                for (nindex in 0 until measure.notes.size) {
                    val note = measure.notes[nindex]
                    // Extra notes with no original are logged and left unchanged.
                    if (nindex >= oriMeasure.notes.size) {
                        Logger.getInstance().e(
                            "xmlscore",
                            "restoreScore m:$mindex, n:$nindex, measure.notes.size=${measure.notes.size} bpMeasure.notes.size=${oriMeasure.notes.size}"
                        )
                        continue
                    }
                    val oriNote = oriMeasure.notes[nindex]
                    note.x = oriNote.x
                    val elems = note.elems
                    val origElems = oriNote.elems
                    if (elems != null && origElems != null) {
                        for (i in 0 until elems.size) {
                            val elem = elems[i]
                            val origElem = origElems[i]
                            elem.line = origElem.line
                            elem.step = origElem.step
                            elem.octave = origElem.octave
                            elem.alter = origElem.alter
                            if (origElem.acc != null) {
                                // The accidental is replaced only when the original has one;
                                // otherwise the current acc stays.
                                elem.acc = origElem.acc!!.copy()
                            }
                            val pairs = elem.pairs
                            val pairs2 = origElem.pairs
                            // 处理连接符坐标
                            if (pairs != null && pairs2 != null) {
                                for (index in 0 until pairs.size) {
                                    val np = pairs[index]
                                    val op = pairs2[index]
                                    np.y1 = op.y1
                                    np.y2 = op.y2
                                }
                            }
                        }
                        // 处理符杆
                        val stem = note.stem
                        val origStem = oriNote.stem
                        if (stem != null && origStem != null) {
                            stem.stemType = origStem.stemType
                            stem.y = origStem.y
                        }
                        // 处理连音线
                        val beams = note.beams
                        val origBeams = oriNote.beams
                        if (beams != null && origBeams != null) {
                            for (i in 0 until beams.size) {
                                val beam = beams[i]
                                val origBeam = origBeams[i]
                                beam.y1 = origBeam.y1
                                beam.y2 = origBeam.y2
                            }
                        }
                    }
                    val arts = note.arts
                    val oriArts = oriNote.arts
                    // 处理演奏符号
                    if (arts != null && oriArts != null) {
                        for (i in 0 until arts.size) {
                            // Unlike elems and beams, articulations stop at the original's count.
                            if (i >= oriArts.size) {
                                break
                            }
                            val art = arts[i]
                            val oriArt = oriArts[i]
                            art.y = oriArt.y
                        }
                    }
                }
                // 处理谱上和弦变化
                val harmonys = measure.harmonys
                val oriHarmonys = oriMeasure.harmonys
                if (harmonys != null && oriHarmonys != null) {
                    for (hindex in 0 until harmonys.size) {
                        val harmony = harmonys[hindex]
                        val oriHarmony = oriHarmonys[hindex]
                        val root = harmony.root
                        val oriRoot = oriHarmony.root
                        root.step = oriRoot.step
                        root.alter = oriRoot.alter
                        val bass = harmony.bass
                        val oriBass = oriHarmony.bass
                        if (bass != null && oriBass != null) {
                            bass.step = oriBass.step
                            bass.alter = oriBass.alter
                        }
                    }
                }
            }
        }
    }

    // 升降音序号
    companion object {
        /**
         * Only alterations ±1..±3 have an entry.
         */
        private val alterAccs = mapOf(
            -1 to AccType.Flat, -2 to AccType.DoubleFlat, -3 to AccType.TripleFlat,
            1 to AccType.Sharp, 2 to AccType.DoubleSharp, 3 to AccType.TripleSharp
        )

        // 升降音序号，升符
        private val changes = listOf(4, 1, 5, 2, 6, 3, 7)

        /**
         * Letter names by index 0..6; index + 1 is the step number stored in pitch elements.
         */
        private val stepOffset = listOf("C", "D", "E", "F", "G", "A", "B")
    }
}
