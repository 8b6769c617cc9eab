/*
 * Exercises MusScore end to end under Robolectric. Each test loads the grand-staff JSON into a
 * fresh MusScore and lays it out with setDisplayMode, always before any transpose or overlay call.
 * It then checks what would be painted: pages, measure rects, transposed notes, jianpu text or
 * overlay draw items. Overlay items are found through the prop.drawItemKeywords index. Texts are
 * gathered by walking every drawn group, so assertions look at drawn output rather than at score
 * fields.
 */
package com.galnero.xmlscore.music

import android.graphics.Bitmap
import android.graphics.Canvas
import app.logging.ScorePainter
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItem
import com.galnero.xmlscore.drawscore.DrawItemRect
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawParam
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.view.IScoreView.DisplayMode
import com.galnero.xmlscore.view.IScoreView.ScoreMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The score library's jobs on a grand-staff score (score/grand.json): layout, transpose, jianpu, overlays. */
@RunWith(RobolectricTestRunner::class)
class MusScoreTest {
    /**
     * Opaque red as a signed ARGB Int. The literal 0xFFFF0000 is too large for Int, so Kotlin
     * types it as Long and toInt narrows it.
     */
    private val red = 0xFFFF0000.toInt()

    /**
     * Builds a new score from JSON, by default the grand.json resource. Tests that need another
     * score pass a copy edited with String.replace; a pattern that is not found leaves the default
     * text unchanged.
     */
    private fun score(json: String = GRAND) = MusScore(MusScoreData.load(json), "en")

    /**
     * Lays the score out in the given display mode with fixed size arguments and nulls, so tests
     * differ only by mode and JSON. getScoreInfo and drawPages then reflect the latest call.
     */
    private fun MusScore.layout(mode: DisplayMode) = setDisplayMode(mode, 800.0, 1200.0, 1.0, null, null)

    /**
     * Draw items registered under a keyword. orEmpty turns a missing keyword into an empty set, so
     * a check can test emptiness or size instead of failing on null.
     */
    private fun MusScore.items(keyword: String): Set<DrawItem> = prop.drawItemKeywords[keyword].orEmpty()

    /**
     * Collects text depth first: a group yields its children's texts in order, a text item its own
     * string, and any other item nothing.
     */
    private fun DrawItem.texts(): List<String> = when (this) {
        is DrawGroup -> items.flatMap { it.texts() }
        is DrawItemText -> listOf(text)
        else -> listOf()
    }

    /**
     * Every text drawn on every page, gathered line by line from each line's draw group.
     */
    private fun MusScore.texts() = drawPages.flatMap { p -> p.drawLines.flatMap { it.drawGroup.texts() } }

    @Test
    fun layoutYieldsPagesLinesAndMeasureRects() {
        val s = score()
        s.layout(DisplayMode.OnePage)
        var info = s.getScoreInfo()
        // OnePage puts the whole score on one page, with measures numbered 0 to 3 in order.
        assertEquals(1, info.pages.size)
        assertEquals(listOf(0, 1, 2, 3), info.measures.map { it.mm })
        // Adjacent measures may touch or overlap by at most 1 unit, allowing for rounding of their
        // edges.
        info.measures.zipWithNext { a, b -> assertTrue("$a before $b", a.pos.right <= b.pos.left + 1) }
        assertTrue(s.drawPages[0].drawLines.any { it is DrawScoreLine })

        // Laying out the same object again replaces the earlier layout: there are still four
        // measures, not eight.
        s.layout(DisplayMode.OneLine)
        info = s.getScoreInfo()
        assertEquals(1, info.pages.size)
        assertEquals(4, info.measures.size)
        // one row: every measure has the same top
        assertEquals(1, info.measures.map { it.pos.top }.distinct().size)
    }

    @Test
    fun hPagesFillPagesSideBySide() {
        // a page that holds one line: each line goes to a page of its own
        val s = score(GRAND.replace("\"w\":1000,\"h\":1400", "\"w\":500,\"h\":300"))
        // With the page shrunk, the four measures fall into two lines, so HPages makes two pages,
        // starting at measures 0 and 2.
        s.layout(DisplayMode.HPages)
        val pages = s.getScoreInfo().pages
        assertEquals(2, pages.size)
        // The pages abut exactly: the first page's right edge equals the second page's left edge.
        assertEquals(pages[0].pos.right, pages[1].pos.left)
        assertEquals(listOf(0, 2), pages.map { it.lines!!.single().mm })
        // Measure 2 records the page it landed on, the second one.
        assertEquals(1, s.prop.measureInfos[2].pageIdx)
    }

    @Test
    fun showingAllTracksAfterNoneBringsTheScoreBack() {
        val s = score()
        s.showTracks(listOf(5)) // no such track: nothing is shown
        s.layout(DisplayMode.OnePage)
        // Passing null brings every track back; the next layout shows all four measures again.
        s.showTracks(null)
        s.layout(DisplayMode.OnePage)
        assertEquals(4, s.getScoreInfo().measures.size)
    }

    @Test
    fun transposeChangesKeyAndNotes() {
        val s = score()
        s.layout(DisplayMode.OnePage)
        // Transposes to three sharps, with null as the second argument. The score's key and each
        // measure's own fifths both follow.
        s.transposeKey(3, null)
        assertEquals(3, s.prop.score.fifths)
        assertEquals(listOf(3, 3, 3, 3), s.prop.measureInfos.map { it.fifths })
        // G4 a whole tone up is A4
        val g4 = s.prop.score.parts[0].measures[0].notes[0].elems!![0]
        assertEquals(listOf(-1, 6, 4), listOf(g4.line, g4.step, g4.octave))
    }

    @Test
    fun jianpuCopyDrawsNumbers() {
        val s = score()
        s.layout(DisplayMode.OnePage)
        // Before the jianpu switch, no key text of the 1= form is drawn.
        assertTrue(s.texts().none { it == "1= G" })
        // The score is laid out again after the switch, before its texts are read.
        s.showJianpu(ScoreMode.JianPu)
        s.layout(DisplayMode.OnePage)
        // G major: the key as 1=G, and G A B D as 1 2 3 5
        val texts = s.texts()
        assertTrue(texts.contains("1= G"))
        assertTrue(texts.containsAll(listOf("1", "2", "3", "5")))
    }

    @Test
    fun overlaysAreDrawnIntoTheMeasures() {
        val s = score()
        s.layout(DisplayMode.OnePage)

        // Loop A is set at measure 0 note 0 and B at measure 1 note 1. Both setters return true
        // here, and the loop background is drawn as two items under loopBgId.
        assertTrue(s.setLoopA(0, 0, null) && s.setLoopB(1, 1, null))
        assertTrue(s.items("loopA").isNotEmpty() && s.items("loopB").isNotEmpty())
        assertEquals(2, s.items("loopBgId").size)

        // Highlights measures 1 through 2 inclusive; measure 2's rect becomes visible.
        s.hilightMeasures(1..2, red, red)
        assertTrue(s.items(measRectId(2)).single().visible)

        // Every item registered under the note id takes the new colour.
        s.setNoteStyle("id_0_0_0", red)
        assertTrue(s.items("id_0_0_0").all { it.color == red })

        // Adds one note to measure 1, with 72 and red as its other arguments. The count read back
        // under measBgGroupId(1) is one.
        s.addAdditionNoteMm(1, 72, red)
        assertEquals(1, s.getAdditionNotes(measBgGroupId(1)))

        // One messy phrase, from measure 0 note 1 to measure 1 note 0, is drawn as two rects under
        // hiRects0-1.
        s.showMessies("""{"messies":[{"start":[0,1],"end":[1,0],"step":0,"step0":0,"step1":0,"step2":0}],"msy_btn":0}""")
        assertEquals(2, s.items("hiRects0-1").size)
        // Marking measure 1 note 0 as stuck adds the 卡 text to that measure's group.
        s.addStuckedChords("""{"stucked_chords":[{"measure":1,"note":0}]}""")
        assertTrue(s.items(measGroupId(1)).single().texts().contains("卡"))
        // each update redraws the phrases in place of the last ones
        assertEquals(2, s.items("hiRects0-1").size)

        // An update holding only a messy list clears the earlier phrase rects and the stuck mark.
        // Because show_messy_desc is set, it also draws a single button named selmessy.
        s.setNoteResults("""{"messy":[{"start":[2,0],"end":[3,0],"show_messy_desc":1}]}""")
        assertTrue(s.items("hiRects0-1").isEmpty() && "卡" !in s.items(measGroupId(1)).single().texts())
        val button = s.scoreButtons!!.single()
        assertEquals("selmessy", button.name)
        // A touch 20 units inside the button's origin is found to hit that same button.
        assertEquals(button, s.getTouchedButton((button.pos.x + 20).toFloat(), (button.pos.y + 20).toFloat()))
    }

    @Test
    fun aLoopOrPhraseInOneMeasureEndsAtB() {
        val s = score()
        s.layout(DisplayMode.OnePage)
        // x offsets of the notes of measure 0, as laid out.
        val off = s.prop.measureInfos[0].noteOffset
        // B at note 1 ends halfway to note 2, plus lineH
        val bEnd = (off[1] + off[2]) / 2 + s.prop.lineH
        // Right edge (x plus width) of the single rect under a keyword.
        fun MusScore.bandEnd(keyword: String) = (items(keyword).single() as DrawItemRect).pos.let { it.x + it.w }
        s.setLoopA(0, 0, null)
        s.setLoopB(0, 1, null)
        // For example, offsets of 100 and 140 with a lineH of 10 give an expected end of 130. The
        // loop band must end there, and so must a phrase spanning notes 0 to 1 of the same
        // measure, within 0.01.
        assertEquals(bEnd, s.bandEnd("loopBgId"), 0.01)
        s.showMessies("""{"messies":[{"start":[0,0],"end":[0,1],"step":0,"step0":0,"step1":0,"step2":0}],"msy_btn":0}""")
        assertEquals(bEnd, s.bandEnd("hiRects0-0"), 0.01)
    }

    @Test
    fun notesOnAStaffTheMeasureLacksAreLaidOutAndARectTakesItsGroupsColour() {
        // a rest and a stemless note with a lyric, both on staff 3 of two
        val s = score(GRAND.replace("\"staff\":1,\"rest\":{\"line\":0}", "\"staff\":3,\"rest\":{\"line\":2}")
            .replace("\"staff\":1,\"elems\":[{\"line\":0,\"step\":7,\"octave\":4}],\"stem\":{\"type\":\"down\",\"y\":35},", "\"staff\":3,\"elems\":[{\"line\":0,\"step\":7,\"octave\":4}],"))
        // The replaces move a rest and a note to staff 3 and drop that note's stem; layout still
        // yields all four measures.
        s.layout(DisplayMode.OnePage)
        assertEquals(4, s.getScoreInfo().measures.size)

        // A red group with one uncoloured rect covering 2.5 to 7.5 on each axis. Drawn into a 10
        // by 10 bitmap, pixel (2,5) takes the group's colour.
        val group = DrawGroup(0.0, 0.0, "g").apply { color = red; add(DrawItemRect(MusRect(2.5, 2.5, 5.0, 5.0))) }
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        // ScorePainter draws onto the bitmap through a Canvas; DrawParam keeps its defaults.
        group.draw(ScorePainter().apply { setCanvas(Canvas(bitmap)) }, DrawParam())
        assertEquals(red, bitmap.getPixel(2, 5))
    }

    companion object {
        /**
         * Read once from the test classpath; the !! fails at class load if the resource is absent.
         */
        val GRAND = MusScoreTest::class.java.getResource("/score/grand.json")!!.readText()
    }
}
