/*
 * Draws a note's articulations, technique marks and ornaments into the note's DrawGroup, with
 * every offset scaled by prop.lineH or noteRight. drawArts handles one note. It skips jianpu-only
 * arts, picks a color, and offers each art in turn to drawZheng, drawFalloff, drawSax and
 * drawBracket. If none of these takes the art, it places a MusGlyphs glyph with adjustments for
 * each type, then stacks any accidental marks. drawTech draws one art at an explicit point without
 * a note. drawArts, drawSax and drawTech share the color tables and the path lists declared above
 * them.
 */
package com.galnero.xmlscore.drawscore.drawnote

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemCircle
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemPaths
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.drawscore.PathItem
import com.galnero.xmlscore.model.ArtType
import com.galnero.xmlscore.model.LineType
import com.galnero.xmlscore.model.MeasureNote
import com.galnero.xmlscore.model.NoteArt
import com.galnero.xmlscore.music.MusGlyphs
import com.galnero.xmlscore.music.getNoteFingerId
import com.galnero.xmlscore.util.Color
import app.logging.Logger

private const val TAG = "xmlScore.drawArt"
/**
 * Arts in this list are added with the extra argument listOf("grace") in drawArts, and so are
 * their accidental marks.
 */
private val graceArts = listOf(
    ArtType.trill_mark,
    ArtType.turn,
    ArtType.inverted_turn,
    ArtType.delayed_inverted_turn,
    ArtType.delayed_turn,
    ArtType.mordent,
    ArtType.inverted_mordent,
    ArtType.wavy_line,
)

/**
 * For a chord spread over more than one staff, arts of these types are placed by drawArts against
 * the staff of the chord's last element.
 */
private val topStaffArts = listOf(
    ArtType.fermata,
    ArtType.turn,
    ArtType.inverted_turn,
    ArtType.delayed_inverted_turn,
    ArtType.delayed_turn
)

/**
 * Each list is a vector shape given as coordinates around the origin in unscaled units. drawTech
 * draws it with zoom noteRight / 25, so noteRight 25 draws it 1:1 and noteRight 50 doubles it. The
 * qianwanyin and houwanyin shapes are roughly mirrored in x.
 */
private val qianwanyinPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-7.0, 7.0)),
    PathItem(PathItem.Type.L, listOf(0.0, 0.0)),
    PathItem(PathItem.Type.L, listOf(8.0, 10.0)),
    PathItem(PathItem.Type.L, listOf(7.0, 6.0)),
    PathItem(PathItem.Type.M, listOf(8.0, 10.0)),
    PathItem(PathItem.Type.L, listOf(4.0 , 8.0))
)

private val houwanyinPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(5.0, 5.0)),
    PathItem(PathItem.Type.L, listOf(0.0, 0.0)),
    PathItem(PathItem.Type.L, listOf(-8.0, 10.0)),
    PathItem(PathItem.Type.L, listOf(-7.0, 6.0)),
    PathItem(PathItem.Type.M, listOf(-8.0, 10.0)),
    PathItem(PathItem.Type.L, listOf(-4.0, 8.0))
)

private val dianzhiHuayinPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-6.0, 3.0)),
    PathItem(PathItem.Type.C, listOf(0.0, -3.0, 6.0 , 3.0)),
    PathItem(PathItem.Type.L, listOf(5.0, 0.0)),
    PathItem(PathItem.Type.M, listOf(6.0, 3.0)),
    PathItem(PathItem.Type.L, listOf(3.0, 3.0)),
    PathItem(PathItem.Type.Circle, listOf(0.0, 0.0, 1.0))
)

/**
 * These are the first five items of dianzhiHuayinPathItems, without the trailing Circle item. The
 * Down variant flips the y values.
 */
private val huiHuayinUpPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-6.0, 3.0)),
    PathItem(PathItem.Type.C, listOf(0.0, -3.0, 6.0 , 3.0)),
    PathItem(PathItem.Type.L, listOf(5.0, 0.0)),
    PathItem(PathItem.Type.M, listOf(6.0, 3.0)),
    PathItem(PathItem.Type.L, listOf(3.0, 3.0))
)

private val huiHuayinDownPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-6.0, 0.0)),
    PathItem(PathItem.Type.C, listOf(0.0, 6.0, 6.0 , 0.0)),
    PathItem(PathItem.Type.L, listOf(5.0, 3.0)),
    PathItem(PathItem.Type.M, listOf(6.0, 0.0)),
    PathItem(PathItem.Type.L, listOf(3.0, 0.0))
)

private val luoboQidongPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-6.0, -3.0)),
    PathItem(PathItem.Type.L, listOf(4.0, -3.0)),
    PathItem(PathItem.Type.C, listOf(6.0, -5.0, 4.0, -7.0)),
    PathItem(PathItem.Type.M, listOf(-8.0, 0.0)),
    PathItem(PathItem.Type.L, listOf(8.0, 0.0)),
    PathItem(PathItem.Type.C, listOf(10.0, -2.0, 8.0, -4.0)),
    PathItem(PathItem.Type.M, listOf(-4.0, 3.0)),
    PathItem(PathItem.Type.L, listOf(6.0, 3.0)),
    PathItem(PathItem.Type.C, listOf(8.0, 5.0, 6.0, 7.0)),
)

/**
 * slideDown is close to a vertical mirror of slideUp, but the last point differs (2.0 instead of
 * 1.0).
 */
private val slideUpPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-6.0, 6.0)),
    PathItem(PathItem.Type.C, listOf(5.0, 4.0, 6.0, -6.0)),
    PathItem(PathItem.Type.L, listOf(7.0, 0.0)),
    PathItem(PathItem.Type.M, listOf(6.0, -6.0)),
    PathItem(PathItem.Type.L, listOf(2.5, -1.0)),
)

private val slideDownPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-6.0, -6.0)),
    PathItem(PathItem.Type.C, listOf(5.0, -4.0, 6.0, 6.0)),
    PathItem(PathItem.Type.L, listOf(7.0, 0.0)),
    PathItem(PathItem.Type.M, listOf(6.0, 6.0)),
    PathItem(PathItem.Type.L, listOf(2.5, 2.0)),
)

/**
 * drawSax and drawTech test keys of this map to decide that an art is drawn as a path. drawTech
 * offsets these paths by (0.5, -0.4) times noteRight.
 */
private val saxArtPaths = mapOf(
    ArtType.qianwanyin to qianwanyinPathItems,
    ArtType.houwanyin to houwanyinPathItems,
    ArtType.dianzhiHuayin to dianzhiHuayinPathItems,
    ArtType.huiHuayinUp to huiHuayinUpPathItems,
    ArtType.huiHuayinDown to huiHuayinDownPathItems,
    ArtType.luoboQidong to luoboQidongPathItems,
)

/**
 * drawTech draws these paths at the given point with no offset, after the saxArtPaths check.
 */
private val normalArtPaths = mapOf(
    ArtType.slideup to slideUpPathItems,
    ArtType.slidedown to slideDownPathItems,
)

/**
 * This map is the first color source in drawArts when no explicit color exists. drawTech checks it
 * after an explicit color. When an art appears here and in redArts, such as qianwanyin or
 * wavy_line, the color from this map wins.
 */
val artColor = mapOf(
    ArtType.T to Color.rgb(39, 97, 215),
    ArtType.K to Color.rgb(235, 25, 20),
    ArtType.H to Color.rgb(95, 206, 114),
    ArtType.qianwanyin to Color.rgb(235, 25, 20),
    ArtType.houwanyin to Color.rgb(235, 25, 20),
    ArtType.wavy_line to Color.rgb(148, 11, 189),

    ArtType.luoboStar1 to Color.rgb(92, 140, 240),
    ArtType.luoboStar2 to Color.rgb(92, 140, 240),
    ArtType.luoboStar12 to Color.rgb(92, 140, 240),
    ArtType.luoboStarSharp to Color.rgb(92, 140, 240),
    ArtType.luoboStarFlat to Color.rgb(92, 140, 240),
    ArtType.luoboStarSharpFlat to Color.rgb(92, 140, 240),
    ArtType.luoboQidong to Color.rgb(92, 140, 240),
    ArtType.slidedown to Color.rgb(92, 140, 240),
    ArtType.slideup to Color.rgb(92, 140, 240),
)

/**
 * Arts without an artColor entry fall back to opaque red when their type is in this list. Other
 * arts get a null color.
 */
val redArts = listOf(
    ArtType.h, ArtType.V,
    ArtType.dieyin,
    ArtType.dayin,
    ArtType.dayinding,
    ArtType.mordent,
    ArtType.inverted_mordent,
    ArtType.turn,
    ArtType.trill_mark,
    ArtType.wavy_line,
    ArtType.falloff,
    ArtType.doit,
    ArtType.huashe,
    ArtType.chanyin,
    ArtType.pingChan,
    ArtType.ruoChan,
    ArtType.qiangChan,
    ArtType.qianwanyin,
    ArtType.houwanyin,
    ArtType.sanduwanyin,
    ArtType.xuZhiChanYin,
)

/**
 * drawArts skips every art in this list before any drawing. drawTech does not check the list.
 */
val jianpuOnlyArts = listOf(
    ArtType.K,
    ArtType.T,
    ArtType.h,
    ArtType.H,
    ArtType.dieyin,
    ArtType.dayin,
    ArtType.dayinding,
    ArtType.falloff,
    ArtType.doit,
    ArtType.huashe,
    ArtType.chanyin,
    ArtType.pingChan,
    ArtType.ruoChan,
    ArtType.qiangChan,
    ArtType.qianwanyin,
    ArtType.houwanyin,
    ArtType.sanduwanyin)

/**
 * Draws a vertical arrow of the given height from three lines. The tip is at y - height when up,
 * and at y otherwise.
 */
private fun drawArrow(
    base: DrawScoreBase,
    group: DrawGroup,
    x: Double,
    y: Double,
    height: Double,
    up: Boolean
) {
    // For example, x = 10, y = 50, height = 10 and up give a shaft from 50 to 40. The two barbs
    // start at (8.5, 45) and (11.5, 45) and meet at (10, 40).
    if (up) {
        base.addToGroup(DrawItemLine(x, y, x, y - height), group)
        base.addToGroup(DrawItemLine(x - 1.5, y - height + 5, x, y - height), group)
        base.addToGroup(DrawItemLine(x + 1.5, y - height + 5, x, y - height), group)
    }else {
        // When not up, the shaft covers the same span and the barbs rise 5 units above the bottom
        // tip at y.
        base.addToGroup(DrawItemLine(x, y - height, x, y), group)
        base.addToGroup(DrawItemLine(x - 1.5, y - 5, x, y), group)
        base.addToGroup(DrawItemLine(x + 1.5, y - 5, x, y), group)
    }
}

/**
 * Draws all arts of one note. noteX and noteY are the note's origin, and noteRight acts as the
 * glyph size and unit for most offsets.
 */
internal fun DrawScoreBase.drawArts(
    noteGroup: DrawGroup,
    note: MeasureNote,
    noteX: Double,
    noteY: Double,
    noteRight: Double
) {
    // A null arts list draws nothing. Arts are handled in list order, each one independently.
    for (art in note.arts ?: return) {
        if(art.artType in jianpuOnlyArts) continue

        // -65536 is opaque red (0xFFFF0000)
        var color = artColor[art.artType] ?: if (art.artType in redArts) -65536 else null
        // Any art whose type name starts with "Zheng" goes to drawZheng with the unscaled art.y
        // added to noteY.
        if (art.artType.name.startsWith("Zheng")) {
            drawZheng(noteGroup, art.artType, noteX + art.x, noteY, noteY + art.y, noteRight)
            continue
        }
        // The helpers run in a fixed order, and the first that returns true ends this art. A
        // handled art skips the glyph placement and the marks below. Since falloff and doit are in
        // jianpuOnlyArts, only scoop and plop reach drawFalloff from here.
        if (drawFalloff(noteGroup, note, art.artType,art.lineType, noteX, noteY, color, noteRight)) {
            continue
        }
        // drawSax gets art.x without noteX, and gets both the offset y and noteY as its base.
        // Among its types, only those not in jianpuOnlyArts reach it: dianzhiHuayin, the huiHuayin
        // pair and luoboQidong.
        if (drawSax(noteGroup, art.artType, art.x, noteY + art.y, noteY, note.arts!!, color, noteRight)) continue

        if (drawBracket(noteGroup, art.artType, noteX + art.x, noteY + art.y, noteRight)) continue
        // art.x is used unscaled, but art.y is in tenths of lineH. With lineH = 12 and art.y =
        // -20, y = noteY - 24.
        var x = noteX + art.x
        var y = noteY + art.y * prop.lineH / 10

        // An art that is not up is raised by a third of lineH, except accent, which is lowered by
        // a third.
        if (!art.up) {
            if (art.artType != ArtType.accent) {
                y -= prop.lineH / 3
            } else {
                y += prop.lineH / 3
            }
        } else if (note.elems != null && note.elems.size > 1 && art.artType in topStaffArts) {
            // chord spanning staves: place the art relative to the staff of the last element
            val staffCount = note.elems[note.elems.size - 1].staff
            if (staffCount != null && staffCount != note.staff) {
                y = lineToY(note.elems[0].line, staffCount, prop.lineH) + art.y
            }
        }

        // glyph may be null here. In that case only the fingering, arpeggiate and fret_string
        // branches further down draw anything.
        var glyph = MusGlyphs.artCode(art.artType)

        if (art.artType == ArtType.fermata) {
            if (art.up) {
                glyph = MusGlyphs.ART_FERMATAUp
            } else {
                glyph = MusGlyphs.ART_FERMATADown
                // For a fermata that is not up, this cancels the earlier -lineH / 3 shift, so its
                // net vertical offset is zero.
                y += prop.lineH / 3
                x -= 0.05 * noteRight
            }

        }else if (art.artType == ArtType.staccato) {
            // With the earlier third-of-lineH raise, a staccato that is not up ends lineH / 12
            // above its computed y. With lineH = 12 that is 1 unit.
            if (art.up) {
                y -= prop.lineH / 4
            } else {
                y += prop.lineH / 4
            }
        }else if (art.artType == ArtType.accent_staccato) {
            if (art.up) {
                glyph = MusGlyphs.ART_Accent_dotUp
            } else {
                // When not up, the staccato dot is a separate text item at (x + 0.25 * noteRight,
                // y - 0.3 * noteRight). The accent glyph is then moved 0.35 * noteRight down,
                // below the dot.
                glyph = MusGlyphs.ART_accent
                addToGroup(DrawItemText(
                    MusGlyphs.ART_staccato.code,
                    x + 0.25 * noteRight,
                    y - noteRight * 0.3,
                    noteRight
                ), noteGroup)
                y += 0.35 * noteRight
            }
        } else if (art.artType == ArtType.accent_tenuto) {
            // The accent glyph is moved 0.2 * noteRight away from the note. The tenuto is placed
            // 0.15 * noteRight below that point when up, and 0.65 * noteRight above it otherwise,
            // so it sits between the accent and the note.
            glyph = MusGlyphs.ART_accent
            if (art.up) {
                y -= noteRight * 0.2
            } else {
                y += noteRight * 0.2
            }
            addToGroup(
                DrawItemText(
                    MusGlyphs.ART_tenuto.code,
                    x,
                    if (art.up) y + noteRight * 0.15 else y - noteRight * 0.65,
                    noteRight
                ), noteGroup
            )
        }else if (art.artType == ArtType.up_bow) {
            glyph = if (art.up) {
                MusGlyphs.ART_BOWUP
            } else {
                MusGlyphs.ART_BOWUP_BELOW
            }
        }else if (art.artType == ArtType.down_bow) {
            glyph = if (art.up) {
                MusGlyphs.ART_BOWDOWN
            } else {
                MusGlyphs.ART_BOWDOWN_BELOW
            }
        }else if (art.artType == ArtType.V) {
            glyph = MusGlyphs.ART_BOWUP
        }else if (art.artType == ArtType.stopped) {
            glyph = MusGlyphs.ART_Add
        }else if (art.artType == ArtType.half_muted) {
            // The circle is added before the plus glyph and centered near the glyph's middle, 0.28
            // * noteRight to the right.
            glyph = MusGlyphs.ART_Add
            addToGroup(DrawItemCircle(x + 0.28 * noteRight, y - 0.02 * noteRight, noteRight * .3), noteGroup)
        }else if (art.artType == ArtType.detached_legato) {
            // The staccato dot is placed at the unshifted y. Only the tenuto glyph is then moved
            // 0.2 * noteRight away from the note.
            glyph = MusGlyphs.ART_tenuto
            addToGroup(
                DrawItemText(
                    MusGlyphs.ART_staccato.code,
                    x + noteRight * 0.2,
                    y,
                    noteRight
                ), noteGroup
            )
            if (art.up) {
                y -= noteRight * 0.2
            } else {
                y += noteRight * 0.2
            }
        }else if (art.artType == ArtType.inverted_turn || art.artType == ArtType.delayed_inverted_turn) {
            // draw "invert" stroke
            addToGroup(
                DrawItemLine(
                    x + noteRight * 0.65,
                    y - noteRight * 0.4,
                    x + noteRight * 0.65,
                    y + noteRight * 0.4
                ), noteGroup
            )
        }else if (art.artType == ArtType.mordent || art.artType == ArtType.inverted_mordent) {
            // mtype selects the glyph through MusGlyphs.mordent. Unless mlong is true, the glyph
            // moves half a noteRight left. The three known mtype strings add a vertical stroke in
            // the art's color. Other strings add no stroke.
            if (art.mtype != null){
                glyph = MusGlyphs.mordent(art.mtype)
                if (art.mlong != true) x -= noteRight * 0.5
                when (art.mtype) {
                    "uppergracetrill" -> {
                        addToGroup(
                            DrawItemLine(
                                x,
                                y - noteRight * 0.7,
                                x,
                                y + noteRight * 0
                            ).apply { this.color = color }, noteGroup
                        )
                    }
                    "mordent" -> {
                        addToGroup(
                            DrawItemLine(
                                x + noteRight * 0.6,
                                y - noteRight * 0.7,
                                x + noteRight * 0.6,
                                y + noteRight * .2
                            ).apply { this.color = color }, noteGroup
                        )
                    }
                    "lowergracetrill" -> {
                        addToGroup(
                            DrawItemLine(
                                x,
                                y - noteRight * 0.1,
                                x,
                                y + noteRight * .4
                            ).apply { this.color = color }, noteGroup
                        )
                    }
                }
            }else if (art.mlong == true) {
                // mlong without mtype uses the long glyph. Only a plain mordent gets the extra
                // stroke, and that stroke has no color set.
                glyph = MusGlyphs.ART_MORDENT_LONG
                if (art.artType == ArtType.mordent) {
                    //draw left column
                    addToGroup(
                        DrawItemLine(
                            x + noteRight * 0.6,
                            y - noteRight * 0.7,
                            x + noteRight * 0.6,
                            y + noteRight * .2
                        ), noteGroup
                    )
                }
            }
        }else if (art.artType == ArtType.unstress) {
            // unstress is pushed 0.4 * noteRight further from the note, on the side given by up.
            if (art.up) y -= noteRight * 0.4 else y += noteRight * 0.4
        }

        // This grouping argument is also reused for the accidental marks below.
        val groupPath =  if(art.artType in graceArts) listOf("grace") else null
        if (glyph != null) {
            val item = DrawItemText(glyph.code, x, y, noteRight, color)
            // Glyphs of these types that are not up are rotated 180 degrees. The rotation also
            // moves their anchor, so the item is shifted right and up to land back under the note.
            if ((art.artType == ArtType.staccatissimo || art.artType == ArtType.spiccato
                        || art.artType == ArtType.strong_accent || art.artType == ArtType.scoop)
                && !art.up
            ) {
                item.rotate = 180.0
                if (art.artType == ArtType.scoop) {
                    item.x = item.x + noteRight * 0.6
                    item.y = item.y - prop.lineH * 1.2
                }
                else {
                    item.x = item.x + noteRight * 0.3
                    item.y = item.y - prop.lineH * 0.9
                }

            }

            addToGroup(item, noteGroup, groupPath)
        } else if (art.artType == ArtType.fingering) {
            // With auto fingers hidden, continue also skips the accidental-mark step for this art.
            if (!prop.scoreSettings.isShowAutoFinger) continue
            //if hide, skip auto finger
            if (art.value != null && art.hide != true) {
                // One-line mode prints the number as plain text lowered by 0.4 * lineH. Otherwise
                // it uses the MusGlyphs digit glyph at y, and the value is truncated by toInt.
                val code = if (prop.oneLine) art.value.toString() else MusGlyphs.numCode(art.value.toInt())
                val fingerY = if (prop.oneLine) y + prop.lineH * 0.4 else y
                val fingerItem = DrawItemText(code, x, fingerY, noteRight * 0.6)
                // alternate adds a "-" at a fixed offset of 7 units left and 5 down from the
                // finger, at the same size.
                if (art.alternate){
                    addItem(noteGroup, DrawItemText("-", x - 7, fingerY + 5, noteRight * 0.6))
                }
                // The finger item is tagged with the finger id of the chord's last element. An
                // empty string stands in when there are no elements.
                addToGroup(fingerItem, noteGroup,
                    listOf(getNoteFingerId(note.elems?.lastOrNull()?.id ?: "")))
            }
        } else if (art.artType == ArtType.arpeggiate && !note.elems.isNullOrEmpty()) {
            // The wave runs from line1 to line2. These default to the last and the first chord
            // elements. The staves fall back from the art values to the element staff and then to
            // the note staff.
            val line1 = art.line1 ?: note.elems!![note.elems.size - 1].line
            val line2 = art.line2 ?: note.elems!![0].line
            val staffNumber1 = art.staff1 ?: note.elems!![note.elems.size - 1].staff ?: note.staff
            val staffNumber2 = art.staff2 ?: note.elems!![0].staff ?: note.staff

            val y1 = lineToY(line1, staffNumber1, prop.lineH)
            val y2 = lineToY(line2, staffNumber2,  prop.lineH) +  prop.lineH * 1.5
            // With lineH = 10, art.x = 0 puts the wave at -8. Otherwise art.x is in tenths of
            // lineH, so art.x = 5 gives 5. The bottom end y2 extends 1.5 * lineH past line2's y.
            val xx = if (art.x == 0.0) prop.lineH * -0.8 else art.x  * prop.lineH * 0.1
            drawWaveLine(
                noteGroup,
               xx , xx , y1, y2, 0.0
            )
            // art.down adds a staccatissimo glyph below the wave's end, at note.x + xx.
            if(art.down == true) {
                addToGroup(DrawItemText(MusGlyphs.ART_staccatissimo.code,
                    note.x + xx , y2 + noteRight * 0.5, noteRight * 1.5), noteGroup)
            }
        } else if (art.artType == ArtType.fret_string) {
            // The fret or string number uses art.x alone and a y of (line, or 0) minus 0.6, times
            // lineH. With line = 2 and lineH = 10, that y is 14.
            addToGroup(
                DrawItemText(art.value.toString()
                , art.x, ((art.line ?: 0) - 0.6) * prop.lineH, noteRight * .65), noteGroup)
        }else if (art.artType == ArtType.textArt || art.artType == ArtType.xuZhiChanYin) {

        }else {
            // Unhandled types are only logged, but their accidental marks are still drawn below.
            Logger.instance.e(TAG, "Todo to draw note art:" + art.artType)
        }

        // Marks start one lineH right of the art and 2.2 * lineH above it, and each mark steps 2.4
        // * lineH down. With lineH = 10, the first mark is at y - 22 and the second at y + 2.
        x += prop.lineH
        y -= prop.lineH * 2.2
        art.marks?.forEach {
            if (it.y != null) {
                // A mark with its own y is placed at noteY + y, unscaled. The next mark still
                // steps down from there.
                y = noteY + it.y
            }
            val acc = MusGlyphs.accCode(it.accType)
            // Marks whose accType has no accidental code draw nothing but still advance y.
            acc?.let { addToGroup(DrawItemText(it, x, y, prop.lineH * 1.3), noteGroup, groupPath) }

            y += prop.lineH * 2.4
        }
    }
}

/**
 * Returns false without drawing for every type other than the tall parens and the brackets. For
 * brackets, two lines are added directly, and the third becomes the returned item that is added at
 * the end.
 */
internal fun DrawScoreBase.drawBracket(
    noteGroup: DrawGroup,
    artType: ArtType,
    x: Double,
    y: Double,
    noteRight: Double
): Boolean {
    // The paren text sits 3 * lineH below y in jianpu mode and 1.8 * lineH below it otherwise. The
    // bracket branches do not use this value.
    val textY = y +  (if (prop.jianpu) prop.lineH * 3 else prop.lineH * 1.8)
    val item =
        if (artType == ArtType.parenLeftTall) {
            DrawItemText(if (prop.jianpu) "(" else MusGlyphs.parenLeftTall.code,
                x - prop.lineH, textY, if (prop.jianpu) noteRight * 0.8 else noteRight * 1.3)
        }
        else if (artType == ArtType.parenRightTall) {
            // Outside jianpu mode, the right paren is the left paren glyph rotated 180 degrees.
            DrawItemText(if (prop.jianpu) ")" else MusGlyphs.parenLeftTall.code,
                x + (if (prop.jianpu) noteRight * 0.5 else noteRight * 1.5),
                textY, if (prop.jianpu) noteRight * 0.8 else noteRight * 1.3)
                .apply { if (!prop.jianpu) rotate = 180.0 }
        }
        else if (artType == ArtType.bracketLeftTall || artType == ArtType.bracketLeftSmall) {
            val mx = x - prop.lineH
            // A bracket is a vertical bar centered 2 * lineH below y, with 5-unit serifs at both
            // ends. With lineH = 10 and y = 0, a tall bracket spans -4 to 44, and a small one
            // spans 6 to 34.
            val yLen = if (artType == ArtType.bracketLeftTall) prop.lineH * 2.4
                else prop.lineH * 1.4
            val yCenter = y + prop.lineH * 2
            addToGroup(DrawItemLine(mx, yCenter - yLen, mx + 5, yCenter - yLen, prop.lineH * 0.2), noteGroup)
            addToGroup(DrawItemLine(mx, yCenter - yLen, mx, yCenter + yLen, prop.lineH * 0.2), noteGroup)
            DrawItemLine(mx, yCenter + yLen, mx + 5, yCenter + yLen, prop.lineH * 0.2)
        }
        else if (artType == ArtType.bracketRightTall || artType == ArtType.bracketRightSmall) {
            // The right bracket's bar sits 2.5 * lineH right of x, and its serifs point left.
            val mx = x + prop.lineH * 2.5
            val yLen = if (artType == ArtType.bracketRightTall) prop.lineH * 2.4
                else prop.lineH * 1.4
            val yCenter = y + prop.lineH * 2
            addToGroup(DrawItemLine(mx, yCenter - yLen, mx - 5, yCenter - yLen, prop.lineH * 0.2), noteGroup)
            addToGroup(DrawItemLine(mx, yCenter - yLen, mx, yCenter + yLen, prop.lineH * 0.2), noteGroup)
            DrawItemLine(mx, yCenter + yLen, mx - 5, yCenter + yLen, prop.lineH * 0.2)
        }


        else return false
    addToGroup(item, noteGroup)
    return true
}

/**
 * Returns false for any type except falloff, doit, scoop and plop. For those four it always draws
 * and returns true. The color is applied only when it is non-null.
 */
internal fun DrawScoreBase.drawFalloff(
    noteGroup: DrawGroup,
    note: MeasureNote?,
    artType: ArtType,
    lineType: LineType,
    x: Double,
    y: Double,
    color: Int?,
    noteRight: Double
): Boolean {
    if (artType != ArtType.falloff && artType != ArtType.doit && artType != ArtType.scoop && artType != ArtType.plop) return false
    // A wavy line type draws a wave with fixed coordinates for each type instead of the curve
    // glyph. falloff and plop share the default values, and y is passed through to drawWaveLine.
    if (lineType == LineType.wavy) {
        var x1 = 20.0
        var x2 = 0.0
        var y1 = 40.0
        var y2 = 10.0
        if (artType == ArtType.doit) {
            x1 = 10.0
            x2 = 0.0
            y1 = 30.0
            y2 = 20.0
        }
        else if (artType == ArtType.scoop) {
            x1 = -25.0
            x2 = 25.0
            y1 = -5.0
            y2 = 5.0
        }
        drawWaveLine(
            noteGroup,
            x1, x2, y1, y2, y)
        return true
    }
    // All four solid forms use the same curve glyph at 1.5 * noteRight, and each differs by its
    // offset and rotation.
    val glyph = MusGlyphs.ART_Curve
    val item = when (artType) {
        ArtType.falloff -> {
            // The falloff starts 1.8 * noteRight right of x, or 2.6 * noteRight for a dotted note.
            // A null note, as from drawTech, counts as undotted.
            val x = x + noteRight * (if (note != null && note.dots > 0) 2.6 else 1.8)
            // These two short lines form a head at (x, y + 0.8 * noteRight). With noteRight = 20,
            // they run from (x, y + 16) to (x - 3.8, y + 12.2) and (x + 2, y + 11).
            addToGroup(DrawItemLine(x, y + noteRight * 0.8, x - noteRight * 0.19, y + noteRight * 0.8 - noteRight * 0.19).apply {if (color != null) this.color = color}, noteGroup)
            addToGroup(DrawItemLine(x, y + noteRight * 0.8, x + noteRight * 0.1, y + noteRight * 0.8 - noteRight * 0.25).apply {if (color != null) this.color = color}, noteGroup)
            DrawItemText(glyph.code, x, y + noteRight * 0.8, noteRight * 1.5).apply {
                rotate = 275.0
                bold = true
            }
        }
        ArtType.scoop -> {
            DrawItemText(glyph.code, x - 0.7 * noteRight, y + 0.5 * noteRight, noteRight * 1.5).apply { rotate = 40.0 }
        }
        ArtType.plop -> {
            DrawItemText(glyph.code, x, y - noteRight * 0.1, noteRight * 1.5).apply { rotate = 275.0 }
        }
        ArtType.doit -> {
            DrawItemText(glyph.code, x + noteRight * 0.8, y + noteRight * 0.1, noteRight * 1.5)
        }
        else -> null
    } ?: return false
    if (color != null) item.color = color
    addToGroup(item, noteGroup)
    return true
}

/**
 * Handles chanyin, pingChan and the saxArtPaths types by computing a position and calling
 * drawTech. It returns false for all other types.
 */
internal fun DrawScoreBase.drawSax(
    noteGroup: DrawGroup,
    art: ArtType,
    noteX: Double,
    noteY: Double,
    noteBaseY: Double,
    arts: List<NoteArt>,
    color: Int?,
    noteRight: Double
): Boolean {
    // x starts at noteX, which drawArts passes as art.x alone. y starts at the note base, without
    // the art's offset.
    var x = noteX
    var y = noteBaseY
    if (art != ArtType.chanyin && art != ArtType.pingChan && !saxArtPaths.containsKey(art)) return false

    // qianwanyin and houwanyin shift horizontally and keep the base y.
    if (art == ArtType.qianwanyin) {
        x -= prop.lineH * 2
    }
    else if (art == ArtType.houwanyin) {
        x += prop.lineH * 0.5
    }
    else if (art == ArtType.pingChan) {
        // pingChan is drawn 1.7 * lineH right of the start and one lineH below the base.
        x += prop.lineH * 1.7
        y += prop.lineH
    }
    else if (arts.size > 1 && art == ArtType.chanyin) {
        // A chanyin that shares the note with other arts moves 2.2 * lineH right, and one more
        // lineH when a houwanyin is present. It uses the offset y in both cases.
        x += prop.lineH * 2.2
        if (arts.any { it.artType == ArtType.houwanyin }) {
            x += prop.lineH
            y = noteY
            drawTech(noteGroup, art, x, y, noteRight, color)
            return true
        }
        y = noteY
    }else {
        y = noteY
    }
    // Every other type, including a chanyin that is the only art, is drawn at the offset y.
    drawTech(noteGroup, art, x, y, noteRight, color)

    return true
}

/**
 * Draws a single art at (noteX, noteY) without note context. Paths come first, then wave lines,
 * falloffs, the star forms and finally a MusGlyphs glyph. It returns false only when no glyph
 * exists for the type.
 */
internal fun DrawScoreBase.drawTech(
    group: DrawGroup,
    artType: ArtType,
    noteX: Double,
    noteY: Double,
    noteRight: Double,
    color: Int? = null,
    noteArt: NoteArt? = null,
): Boolean {
    var x = noteX
    val y = noteY
    // -65536 is opaque red (0xFFFF0000)
    val color = color ?: artColor[artType] ?: if (artType in redArts) -65536 else null
    if (saxArtPaths.containsKey(artType)) {
        val item = DrawItemPaths(x + noteRight * 0.5, y - noteRight * 0.4, saxArtPaths[artType]!!)
        item.apply {
            this.color = color
            // noteRight / 25 scales the path units, so noteRight 20 draws a path at 0.8 size.
            zoom = noteRight / 25
            strokeWidth = 1.5
        }
        prop.addToGroup(item, group)
        return true
    }
    if (normalArtPaths.containsKey(artType)) {
        val item = DrawItemPaths(x, y, normalArtPaths[artType]!!)
        item.apply {
            this.color = color
            zoom = noteRight / 25
            strokeWidth = 1.5
        }
        prop.addToGroup(item, group)
        return true
    }

    // The chanyin wave runs from 0.25 * noteRight left of x to noteRight right of it, horizontally
    // at y.
    if (artType == ArtType.chanyin) {
        drawWaveLine(
            group,
            x - noteRight * 0.25, x + noteRight, y, y, 0.0, color, noteRight * 0.5)
        return true
    }else if (artType == ArtType.pingChan) {
        // The pingChan wave has a fixed length of 2.5 * lineH, independent of noteRight.
        drawWaveLine(
            group,
            x,
           x + prop.lineH * 2.5, y, y,
            0.0,
            color, noteRight * 0.5
        )
        return true
    }else if (artType == ArtType.ruoChan) {
        // The ruoChan wave is 0.7 * noteRight long. It starts 0.6 * noteRight above y and ends 0.1
        // * noteRight below it.
        drawWaveLine(
            group,
            x, x + noteRight * 0.7, y - noteRight * 0.6, y + noteRight * 0.1,
            0.0,
            color, noteRight * 0.5
        )
        return true
    }
    else if (artType == ArtType.qiangChan) {
        // The qiangChan wave rises 0.7 * noteRight over a length of 0.7 * noteRight.
        drawWaveLine(
            group,
            x, x + noteRight * 0.7, y, y - noteRight * 0.7,
            0.0,
            color, noteRight * 0.5
        )
        return true
    }else if (artType == ArtType.falloff || artType == ArtType.doit || artType == ArtType.plop || artType == ArtType.scoop) {
        // The falloff family is drawn in solid form, with the start moved 1.8 * lineH left and one
        // lineH up.
        drawFalloff(group, null, artType, LineType.solid, x - prop.lineH * 1.8, y - prop.lineH,
            color, noteRight)
        return true
    }else if (artType == ArtType.xuZhiChanYin) {
        // drawXuZhiChanyin receives the end x of the wave (x + noteRight) as its noteRight
        // argument, and receives noteRight as its lineH.
        drawXuZhiChanyin(group, x, x + noteRight, y, noteRight, color)
        return true
    }
    else if (artType.name.startsWith("luoboStar")) {
        // Each luoboStar type draws a star at 1.7 * noteRight. Types without a suffix case return
        // here after the star alone.
        addToGroup(DrawItemText("*", x, y + noteRight / 2, noteRight * 1.7).apply {
            this.color = color
        }, group)
        // Accidental suffixes are 0.3 times the star size, offset 0.45 of it right and 0.3 of it
        // up. With noteRight = 20, they are 10.2 in size, 15.3 right and 10.2 up.
        val item =
            if (artType == ArtType.luoboStarSharp) {
                DrawItemText(MusGlyphs.ACCSharp.code,  x + noteRight * 1.7 * 0.45,
                    y - noteRight * 1.7 * 0.3, noteRight * 1.7 * 0.3)
                    .apply {
                        this.color = color
                    }
            }else if (artType == ArtType.luoboStarFlat) {
                DrawItemText(MusGlyphs.ACCFlat.code,  x + noteRight * 1.7 * 0.45,
                    y - noteRight * 1.7 * 0.3, noteRight * 1.7 * 0.3)
                    .apply {
                        this.color = color
                    }
            }else if (artType == ArtType.luoboStarSharpFlat) {
                DrawItemText(MusGlyphs.ACCSharp.code,  x + noteRight * 1.7 * 0.45,
                    y - noteRight * 1.7 * 0.3, noteRight * 1.7 * 0.3)
                    .apply {
                        this.color = color
                        // The sharp is added inside apply. The flat is then returned as item, so
                        // both appear.
                        this@drawTech.addToGroup(this, group)
                    }
                // The flat is moved a further 0.7 of the accidental size right, past the sharp.
                // With noteRight = 20, that is 7.14 more.
                DrawItemText(MusGlyphs.ACCFlat.code,  x + noteRight * 1.7 * 0.3 * 0.7 + noteRight * 1.7 * 0.45,
                    y - noteRight * 1.7 * 0.3, noteRight * 1.7 * 0.3)
                    .apply {
                        this.color = color
                    }
            }
            else if (artType == ArtType.luoboStar2) {
                DrawItemText("2", x + noteRight * 0.6, y, noteRight)
                    .apply {
                        this.color = color
                    }
            }
            else if (artType == ArtType.luoboStar12) {
                DrawItemText("3", x + noteRight * 0.6, y, noteRight)
                    .apply {
                        this.color = color
                    }
            }
            else {
                return true
            }

        addToGroup(item, group)
        return true
    }
    else if (artType == ArtType.huashe) {
        // huashe draws only a star at 1.5 * noteRight, slightly lowered.
        addToGroup(DrawItemText("*", x, y + noteRight * 0.5, noteRight * 1.5).apply {
            this.color = color
        }, group)
        return true
    }

    // V maps to the up-bow glyph, and staccato to its jianpu glyph. Other types go through
    // MusGlyphs.artCode, which may return null.
    var code = if (artType == ArtType.V) MusGlyphs.ART_BOWUP else {
        if (artType == ArtType.staccato) MusGlyphs.ART_staccatoJianpu
        else MusGlyphs.artCode(artType)
    }

    if (artType == ArtType.inverted_turn || artType == ArtType.delayed_inverted_turn) {
        // draw "invert" stroke
        addToGroup(
            DrawItemLine(
                x + noteRight * 0.6,
                y - noteRight * 0.3,
                x + noteRight * 0.6,
                y + noteRight * 0.3
            ), group
        )
    } else if (artType == ArtType.inverted_mordent || artType == ArtType.mordent) {
        // As in drawArts, mtype picks the glyph and may add a stroke. Here the shift is 0.3 *
        // noteRight, and it applies whatever the value of mlong.
        if (noteArt?.mtype != null){
            code = MusGlyphs.mordent(noteArt.mtype)
            x -= noteRight * 0.3
            when(noteArt.mtype) {
                "uppergracetrill" -> {
                    addToGroup(
                        DrawItemLine(x,
                            y - noteRight * 0.5,
                            x,
                            y + noteRight * 0
                        ).apply { this.color = color }, group
                    )
                }
                "mordent" -> {
                    addToGroup(
                        DrawItemLine(x + noteRight * 0.6,
                            y - noteRight * 0.6,
                            x + noteRight * 0.6,
                            y + noteRight * 0.1
                        ).apply { this.color = color }, group
                    )
                }
                "lowergracetrill" -> {
                    addToGroup(
                        DrawItemLine(x,
                            y - noteRight * 0.1,
                            x,
                            y + noteRight * 0.3
                        ).apply { this.color = color }, group
                    )
                }
            }
        }else if(noteArt?.mlong == true) {
            // Without mtype, mlong selects the long glyph. As in drawArts, a plain mordent also
            // gets a stroke, but here that stroke is colored.
            x -= noteRight * 0.3
            code = MusGlyphs.ART_MORDENT_LONG
            if (noteArt.artType == ArtType.mordent) {
                addToGroup(
                    DrawItemLine(x + noteRight * 0.6,
                        y - noteRight * 0.5,
                        x + noteRight * 0.6,
                        y + noteRight * 0.1
                    ).apply { this.color = color }, group)
            }
        }
    }
    // A type without a glyph code draws nothing beyond any strokes added above, and returns false.
    if (code != null)
        addToGroup(DrawItemText(code.code, x, y, noteRight, color), group)
    else return false

    return true
}

/**
 * Draws a harmonic glyph followed by a horizontal wave. noteRight is used as the x where the wave
 * ends, and lineH as the size unit.
 */
fun DrawScoreBase.drawXuZhiChanyin(group: DrawGroup,
                     x: Double,
                     noteRight: Double,
                     y: Double,
                     lineH: Double,
                     color: Int?) {
    // The whole mark is raised by 0.2 * lineH. The glyph sits a further 0.1 * lineH up and 0.25 *
    // lineH left of x.
    var y = y - (lineH * 0.2)
    addToGroup(
        DrawItemText(MusGlyphs.ART_harmonic.code
            , x - lineH * 0.25,
            y - lineH * 0.1,
            lineH * 1.2).apply { this.color = color },
        group
    )
    // The wave starts 0.05 * lineH right of x and ends at noteRight, at the raised y.
    drawWaveLine(group, x + lineH * 0.05, noteRight, y, y, 0.0,
        color, lineH * 0.6)
}

/**
 * noteX and noteY place the arrows, while y, which is noteY plus the unscaled art.y, places the
 * text forms. Unknown Zheng types are only logged.
 */
internal fun DrawScoreBase.drawZheng(
    noteGroup: DrawGroup,
    zheng: ArtType,
    noteX: Double,
    noteY: Double,
    y: Double,
    noteRight: Double
) {
    val h = prop.lineH
    // ZhengWipe and ZhengTuo are drawn as text at a fixed x of 3.0, independent of noteX, at half
    // of noteRight.
    val item =
        if (zheng == ArtType.ZhengWipe){
            DrawItemText("\\", 3.0, y, noteRight * .5 )
        }else if (zheng == ArtType.ZhengTuo) {
            DrawItemText("L", 3.0, y, noteRight * .5 )
        }else if (zheng == ArtType.ZhengGuazou) {
            // ZhengGuazou uses x values relative to the group origin. With h = 10, the star is at
            // -13, the two rules span -13 to -3, and the vertical runs at -8 from y + 3 down to y
            // + 10, where the returned foot line ends it.
            addToGroup(DrawItemText("*", - h * 1.3, y + h * 0.5, noteRight * .8 ), noteGroup)
            addToGroup(DrawItemLine(-h * 1.3, y, -h * 1.3 + h, y), noteGroup)
            addToGroup(DrawItemLine(-h * 1.3, y + 3, -h * 1.3 + h, y + 3), noteGroup)
            addToGroup(DrawItemLine(-h * 1.3 + h * 0.5, y + 3, -h * 1.3 + h * 0.5, y + h), noteGroup)
            DrawItemLine(-h * 1.3 + h * 0.5, y + h, -h * 1.3 + h, y + h)
        }else if (zheng == ArtType.ZhengArrowDownRight || zheng == ArtType.ZhengArrowDown) {
            // The arrows are noteRight / 2 tall, anchored 2 units left of noteX and half a
            // noteRight above noteY. They return early because drawArrow adds its own lines.
            drawArrow(this, noteGroup, noteX - 2, noteY - noteRight / 2, noteRight / 2, false)

            return
        }else if (zheng == ArtType.ZhengRoundArrowUpRight || zheng == ArtType.ZhengArrowUp) {
            drawArrow(this, noteGroup, noteX - 2, noteY - noteRight / 2, noteRight / 2, true)
            return
        }else {
            Logger.instance.i("xmlscore", "todo to draw zheng sym: $zheng")
            return
        }
    addToGroup(item, noteGroup)
}
