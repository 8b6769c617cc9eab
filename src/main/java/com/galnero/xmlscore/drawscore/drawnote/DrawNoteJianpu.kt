/*
 * Draws one note of a measure in numbered (jianpu) notation, with y growing downward so that "up"
 * means a smaller y. drawNoteJianpu is the entry point: it places a note group at the note's x and
 * adds a grace slash. It then draws either a rest through drawJianpuRest or the digit stack
 * through drawNoteElems, adds underlines from the supplied JianpuBeam list, then articulations and
 * lyrics. drawNoteElems converts each step and octave through jianpuOfStep, draws octave dots,
 * accidentals from getAcc and slur or tuplet pairs, and returns the y just above the stack.
 * getArts starts from that y and stacks marks upward, drawing fingerings last.
 */
package com.galnero.xmlscore.drawscore.drawnote

import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemCircle
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.drawscore.drawmeasure.JianpuBeam
import com.galnero.xmlscore.model.AccType
import com.galnero.xmlscore.model.ArtType
import com.galnero.xmlscore.model.MeasureNote
import com.galnero.xmlscore.model.MusMeasure
import com.galnero.xmlscore.model.NoteArt
import com.galnero.xmlscore.model.NoteElem
import com.galnero.xmlscore.model.NotePair
import com.galnero.xmlscore.model.PairType
import com.galnero.xmlscore.music.MeasureInfo
import com.galnero.xmlscore.music.MusGlyphs
import com.galnero.xmlscore.music.getBelongNote
import com.galnero.xmlscore.music.trackId
import com.galnero.xmlscore.util.colorValue
import com.galnero.xmlscore.view.IScoreView
import kotlin.math.abs
import kotlin.math.floor

private const val TAG = "xmlScore.drawNoteJianpu"
/**
 * Returns the accidental glyph to show, or null for none. In JianPuFixDo mode it comes straight
 * from alter (±1, ±2), so an alter of 0 or null shows nothing. Otherwise the written accidental is
 * re-expressed relative to the key signature. This matters only when the step is one the key
 * already alters.
 */
private fun DrawScoreLine.getAcc(
    keyFifths: Int,
    elem: NoteElem,
    step: Int,
): AccType? {
    if (this.prop.scoreMode == IScoreView.ScoreMode.JianPuFixDo) {
        return when (elem.alter) {
            1 -> AccType.Sharp
            -1 -> AccType.Flat
            2 -> AccType.DoubleSharp
            -2 -> AccType.DoubleFlat
            else -> null
        }
    }
    val acc = elem.acc?.accType ?: return null
    if (keyFifths != 0) {
        // Step numbers ordered so that the first abs(keyFifths) entries are the steps a positive
        // key alters; for negative keys the list is read from the end (fifths[6 - i]).
        val fifths = listOf(4, 1, 5, 2, 6, 3, 7)
        // Only the first matching step returns, through a non-local return from the inline repeat.
        // For example, with keyFifths = 2 the steps 4 and 1 are checked, so a written Natural on
        // step 1 comes back as Flat. Steps that don't match fall through to return the written
        // accidental unchanged.
        repeat(abs(keyFifths)) { i ->
            if (keyFifths > 0 && step == fifths[i]) {
                return when (acc) {
                    AccType.Sharp -> AccType.Natural
                    AccType.Flat -> AccType.DoubleFlat
                    AccType.Natural -> AccType.Flat
                    AccType.DoubleSharp -> return AccType.Sharp
                    else -> acc
                }
            } else if (keyFifths < 0 && step == fifths[6 - i]) {
                return when (acc) {
                    AccType.Sharp -> AccType.DoubleSharp
                    AccType.Flat -> AccType.Natural
                    AccType.Natural -> return AccType.Sharp
                    AccType.DoubleFlat -> return AccType.Flat
                    else -> acc
                }
            }
        }
    }
    return acc
}

/**
 * Draws `type` short diagonal strokes, each rising 0.6 lineH to the right. Each stroke is shifted
 * left and up by staffSpace/8 from the previous one. For example, with staffSpace 20 and type 3
 * the strokes start at x, x-2.5 and x-5. All strokes are tagged "grace".
 */
fun DrawScoreBase.drawJianpuTremolo(
    group: DrawGroup,
    type: Int,
    x: Double,
    y: Double,
    staffSpace: Double,
) {
    val offset = staffSpace * 2.5 / 20
    repeat(type) {
        val x1 = x - it * offset
        val y2 = y - it * offset
        DrawItemLine(
            x1,
            y2,
            x1 + this.prop.lineH * 0.6,
            y2 - this.prop.lineH * 0.6,
            this.prop.lineH * 0.1,
        ).addToGroup(group, listOf("grace"))
    }
}

/**
 * Stacks one note's articulations upward from noteY, which is the top of the digit stack, while
 * lineY is the digit baseline. After each stacked mark, artY drops by that mark's artStep.
 * Fingerings are held back and drawn after all other marks, at the final artY.
 */
private fun DrawScoreLine.getArts(
    group: DrawGroup,
    note: MeasureNote,
    startX: Double,
    endX: Double,
    lineY: Double,
    noteY: Double,
    staffSpace: Double,
) {
    val arts = note.arts ?: return
    val fingerArts = mutableListOf<NoteArt>()
    var artY = noteY
    for (art in arts) {
        // In the sing modes every mark except V is dropped.
        if (this.prop.jianpuSingMode != IScoreView.JianpuSingMode.Normal && art.artType != ArtType.V) {
            continue
        }
        // Fingerings never go through the normal glyph path; they are collected only when
        // auto-fingering display is on, and are otherwise skipped.
        if (art.artType == ArtType.fingering && art.value != null) {
            if (this.prop.scoreSettings.isShowAutoFinger) {
                fingerArts += art
            }
            continue
        }
        // An explicit colour from artColor wins; otherwise red is used for types in redArts, and
        // null keeps the group's colour.
        val color: Int? = artColor[art.artType] ?: if (redArts.contains(art.artType)) 0xFFFF0000.toInt() else null
        var ratio = 0.7
        // vertical space the articulation takes above the note
        var artStep = if (highArts.contains(art.artType)) {
            staffSpace * 0.7
        } else if (midArts.contains(art.artType)) {
            staffSpace * 0.5
        } else {
            0.35 * staffSpace
        }
        var x = 0.0
        // An x outside (-10, 20] is taken as an explicit offset, and artStep 0 stops this mark
        // from pushing later marks upward.
        if (art.x <= -10.0 || art.x > 20.0) {
            x = art.x
            artStep = 0.0
        }
        val artSize: Double
        var y: Double
        when (art.artType) {
            ArtType.dieyin, ArtType.H -> {
                artStep = staffSpace * 0.7
                artSize = staffSpace
                y = artY
            }

            ArtType.h, ArtType.sanduwanyin -> {
                y = lineY - this.prop.lineH * 1.5
                artSize = staffSpace
                // For non-grace notes this moves left by half the gap between the note and the
                // previous note's x (startX) plus 0.2 lineH, so the mark sits between the two
                // notes.
                x += if (note.grace != null) 0.0 else (startX + this.prop.lineH * 0.2 - note.x) / 2
            }

            ArtType.V, ArtType.breath_mark -> {
                y = lineY - this.prop.lineH * 1.5
                if (this.prop.jianpuSingMode != IScoreView.JianpuSingMode.Normal) {
                    x = art.x - this.prop.lineH
                    artSize = staffSpace * 1.5
                } else {
                    x = art.x
                    artSize = staffSpace
                }
            }

            ArtType.T, ArtType.K, ArtType.dayin -> {
                x += if (note.grace != null) 0.0 else this.prop.lineH * 0.3
                artStep = staffSpace * 0.7
                artSize = staffSpace
                y = artY
            }

            ArtType.huashe -> {
                x += if (note.grace != null) 0.0 else this.prop.lineH * 0.2
                artStep = staffSpace * 0.6
                artSize = staffSpace
                y = artY
            }

            ArtType.staccatissimo, ArtType.spiccato -> {
                artSize = 2.0 * staffSpace
                x = artSize * 0.07
                artStep = artSize * 0.3
                y = artY
            }

            ArtType.staccato -> {
                x = staffSpace * 0.175
                artSize = staffSpace
                y = artY
            }

            ArtType.tenuto -> {
                x = staffSpace * 0.1
                artSize = staffSpace
                y = artY
            }

            ArtType.turn, ArtType.inverted_turn, ArtType.delayed_inverted_turn -> {
                x -= staffSpace * 0.15
                artSize = staffSpace
                y = artY
            }

            ArtType.falloff, ArtType.doit, ArtType.plop, ArtType.scoop -> {
                x = this.prop.lineH * 1.5
                y = lineY - this.prop.lineH * 0.5
                // For note types below 4 the falloff is placed against the right bound: endX is
                // the next note's x or the measure end, converted to a note-relative x and then
                // pulled back by 2.5 lineH.
                if (art.artType == ArtType.falloff && note.type < 4) {
                    x = endX - note.x - this.prop.lineH * 2.5
                }
                artSize = staffSpace
                artStep = 0.0
            }

            ArtType.inverted_mordent, ArtType.mordent -> {
                x -= this.prop.lineH * 0.1
                y = artY - this.prop.lineH * 0.3
                artSize = staffSpace * 0.7
            }

            ArtType.qianwanyin, ArtType.houwanyin -> {
                artStep = this.prop.lineH * 0.5
                artSize = staffSpace
                y = artY
            }

            ArtType.slideup, ArtType.slidedown -> {
                // An art.x greater than 4 keeps the mark to the right of the digit at 0.7
                // staffSpace; any other value puts it to the left.
                if (!(art.x > 4.0)) {
                    ratio = -0.2
                }
                x = staffSpace * ratio
                y = lineY - this.prop.lineH * 1.9
                artSize = 1.2 * staffSpace
                artStep = 0.0
            }

            ArtType.chaZhiJiQiao, ArtType.houBoYin -> {
                artSize = staffSpace * 0.8
                y = artY
            }

            ArtType.qiangChan, ArtType.ruoChan -> {
                if (!(art.x > 4.0)) {
                    ratio = -0.7
                }
                x = staffSpace * ratio
                artSize = staffSpace * 1.5
                if (note.dots > 0) {
                    x += 0.2 * artSize
                }
                y = lineY
            }

            ArtType.chanyin, ArtType.xuZhiChanYin -> {
                // The wave has a fixed 1.5 lineH length for types 4 and above; for lower types it
                // stretches to 1.5 lineH before the right bound. It is drawn in red and does not
                // advance artY.
                val waveEndX = if (note.type >= 4) {
                    x + this.prop.lineH * 1.5
                } else {
                    endX - note.x - this.prop.lineH * 1.5
                }
                if (art.artType == ArtType.chanyin) {
                    drawWaveLine(group, x, waveEndX, artY, artY, 0.0, 0xFFFF0000.toInt())
                } else {
                    drawXuZhiChanyin(group, x, waveEndX, artY, staffSpace * 0.7, 0xFFFF0000.toInt())
                }
                continue
            }

            else -> {
                artSize = staffSpace
                y = artY
            }
        }
        // jpArtY caps how far down the mark may sit. A y below lineY + jpArtY is pulled up to that
        // limit, and that limit also becomes the new stacking base; grace notes add half the mark
        // size.
        if (art.jpArtY != null && y > lineY + art.jpArtY!!) {
            artY = lineY + art.jpArtY!!
            y = if (note.grace != null) artSize * 0.5 + artY else artY
        }
        // Drawing is tried in a fixed order: Zheng types, then drawSax, then drawTech, and the
        // local fallbacks only when both of those return false. Marks handled by sax or tech
        // drawing fall through to the artY advance at the end of the loop.
        if (art.artType.name.contains("Zheng")) {
            drawZheng(group, art.artType, 0.0, lineY, y, artSize)
        } else {
            if (!drawSax(group, art.artType, 0.0, y, noteY, arts, color, artSize) &&
                !drawTech(group, art.artType, x, y, if (art.artType == ArtType.dieyin) artSize * 0.5 else artSize * 0.65, null, art)
            ) {
                // For type 4 and shorter values, a tall right parenthesis is anchored 0.8 mark
                // widths before the right bound instead of at art.x.
                val bracketX = if (note.type <= 4 && art.artType == ArtType.parenRightTall) {
                    endX - note.x - 0.8 * artSize
                } else {
                    art.x
                }
                // Brackets, unstress, arpeggiate and unknown types use continue, so they take no
                // vertical space in the stack; textArt falls through and does advance.
                if (drawBracket(group, art.artType, bracketX, lineY - artSize, artSize)) {
                    continue
                }
                if (art.artType == ArtType.unstress) {
                    DrawItemText(
                        MusGlyphs.ART_unstress.code,
                        x + 0.4 * artSize,
                        y - 0.3 * artSize,
                        artSize * 0.5,
                    ).apply {
                        rotate = 180.0
                        addToGroup(group)
                    }
                    continue
                }
                if (art.artType == ArtType.textArt && art.text != null) {
                    DrawItemText(art.text!!, this.prop.lineH * 0.1, y, artSize * 0.5)
                        .addToGroup(group)
                } else {
                    var glyphs: MusGlyphs? = MusGlyphs.artCode(art.artType)
                    when (art.artType) {
                        // The extra 0.3 artStep is taken from artY after y was fixed, so only
                        // later marks are affected. With the high-art step of 0.7 staffSpace, a
                        // fermata uses 0.91 staffSpace of stack in total.
                        ArtType.fermata -> {
                            glyphs = MusGlyphs.ART_FERMATAUp
                            x = -this.prop.lineH * 0.4
                            artY -= 0.3 * artStep
                        }

                        ArtType.accent_staccato -> glyphs = MusGlyphs.ART_accent
                        ArtType.up_bow -> {
                            x = 0.15 * artSize
                            artStep = artSize * 0.6
                            glyphs = if (art.up) {
                                MusGlyphs.ART_BOWUP
                            } else {
                                MusGlyphs.ART_BOWUP_BELOW
                            }
                        }

                        ArtType.down_bow -> {
                            x = 0.10 * artSize
                            artStep = artSize * 0.6
                            glyphs = if (art.up) {
                                MusGlyphs.ART_BOWDOWN
                            } else {
                                MusGlyphs.ART_BOWDOWN_BELOW
                            }
                        }

                        else -> {}
                    }
                    if (glyphs != null) {
                        DrawItemText(glyphs.code, x, y, artSize * 0.65, color)
                            .apply {
                                if (art.artType == ArtType.H || art.artType == ArtType.sanduwanyin) {
                                    this.bold = true
                                }
                            }.addToGroup(group)
                        // A drawn glyph consumes its artStep, which was possibly overridden above
                        // for bow marks, and skips the shared advance below.
                        artY -= artStep
                        continue
                    }
                    if (art.artType == ArtType.arpeggiate) {
                        // A vertical wave runs from one lineH above the digit stack's top down
                        // past the baseline. An art.x of 0 puts it further left. When staff2 is
                        // set, the wave is extended by the first staff offset plus four lineH to
                        // reach the second staff.
                        val topOrRight = art.x == 0.0
                        val lineH = this.prop.lineH
                        val start = if (topOrRight) -lineH else lineH * -0.7
                        var end = lineY - noteY + this.prop.lineH
                        if (art.staff2 != null) {
                            end += staffOffset[0] + 4 * this.prop.lineH
                        }
                        drawWaveLine(group, start, start, this.prop.lineH, end, noteY)
                        continue
                    }
                    Logger.getInstance().e(TAG, "Todo to draw art:${art.artType}")
                    continue
                }
            }
            // Advance for marks drawn by drawSax or drawTech and for textArt.
            artY -= artStep
        }
    }
    // fingerArts is non-empty here, which drawFingers relies on when it reads fingerArt[0].
    if (fingerArts.isNotEmpty()) {
        drawFingers(group, note, fingerArts, artY, lineY, staffSpace)
    }
}

/**
 * Dispatches each pair by type; wavy lines and glissandi are accepted silently, and other
 * unhandled types are only logged.
 */
private fun DrawScoreLine.getPairs(
    group: DrawGroup,
    pairs: List<NotePair>,
    note: MeasureNote,
    lineY: Double,
    noteY: Double,
) {
    for (pair in pairs) {
        if (pair.pairType == PairType.slur || pair.pairType == PairType.tied) {
            drawSlur(group, pair, false, noteY)
        } else if (pair.pairType == PairType.tuplet) {
            drawTuplet(group, pair, noteY, true)
        } else if (pair.pairType == PairType.tremolo) {
            // The tremolo x and y are adjusted by note type and dots. A dotted note of type below
            // 4 moves right to clear the extra width, a dotted note of type 4 or more moves down,
            // and an undotted note of type below 4 moves down. Type 1 gets an extra lineH to the
            // right.
            var x = this.prop.lineH * 2.3
            var y = lineY - this.prop.lineH * 0.3
            if (note.type == 1) {
                x += this.prop.lineH
            }
            if (note.dots > 0) {
                if (note.type < 4) {
                    x += this.prop.lineH * 1.2
                } else {
                    y += this.prop.lineH * 0.8
                }
            } else if (note.type < 4) {
                y += this.prop.lineH * 0.8
            }
            drawJianpuTremolo(group, pair.num ?: 0, x, y, 2 * this.prop.lineH)
        } else if (pair.pairType == PairType.slide) {
            drawSlide(group, pair, lineY)
        } else if (pair.pairType != PairType.wavyLine && pair.pairType != PairType.glissando) {
            Logger.getInstance().e(TAG, "Todo to draw jianpu pair:${pair.pairType}")
        }
    }
}

/**
 * Labels for finger values 1 to 5, indexed by value - 1.
 */
private val fingers = listOf("\u4E00", "\u4E8C", "\u4E09", "\u56DB", "\u4E94")
/**
 * Chords stack fingerings vertically, one per 0.7 staffSpace downward. Single notes lay several
 * fingerings side by side, shifted left by a quarter text size per finger so that the row stays
 * roughly centred.
 */
private fun DrawScoreLine.drawFingers(
    group: DrawGroup,
    note: MeasureNote,
    fingerArt: MutableList<NoteArt>,
    noteY: Double,
    lineY: Double,
    staffSpace: Double,
) {
    val elems = note.elems ?: return
    val textSize = staffSpace * 0.4
    var x = 0.1 * staffSpace
    var y = noteY
    val elemCount = elems.size
    if (elemCount > 1) {
        x += staffSpace * 0.5
        if (note.dots > 0) {
            x += staffSpace * 0.3
        }
        // The top start is raised by 0.7 staffSpace per row. For example, with 3 elems, 2
        // fingerings and the first marked up, y is lineY + 0.3s - 3 × 0.7s = lineY - 1.8s, which
        // leaves room as if every elem had a finger.
        y = lineY + staffSpace * 0.3 - (if (fingerArt.size < elemCount && fingerArt[0].up) {
            elemCount
        } else {
            fingerArt.size
        }) * staffSpace * 0.7
    } else {
        if (fingerArt.size > 1) {
            x -= fingerArt.size * textSize / 4
        }
    }
    for (a in fingerArt) {
        // Values outside 1..5, or null, are skipped and do not move the position.
        if ((a.value ?: 0) < 6 && (a.value ?: 0) > 0) {
            val t = fingers[(a.value ?: 0) - 1]
            DrawItemText(t, x, y, textSize).addToGroup(group)
            if (elemCount > 1) {
                y += staffSpace * 0.7
            } else {
                if (fingerArt.size > 1) {
                    x += textSize
                }
            }
        }
    }

}

/**
 * Draws the solfege name of digit `step` in red; step must be 1..7 for the list index. Step 5 is
 * moved further left than the others.
 */
private fun DrawScoreLine.drawJianpuName(
    group: DrawGroup,
    noteY: Double,
    step: Int,
    staffSpace: Double,
) {
    val name = jianpuNames[step - 1]
    val x = if (step == 5) -this.prop.lineH * 0.5 else -this.prop.lineH * 0.2
    val staffSpace = staffSpace * 0.7
    DrawItemText(name, x, noteY, staffSpace).apply {
        this.color = 0xFFFF0000.toInt()
    }.addToGroup(group)
}

/**
 * Draws a rest as one or more zeros (or "x" when the rest head is "x") and returns the rest's x.
 * The caller uses this return value as the note group's base x.
 */
private fun DrawScoreLine.drawJianpuRest(
    group: DrawGroup,
    note: MeasureNote,
    noteY: Double,
    measInfo: MeasureInfo,
    staffSpace: Double,
    restRx: Double,
): Double {
    val w = measInfo.w
    val restX = note.colx ?: note.x
    var nums = note.rest!!.nums
    var restLen = w / 4
    // For types 1 and 2, zeros are spread evenly between the rest x and restRx, the next note or
    // the measure end. For example, a dotted type-2 rest with nums 0 becomes 3 zeros. With restX
    // 10 and restRx 70, restLen is 20, giving zeros at 0, 20 and 40. Other types use a quarter of
    // the measure width per zero.
    if (note.type == 1 || note.type == 2) {
        if (nums == 0 && note.type == 2) {
            nums = if (note.dots > 0) 3 else 2
        }
        restLen = (restRx - restX) / (if (nums == 0) 4 else nums)
    }
    val texthead = note.rest!!.head
    repeat(nums) { k ->
        val x = 1.0 * k * restLen
        // Each zero sits at k × restLen from the group origin.
        DrawItemText(if (texthead == "x") texthead else "0", x, noteY, staffSpace).apply {
            this.fontName = "方正黑体"
            this.glyph = false
            this.bold = true
        }.addToGroup(group)
    }
    // augmentation dots
    if (note.dots > 0 && note.type > 2) {
        var x = 0.7 * staffSpace
        val y = noteY - 0.3 * staffSpace
        repeat(note.dots) {
            DrawItemText(MusGlyphs.ART_staccato.code, x, y, staffSpace).addToGroup(group)
            x += this.prop.lineH
        }
    }
    // Rest pairs use noteY as the baseline and one staffSpace above it as the top.
    if (note.rest!!.pairs != null) {
        getPairs(group, note.rest!!.pairs!!, note, noteY, noteY - staffSpace)
    }
    return restX
}

private val jianpuNames = listOf("do", "re", "mi", "fa", "sol", "la", "si")
/**
 * Draws each chord member from the bottom up, each in its own "elem" subgroup, and moves lineY
 * upward by the member's height plus any space its octave dots take. It returns the top of the
 * stack plus 0.1 scaledSpace, which becomes the base for articulations.
 */
private fun DrawScoreLine.drawNoteElems(
    group: DrawGroup,
    note: MeasureNote,
    noteY: Double,
    staffSpace: Double,
    keyFifths: Int,
): Double {
    val elems = note.elems ?: return noteY
    val elemCount = elems.size
    // chords are drawn smaller
    val scaleFont = if (elemCount > 1) 0.8 else 1.0
    val scaledSpace = staffSpace * scaleFont
    var lineY = noteY
    elems.forEachIndexed { k, elem ->
        val groupE = DrawGroup(0.0, 0.0, "elem")
        val itemId = mutableListOf(elem.id ?: "none")
        // The "tieEndId" tag lets the end of a tie be found among the elem's ids.
        if (elem.tied == "end") {
            itemId += "tieEndId"
        }
        // Altered notes take the black-key colour when it is set; on a single note the whole note
        // group also takes it.
        if (elem.alter != null && elem.alter!! != 0 && this.prop.scoreSettings.blackKeyColor != null) {
            groupE.color = this.prop.scoreSettings.blackKeyColor
            if (elemCount == 1) {
                group.color = groupE.color
            }
        }
        groupE.addToGroup(group, itemId)
        var jianpuInfo = jianpuOfStep(elem.step, elem.octave, keyFifths)
        val jianpuStep = jianpuInfo.first
        val groupFontRatio = 0.2
        // The digit 1 is drawn slightly right, so its dot column uses a larger offset to line up
        // with it.
        val noteOffset = if (jianpuStep == 1) staffSpace * 0.275 else staffSpace * groupFontRatio
        val beamLineOffset = note.tails
        // octave dots below the digit
        if (jianpuInfo.second < 4 && elem.head != "x" && elem.head != "circle-x") {
            val dotX = noteOffset
            var dotY = lineY + scaledSpace * groupFontRatio
            // Octave 4 needs no dots. Upper chord members lift the digit by 0.25 staffSpace per
            // low dot to fit the dots under it. The bottom member of types above 4 instead drops
            // the dots below the underlines, 2 × line width per tail.
            if (k > 0) {
                lineY -= 1 * (4 - jianpuInfo.second) * staffSpace * 0.25
                dotY -= (4 - jianpuInfo.second) * staffSpace * 0.25
            } else if (note.type > 4) {
                dotY += (2 * getBelowLineWidth(note.grace != null)) * beamLineOffset
            }
            repeat(4 - jianpuInfo.second) {
                DrawItemText(
                    MusGlyphs.ART_staccato.code,
                    dotX,
                    dotY,
                    staffSpace * 0.9,
                ).addToGroup(groupE)
                dotY += staffSpace * 0.25
            }
        }
        if (elem.head != "x" && elem.head != "circle-x") {
            var x = 0.0
            if (jianpuStep == 1) x = 0.10 * this.prop.lineH
            DrawItemText(
                jianpuStep.toString(),
                x,
                lineY,
                staffSpace,
            ).apply {
                this.fontName = "方正黑体"
                this.glyph = false
                if (scaleFont != 1.0) {
                    this.scaleY = scaleFont.toFloat()
                }
                this.bold = true
            }.addToGroup(groupE)
            if (elem.enclosure == "circle") {
                val circle = if (elemCount > 1) {
                    DrawItemCircle(7.0, lineY - 0.37 * scaledSpace, 10.0)
                } else {
                    DrawItemCircle(7.0, lineY - 0.35 * scaledSpace, 12.0)
                }
                circle.addToGroup(groupE)
            }
        } else {
            DrawItemText(
                MusGlyphs.Note_x.code,
                0.0,
                lineY - scaledSpace * groupFontRatio,
                staffSpace,
            ).apply {
                this.bold = true
            }.addToGroup(groupE)
        }
        // This also passes when alter is null, and getAcc then decides whether anything is drawn.
        if (elem.acc != null || elem.alter != 0) {
            val a = getAcc(
                keyFifths,
                elem,
                elem.step,
            )
            if (a != null) {
                // Accidentals whose name contains "Caution" get an extra 0.3 staffSpace to the
                // left.
                val xa = -staffSpace * 0.2 - if (a.name.contains("Caution")) staffSpace * 0.3 else 0.0
                val accCode = MusGlyphs.accCode(a)
                if (accCode != null) {
                    DrawItemText(
                        accCode,
                        xa,
                        lineY - staffSpace * 0.6,
                        (staffSpace * 0.5),
                    ).addToGroup(groupE)
                }
            }
        }
        // augmentation dots
        if (note.dots > 0 && note.type > 2) {
            var dotX = 0.0
            jianpuStep?.let {
                dotX = staffSpace * if (it == 1) 0.55 else 0.65
            }
            val dotY = lineY - 0.3 * scaledSpace
            repeat(note.dots) {
                DrawItemText(MusGlyphs.ART_staccato.code, dotX, dotY, staffSpace)
                    .addToGroup(groupE)
                dotX += this.prop.lineH
            }
        }
        // octave dots above the digit
        if (jianpuInfo.second > 4) {
            repeat(jianpuInfo.second - 4) {
                val dotX = noteOffset
                DrawItemText(MusGlyphs.ART_staccato.code, dotX, lineY - scaledSpace, staffSpace * 0.9)
                    .addToGroup(groupE)
                lineY -= staffSpace * 0.25
            }

        }
        // Moves to the next chord member's baseline above.
        lineY -= scaledSpace
        // Only a single, non-grace note in SingScore mode gets a solfege name above it, and the
        // returned top is raised by 2.4 lineH to clear the name.
        if (this.prop.jianpuSingMode == IScoreView.JianpuSingMode.SingScore && note.grace == null && k == 0 && elemCount == 1) {
            drawJianpuName(group, noteY - this.prop.lineH * 3.5, jianpuStep, staffSpace)
            lineY -= 2.4 * this.prop.lineH
        }
    }
    // Only the first elem's pairs are drawn; an extra half space is then reserved above them.
    if (elems[0].pairs != null) {
        getPairs(group, elems[0].pairs!!, note, noteY, lineY + 0.1 * scaledSpace)
        lineY -= scaledSpace * 0.5
    }
    return lineY + 0.1 * scaledSpace
}

/**
 * Grace notes use 0.1 lineH lines, but never thinner than 1 once lineH is 10 or less; normal notes
 * use 0.2 lineH.
 */
private fun DrawScoreLine.getBelowLineWidth(isGrace: Boolean = false): Double {
    return if (isGrace) {
        if (this.prop.lineH > 10) this.prop.lineH * 0.1 else 1.toDouble()
    } else {
        this.prop.lineH * 0.2
    }
}

/**
 * Levels 0 and above are underlines placed below the note, a gap of two line widths apart. For
 * example, with lineH 10 on a normal note, the lines fall at noteY+4, noteY+8 and so on. Negative
 * levels are drawn above noteY as 0.4 lineH thick bars.
 */
private fun DrawScoreLine.drawBelowLines(
    group: DrawGroup,
    noteX: Double,
    noteY: Double,
    belowLines: List<JianpuBeam>,
    itemId: List<String>,
    isGrace: Boolean,
    color: Int?,
) {
    val lineWidth = getBelowLineWidth(isGrace)
    var nStart = noteY + 2.0 * lineWidth
    val gap = 2.0 * lineWidth
    for (jpBeam in belowLines) {
        val eY = if (jpBeam.level < 0) {
            noteY + jpBeam.level * this.prop.lineH * 0.2
        } else {
            jpBeam.level * gap + nStart
        }
        val line = DrawItemLine(
            noteX + jpBeam.x1,
            eY,
            noteX + jpBeam.x2,
            eY,
            if (jpBeam.level < 0) this.prop.lineH * 0.4 else lineWidth,
        )
        line.color = color
        line.addToGroup(group, itemId)
    }
}

/**
 * Renders note noteIdx of the measure onto measGroup; jianpuBeams holds the underline segments
 * already worked out for this note.
 */
fun DrawScoreLine.drawNoteJianpu(
    measGroup: DrawGroup,
    measure: MusMeasure,
    measInfo: MeasureInfo,
    noteIdx: Int,
    trackIndex: Int,
    jianpuBeams: MutableList<JianpuBeam>,
    keyFifths: Int,
) {
    val note = measure.notes[noteIdx]
    // A negative offset for the note's staff means the note is not drawn; staffs past the end of
    // staffOffset are not checked here.
    if (note.staff <= staffOffset.size && staffOffset[note.staff - 1] < 0) {
        return
    }
    var in_note_x = note.colx ?: note.x
    var staffSpace = this.prop.lineH * 3.0
    val id = trackId(note.staff - 1 + trackIndex)
    val itemId = mutableListOf(id)
    if (note.rest != null) {
        itemId += "restNoteId"
    }
    val noteGroup = DrawGroup(in_note_x, 0.0, "note")
    noteGroup.addToGroup(measGroup, itemId)
    if (note.color != null) {
        noteGroup.color = note.color!!.colorValue()
    }
    val lineY = lineToY(note.noteJianpuLine, note.staff, this.prop.lineH)
    var noteY = lineY
    val elemId = note.elems?.firstOrNull()?.id ?: "none"
    val grace = note.grace
    // Grace notes shrink to 0.55 of the size, rise by 1.8 lineH and move left. When they have
    // underlines they also get a slash of two short lines, placed below the underlines at 0.3
    // lineH per beam.
    if (grace != null) {
        staffSpace *= 0.55
        noteY -= this.prop.lineH * 1.8
        in_note_x -= staffSpace * 0.2
        if (jianpuBeams.isNotEmpty()) {
            val graceIds = listOf(getBelongNote(elemId), id)
            val beam = jianpuBeams.first()
            val slashY = noteY + this.prop.lineH * 0.3 * jianpuBeams.size + this.prop.lineH * 0.4
            if (grace.after) {
                val x1 = in_note_x + this.prop.lineH * 0.6
                val x2 = in_note_x + this.prop.lineH * 0.4
                DrawItemLine(x1, slashY - this.prop.lineH * 0.4, x2, slashY, 1.0)
                    .addToGroup(measGroup, graceIds)
                DrawItemLine(x2, slashY, x2 - this.prop.lineH * 0.5, slashY, 1.0)
                    .addToGroup(measGroup, graceIds)
            } else {
                val x1 = in_note_x + beam.x2 - this.prop.lineH * 0.5
                val x2 = in_note_x + beam.x2 - this.prop.lineH * 0.3
                val line1 = DrawItemLine(x1, slashY - this.prop.lineH * 0.4, x2, slashY, 1.0)
                line1.addToGroup(measGroup, graceIds)
                // For a before-grace, the slash foot points left when slur is "R" and right
                // otherwise.
                val line2 = if (note.slur == "R") {
                    DrawItemLine(x2, slashY, x2 - this.prop.lineH * 0.5, slashY, 1.0)
                } else {
                    DrawItemLine(x2, slashY, x2 + this.prop.lineH * 0.5, slashY, 1.0)
                }
                line2.addToGroup(measGroup, graceIds)
            }
        }
    }
    // The right bound is the next note on the same staff, or else the measure width minus lineH
    // with a right barline and minus half lineH without one.
    var noteRx = if (noteIdx < measure.notes.size - 1 && measure.notes[noteIdx + 1].staff == note.staff) {
        measure.notes[noteIdx + 1].x
    } else {
        if (measure.rbar != null) {
            measure.w - this.prop.lineH
        } else {
            measure.w - this.prop.lineH / 2
        }
    }
    // The left bound is the previous note on the same staff, or 0.
    val noteLx = if (noteIdx > 0 && measure.notes[noteIdx - 1].staff == note.staff) {
        measure.notes[noteIdx - 1].x
    } else {
        0.0
    }
    var endX: Double
    //绘制 休止符
    if (!note.hide && note.rest != null) {
        // For rests and hidden notes, endX is the top y used as the articulation base rather than
        // an x.
        in_note_x = drawJianpuRest(noteGroup, note, noteY, measInfo, staffSpace, noteRx)
        noteGroup.baseX = in_note_x
        endX = noteY - staffSpace * 1.0
    } else if (!note.hide && note.elems != null) {
        if (note.elems!!.size > 1) {
            staffSpace *= 0.9
        }
        // Chords shrink by 0.9 here on top of the 0.8 scale applied inside drawNoteElems.
        endX = drawNoteElems(noteGroup, note, noteY, staffSpace, keyFifths)
    } else {
        endX = noteY
    }
    if (!note.hide && jianpuBeams.isNotEmpty()) {
        drawBelowLines(
            measGroup,
            in_note_x,
            noteY,
            jianpuBeams,
            listOf(getBelongNote(elemId), id),
            note.grace != null,
            note.color?.colorValue(),
        )
    }
    // noteY is passed as getArts' lineY and endX as its noteY. Grace notes use a fixed 2.8 lineH
    // for articulation size instead of their reduced staffSpace.
    getArts(
        noteGroup,
        note,
        noteLx,
        noteRx,
        noteY,
        endX,
        if (note.grace != null) this.prop.lineH * 2.8 else staffSpace,
    )
    note.lyrics?.let { lyrics ->
        drawLyrics(
            measGroup,
            lyrics,
            note.staff,
            id,
        )
    }
}

/**
 * Returns the jianpu digit (1..7) and octave. In JianPu mode the step is shifted by the key; other
 * modes keep the written step. For example, step 2 at octave 4 with fifthsKey 2 gives s = 2+6-1 =
 * 7, which is digit 1 at octave 4. fifthsKey must be in -7..7 to index jianpuSteps.
 */
private fun DrawScoreLine.jianpuOfStep(
    step: Int,
    octave: Int,
    fifthsKey: Int,
): Pair<Int, Int> {
    var s = step + 6
    if (this.prop.scoreMode == IScoreView.ScoreMode.JianPu) {
        s += jianpuSteps[(fifthsKey + 7)]
    }
    return Pair((s % 7) + 1, (octave + floor(s.toDouble() / 7) - 1).toInt())
}

/**
 * Step shift per key, indexed by fifths + 7; the pattern repeats every 7 entries, so keys 7 apart
 * give the same shift.
 */
private val jianpuSteps = listOf(0, -4, -1, -5, -2, 1, -3, 0, -4, -1, -5, -2, 1, -3, 0)
/**
 * Marks that step up 0.5 staffSpace per mark when stacked.
 */
private val midArts = listOf(
    ArtType.mordent,
    ArtType.inverted_mordent,
    ArtType.accent,
    ArtType.accent_staccato,
    ArtType.up_bow,
    ArtType.down_bow,
    ArtType.V,
    ArtType.huiHuayinUp,
    ArtType.huiHuayinDown,
    ArtType.dianzhiHuayin,
    ArtType.textArt,
    ArtType.trill_mark,
)
/**
 * Marks that step up 0.7 staffSpace per mark; all other marks use 0.35.
 */
private val highArts = listOf(
    ArtType.T,
    ArtType.dieyin,
    ArtType.H,
    ArtType.turn,//回音
    ArtType.inverted_turn,
    ArtType.fermata,
)
