/*
 * Names the articulation, ornament, technique and instrument-specific marks a note can carry, and
 * turns their text names into enum values. Lookup first tries the exact entry name, then a fixed
 * table of hyphenated spellings. Anything else is logged and returns none.
 */
package com.galnero.xmlscore.model

import app.logging.Logger

enum class ArtType {
    /**
     * none is also the fallback for unknown names, so a result of none cannot be told apart from
     * an explicit "none" input.
     */
    none,
    accent,
    strong_accent,
    staccato,
    tenuto,
    detached_legato,
    staccatissimo,
    spiccato,
    scoop,
    plop,
    breath_mark,
    caesura,
    stress,
    unstress,
    other_articulation,

    trill_mark,
    turn,
    delayed_turn,
    inverted_turn,
    delayed_inverted_turn,
    vertical_turn,
    shake,
    wavy_line,
    mordent,
    inverted_mordent,
    schleifer,
    other_ornament,

    up_bow,
    down_bow,
    open_string,
    thumb_position,//大拇指
    fingering,//括号内标出的指法
    pluck,//挑弦 拨弦
    double_tongue,//花舌
    triple_tongue,
    snap_pizzicato,//拨玩带离开指板
    fret,
    string,
    hammer_on,//勒弦
    pull_off,//钩弦
    bend,
    tap,
    heel,
    toe,
    fingernails,//指甲
    hole,
    arrow,
    handbell,//照铃
    other_technical,

    textArt,
    arpeggiate,
    fermata,
    slur,
    tied,
    slide,
    glissando,
    tuplet,
    accent_staccato,
    accent_tenuto,
    fret_string,

    accidental_mark,//修饰音标记
    harmonic, // 自然泛音和人工泛音
    stopped, //闭音
    half_muted, //半闭音
    doit, //上滑
    falloff, //下滑
    parenLeftTall, //上滑音
    parenRightTall, //上滑音
    bracketLeftTall, //附点滑音
    bracketRightTall, //附点滑音

    bracketLeftSmall, //颤音 开口
    bracketRightSmall, //颤音 关口

    //古乐特有
    T, K, H, V, OV, //标准古乐颤音标注
    circleBreath, //换气

    slideup,
    slidedown,

    huashe,
    duoyin,
    dieyin,
    dayin,
    dayinding,
    rouyin,
    h,
    chanyin,
    qianwanyin,
    houwanyin,
    sanduwanyin,
    pingChan,
    ruoChan,
    qiangChan,

    luoboQidong,
    luoboStar1,
    luoboStarSharp,
    luoboStarFlat,
    luoboStarSharpFlat,
    luoboStar2,
    luoboStar12,

    ZhengWipe,
    ZhengGuazou,
    ZhengArrowUp,
    ZhengArrowDown,
    ZhengArrowDownRight,
    ZhengRoundArrowUpRight,
    ZhengTuo,

    dianzhiHuayin,
    huiHuayinUp,
    huiHuayinDown,
    boxian, //波音

    xuZhiChanYin,
    chaZhiJiQiao,
    houBoYin,

    /**
     * artType never produces Other on a failed lookup, because unrecognised names map to none
     * instead.
     */
    Other;

    companion object {
        /**
         * An exact, case-sensitive match on the entry name comes first, so underscored spellings
         * such as "strong_accent" and names like "T" or "huashe" resolve here.
         */
        fun artType(type: String): ArtType {
            return try {
                ArtType.valueOf(type)
            } catch (e: Exception) {
                // Only the hyphenated spellings listed below are translated. For example,
                // "detached-legato" becomes detached_legato, while "half-muted" or "fret-string"
                // are not listed and end as none.
                when (type) {
                    "delayed-turn" -> delayed_turn
                    "open-string" -> open_string
                    "double-tongue" -> double_tongue
                    "vertical-turn" -> vertical_turn
                    "inverted-turn" -> inverted_turn
                    "up-bow" -> up_bow
                    "other-technical" -> other_technical
                    "hammer-on" -> hammer_on
                    "accidental-mark" -> accidental_mark
                    "thumb-position" -> thumb_position
                    "triple-tongue" -> triple_tongue
                    "inverted-mordent" -> inverted_mordent
                    "other-ornament" -> other_ornament
                    "detached-legato" -> detached_legato
                    "other-articulation" -> other_articulation
                    "delayed-inverted-turn" -> delayed_inverted_turn
                    "breath-mark" -> breath_mark
                    "strong-accent" -> strong_accent
                    "down-bow" -> down_bow
                    "pull-off" -> pull_off
                    "trill-mark" -> trill_mark
                    "snap-pizzicato" -> snap_pizzicato
                    "wavy-line" -> wavy_line
                    else -> {
                        // The failure is logged rather than thrown, so callers always get a value
                        // and must treat none as unknown.
                        Logger.getInstance().e("xmlScore", "unknown art type $type")
                        none
                    }
                }
            }
        }
    }
}
