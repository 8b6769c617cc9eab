/*
 * Maps musical symbols to string codes through an enum whose constant names carry a prefix for
 * their role (ACC, Note, Tail, REST, Clef, Time, ART, Num). Every lookup except mordent rebuilds a
 * constant name from its input and calls valueOf on it. Each lookup catches the exception valueOf
 * throws for an unknown name. It then substitutes a nearby glyph, or logs under the
 * xmlscore.glyphs tag and returns null, so callers must handle null for unsupported input. numCode
 * and mordent always return a value. Renaming a constant changes which input resolves to it.
 */
package com.galnero.xmlscore.music

import app.logging.Logger
import com.galnero.xmlscore.model.AccType
import com.galnero.xmlscore.model.ArtType
import com.galnero.xmlscore.model.TimeSymbol

/**
 * code is a var on shared enum singletons, so assigning it changes the result of every later
 * lookup in the process.
 */
enum class MusGlyphs(var code: String) {
    Group("\u0114"),
    ACCSharp("\u0121"),
    ACCFlat("\u0122"),
    ACCNatural("\u0123"),
    ACCDoubleSharp("\u0124"),
    ACCDoubleFlat("\u0125"),
    ACCSharp_Caution("\u0126"),
    ACCFlat_Caution("\u0127"),
    ACCNatural_Caution("\u0128"),
    ACCDoubleSharp_Caution("\u0129"),
    ACCDoubleFlat_Caution("\u012a"),
    ACCSmallSharp("\u012b"),
    ACCSmallFlat("\u012c"),
    ACCSmallStop("\u012d"),
    ACCSmallDoubleSharp("\u012e"),
    ACCSmallDoubleFlat("\u012f"),
    Num0("\u0130"),
    Num1("\u0131"),
    Num2("\u0132"),
    Num3("\u0133"),
    Num4("\u0134"),
    Num5("\u0135"),
    Num6("\u0136"),
    Num7("\u0137"),
    Num8("\u0138"),
    Num9("\u0139"),
    BracketUp("\u013b"),
    BracketDown("\u013c"),
    NoteQuadrupleWhole("\u0169"),
    NoteDoubleWhole("\u0140"),
    Note_1("\u0141"),
    Note2Up("\u0142"),
    Note4Up("\u0143"),
    Note8Up("\u0144"),
    Note16Up("\u0145"),
    Note32Up("\u0146"),
    Note64Up("\u0147"),
    Note128Up("\u0148"),
    Tail8Up("\u0149"),
    Tail16Up("\u014a"),
    Tail32Up("\u014b"),
    Tail64Up("\u014c"),
    Tail128Up("\u014d"),
    Note_x("\u014e"),
    Note_slash("\u0150"),
    NoteCircleX("\u0151"),
    Note2Down("\u0152"),
    Note4Down("\u0153"),
    Note8Down("\u0154"),
    Note16Down("\u0155"),
    Note32Down("\u0156"),
    Note64Down("\u0157"),
    Note128Down("\u0158"),
    Tail8Down("\u0159"),
    Tail16Down("\u015a"),
    Tail32Down("\u015b"),
    Tail64Down("\u015c"),
    Tail128Down("\u015d"),
    REST_1("\u0161"),
    REST_2("\u0162"),
    REST_4("\u0163"),
    REST_8("\u0164"),
    REST_16("\u0165"),
    REST_32("\u0166"),
    REST_64("\u0167"),
    REST_128("\u0168"),
    ART_LineUp("\u016f"),
    /**
     * Several constants share one code as aliases, such as Note_do and Note_triangle, so a code
     * cannot be mapped back to a single constant.
     */
    Note_do("\u0170"), Note_triangle("\u0170"), //倒三角

    Note_re("\u0171"),
    Note_mi("\u0172"), Note_diamond("\u0172"),
    Note_fa("\u0173"),
    Note_4("\u0174"), Note_so("\u0174"),
    Note_la("\u0175"), Note_square("\u0175"),
    Note_ti("\u0176"),

    //ntab_prefix
    Note_do_n("\u0178"), Note_triangle_n("\u0178"),
    /**
     * The _n constants mirror the plain note-head set above with their own codes, and noteHead
     * reaches them when its argument ends in _n.
     */
    Note_re_n("\u0179"),
    Note_mi_n("\u017a"), Note_diamond_n("\u017a"),
    Note_fa_n("\u017b"),
    Note_so_n("\u017c"), Note_2("\u017c"),
    Note_la_n("\u017d"), Note_square_n("\u017d"),
    Note_ti_n("\u017e"),
    //ntab_prefix
    ClefTreble("\u0180"),
    ClefBass("\u0181"),
    ClefMiddle("\u0182"),
    ClefPercussion("\u0183"),
    ClefTreble8va("\u0185"),
    ClefTreble8vb("\u0186"),
    ClefBass8va("\u0187"),
    ClefBass8vb("\u0188"),
    ClefTAB("\u0189"),
    Time_common("\u018a"),
    Time_cut("\u018b"),
    p("\u0190"), pp("\u0191"), ppp("\u0192"), pppp("\u0193"),
    mp("\u0194"),
    f("\u0195"), ff("\u0196"), fff("\u0197"), ffff("\u0198"),
    mf("\u0199"),
    sf("\u019a"),
    fz("\u019b"), sfz("\u019c"),
    fp("\u019d"),
    ART_trill_mark("\u01a0"),
    ART_WaveHor("\u01a2"),
    ART_inverted_mordent("\u01a3"),
    ART_mordent("\u01a4"),
    ART_MORDENT_LONG("\u01a5"),
    ART_turn("\u01a6"),
    TREMOLO_8("\u01a8"),
    TREMOLO_16("\u01a9"),
    TREMOLO_32("\u01aa"),
    TREMOLO_64("\u01ab"),
    ART_WAVE_Ver("\u01ac"),
    segno("\u01b0"),
    coda("\u01b1"),
    ART_FERMATAUp("\u01b2"),
    ART_FERMATADown("\u01b3"),
    OCTAVE_8va("\u01b4"),
    OCTAVE_8vb("\u01b5"),
    OCTAVE_15ma("\u01b6"),
    ART_breath_mark("\u01b9"),
    ART_caesura("\u01ba"),
    ART_accent("\u01c0"),
    ART_Accent_dotUp("\u01c1"),
    ART_strong_accent("\u0111"), ART_scoop("\u0112"),
    ART_strong_accentDown("\u01c4"), ART_SFORZANDODown("\u01c5"),
    ART_staccatissimo("\u0110"), ART_spiccato("\u0110"),
    ART_staccatoJianpu("\u01c6"), ART_staccato("\u01c7"),
    ART_tenuto("\u01c8"), ART_harmonic("\u01c9"),
    ART_Add("\u01cb"), Note_cross("\u01cb"),
    ART_BOWUP("\u01cc"), ART_BOWDOWN("\u01cd"), ART_BOWUP_BELOW("\u01ce"), ART_BOWDOWN_BELOW("\u01cf"), ART_PEDALDown("\u01d0"), ART_PEDALUp("\u01d1"),
    ART_A("\u01d2"), ART_U("\u01d3"), ART_Curve("\u01d9"), ART_unstress("\u01d8"),
    Round_Num1("\u01dc"),
    Round_Num2("\u01dd"),
    Round_Num3("\u01de"),
    Round_Num4("\u01df"),
    Round_Num5("\u01e0"),
    Round_Num6("\u01e1"),
    Round_Num7("\u01e2"),
    Round_Num8("\u01e3"),

    Italic_Num0("\u01f0"),
    Italic_Num1("\u01f1"),
    Italic_Num2("\u01f2"),
    Italic_Num3("\u01f3"),
    Italic_Num4("\u01f4"),
    Italic_Num5("\u01f5"),
    Italic_Num6("\u01f6"),
    Italic_Num7("\u01f7"),
    Italic_Num8("\u01f8"),
    Italic_Num9("\u01f9"),
    Brace("\u011f"),

    Brace1("\u01fa"),
    ART_mor_s("\u0223"),
    ART_mor_s_ml("\u0224"),
    ART_mor_l("\u0225"),
    ART_mor_l_ml("\u0226"),
    ART_mor_l_ld("\u0227"),
    ART_mor_l_ml_ld("\u0228"),
    ART_mor_l_rd("\u0229"),
    ART_mor_l_lu("\u022a"),
    ART_mor_l_ml_lu("\u022b"),
    ART_mor_l_ru("\u022c"),
    ART_mor_l_ll("\u022d"),

    /**
     * From here some codes are plain ASCII letters or symbols, and others lie well outside the
     * ranges used above.
     */
    ART_T("T"),
    ART_K("K"),
    ART_H("H"),
    ART_h("h"),
    ART_huashe("*"),
    ART_dayin("\u624c"),
    ART_dayinding("\u4e01"),
    ART_dieyin("\u53c8"),
    ART_rouyin("U"),
    ART_duoyin("\u21b4"),
    ART_sanduwanyin("\u3282"),
    ART_boxian("\u3105"),
    ART_chaZhiJiQiao("\u53c9"),
    ART_houBoYin("\u540e"),
    parenLeftTall("\u01fe"),
    ;


    companion object {

        /**
         * Builds Tail<duration><Up|Down>, with first selecting Up, so 16 with first true gives
         * Tail16Up; only 8, 16, 32, 64 and 128 have constants, so 4 logs and yields null.
         */
        fun tailCode(duration: Int, first: Boolean): String? {
            val s = "Tail${duration}${if (first) "Up" else "Down"}"
            try {
                return valueOf(s).code
            } catch (e: Exception) {
                Logger.getInstance().e("xmlscore.glyphs", "Can not support note stem $s")
            }
            return null
        }

        /**
         * Only powers of two from 1 to 128 have REST_ constants, so durBin 8 resolves REST_8 while
         * 3 logs and returns null.
         */
        fun restNode(durBin: Int): String? {
            try {
                return valueOf("REST_$durBin").code
            } catch (e: Exception) {
                Logger.getInstance().e("xmlscore.glyphs", "Can not support $durBin rest note")
            }
            return null
        }

        /**
         * Never returns null: only 0 to 9 match a Num constant, and any other value such as 12 or
         * -1 logs and falls back to Num0's code.
         */
        fun numCode(del: Int):String{
            return  try {
                valueOf("Num$del").code
            }catch (e:Exception){
                Logger.getInstance().e("xmlscore.glyphs", "Can not support Time $del")
                Num0.code
            }
        }

         /**
          * Tries Note_<del> first, so "x" gives Note_x and "2" gives Note_2; the fallback table
          * applies only to names without a constant.
          */
         fun noteHead(del: String): String? {
           return try {
                valueOf("Note_$del").code
            } catch (e: Exception) {
                // The values 8, 16, 32 and 64 return null without logging; shaped heads without a
                // constant borrow a shared glyph, and _n variants borrow from the _n set, so
                // "slashed_n" yields Note_2's code.
                val note = when (del) {
                    "8", "16", "32", "64" -> return null
                    "cluster_n", "slashed_n", "back slashed_n"-> Note_2
                    "arrow up_n", "inverted triangle_n","arrow down_n" -> Note_triangle_n
                    "cluster", "back slashed","slashed" -> Note_4
                    "arrow up", "inverted triangle","arrow down" -> Note_triangle
                    "circle-x" -> NoteCircleX
                    else -> {
                        Logger.getInstance().e("xmlscore.glyphs", "Can not support $del note head")
                        return null
                    }
                }
                note.code
            }
        }
        /**
         * Never fails: the listed type strings pick a specific glyph, and any other string falls
         * back to ART_MORDENT_LONG.
         */
        fun mordent(mtype:String): MusGlyphs {
            return when(mtype){
                "lowertrillmordent"->ART_mor_l_ml_ld;//↩↭
                "uppertrill"->ART_mor_l_lu//↱
                "trillmordent"->ART_mor_l_ml;//↭~
                "uppertrillmordent"->ART_mor_l_ml_lu;//』→
                "trill"->ART_inverted_mordent;
                "lowertrill"->ART_mor_l_ld;//↲
                else -> {
                    ART_MORDENT_LONG
                }
            }
        }

        /**
         * Returns the constant rather than its code, resolving ART_<type> from the type's string
         * form.
         */
        fun artCode(type: ArtType): MusGlyphs? {
            return try {
                valueOf("ART_$type")
            } catch (e: Exception) {
                // Types in the two silent groups return null without logging, the three turn
                // variants share ART_turn, and every other unmatched type is logged before
                // returning null.
                when (type) {
                    ArtType.accent_staccato, ArtType.accent_tenuto -> {}
                    ArtType.stopped,
                    ArtType.arpeggiate,
                    ArtType.textArt,
                    ArtType.fermata, ArtType.detached_legato,

                    ArtType.fingering,
                    ArtType.xuZhiChanYin,
                    ArtType.dianzhiHuayin, ArtType.huiHuayinDown, ArtType.huiHuayinUp, ArtType.V,
                    ArtType.parenLeftTall, ArtType.parenRightTall,
                    ArtType.up_bow, ArtType.down_bow -> {

                    }
                    ArtType.delayed_turn,
                    ArtType.delayed_inverted_turn,
                    ArtType.inverted_turn->return ART_turn
                    else -> {
                        Logger.getInstance().e("xmlscore.glyphs", "Can not support art: $type")
                    }
                }
                null
            }
        }

        /**
         * When no Clef<type> constant exists, names starting with Treble or Bass map to the base
         * clef, names containing Alto map to ClefMiddle, and anything else logs and returns null;
         * the direct lookup uses the string form while the fallback uses name.
         */
        fun clefCode(type: ClefType): String? {
            return try {
                valueOf("Clef$type").code
            } catch (e: Exception) {
                val clefNote = if (type.name.startsWith("Treble"))
                    ClefTreble
                else if (type.name.startsWith("Bass")) {
                    ClefBass
                } else if (type.name.contains("Alto")) {
                    ClefMiddle
                } else {
                    Logger.getInstance().e("xmlscore.glyphs", "Can not support $type clef note")
                    return null
                }
                clefNote.code
            }
        }

        /**
         * Resolves ACC<type>, so a type printing as Sharp gives ACCSharp; there is no fallback,
         * and unmatched types log and return null.
         */
        fun accCode(type: AccType): String? {
            return try {
                valueOf("ACC$type").code
            } catch (e: Exception) {
                Logger.getInstance().e("xmlscore.glyphs", "Can not support $type acc")
                return null
            }
        }

        /**
         * Only Time_common and Time_cut exist, so any other symbol logs and returns null.
         */
        fun timeCode(type: TimeSymbol): String? {
            return try {
                valueOf("Time_$type").code
            } catch (e: Exception) {
                Logger.getInstance().e("xmlscore.glyphs", "Can not support Time $type")
                return null
            }
        }
    }
}
