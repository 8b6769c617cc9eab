/*
 * Collects the playing techniques used in a score into title.artTechs, each as a TitleTech with a
 * display name and a width. checkSaxTechs walks every part, measure and note, looking at note
 * articulations and at the pairs on each note's elems. Only types listed in allShowTechs or
 * allShowPairs are considered. getArtInfo and getPairInfo look up the base name and width in
 * artTechInfos or pairTechInfos, and may swap the name for an instrument-specific one when the
 * score title contains an instrument string. The pass runs only while title.artTechs is null, and
 * it can leave it null when nothing worth showing is found.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.ArtType
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.model.PairType
import com.galnero.xmlscore.model.TitleTech

/**
 * Note articulations are collected only if their type is listed here, so types that appear only in
 * artTechInfos (such as mordent, turn, wavy_line, doit, duoyin and rouyin) never reach the title.
 */
private val allShowTechs = listOf(
    ArtType.K,
    ArtType.T,
    ArtType.h,
    ArtType.H,
    ArtType.dieyin,
    ArtType.dayin,
    ArtType.dayinding,
    ArtType.inverted_mordent,
    ArtType.trill_mark,
    ArtType.falloff,
    ArtType.huashe,

    ArtType.pingChan,
    ArtType.ruoChan,
    ArtType.qiangChan,
    ArtType.qianwanyin,
    ArtType.houwanyin,
    ArtType.sanduwanyin,
    ArtType.boxian,
    ArtType.chanyin,

    ArtType.V,
    ArtType.staccatissimo,

    //luobo
    ArtType.luoboQidong,
    ArtType.luoboStar1,
    ArtType.luoboStarSharp,
    ArtType.luoboStarFlat,
    ArtType.luoboStarSharpFlat,
    ArtType.luoboStar2,
    ArtType.luoboStar12,
    ArtType.xuZhiChanYin,  //虚指颤音
    ArtType.slideup,
    ArtType.slidedown,
)

/**
 * If the only collected technique has one of these types and no pair was found, artTechs is set to
 * null instead of a one-item list.
 */
private val dontShowOnlyThisOne = setOf(ArtType.inverted_mordent, ArtType.trill_mark, ArtType.staccatissimo)

/**
 * Pair types that are collected from note elems; each must also have an entry in pairTechInfos or
 * getPairInfo returns null.
 */
private val allShowPairs = listOf(
    PairType.tremolo,
)


// technique type -> (display name, display width)
private val artTechInfos = mapOf(
    Pair(ArtType.K, Pair("库音", 0.6)),
    Pair(ArtType.T, Pair("吐音", 0.6)),
    Pair(ArtType.h, Pair("滑音", 0.6)),
    Pair(ArtType.dieyin, Pair("叠音", 1.0)),
    Pair(ArtType.dayin, Pair("打音", 1.0)),
    Pair(ArtType.dayinding, Pair("打音", 0.6)),
    Pair(ArtType.mordent, Pair("波音", 1.5)),
    Pair(ArtType.inverted_mordent, Pair("波音", 1.5)),
    Pair(ArtType.turn, Pair("回音", 0.6)),
    Pair(ArtType.trill_mark, Pair("指颤", 1.0)),
    Pair(ArtType.wavy_line, Pair("颤音", 0.6)),
    Pair(ArtType.doit, Pair("上滑音", 0.6)),
    Pair(ArtType.falloff, Pair("抹音", 1.0)),
    Pair(ArtType.huashe, Pair("花舌", 0.6)),
    Pair(ArtType.H, Pair("喉音", 0.8)),
    Pair(ArtType.chanyin, Pair("颤音", 1.2)),
    Pair(ArtType.pingChan, Pair("平颤", 1.5)),
    Pair(ArtType.ruoChan, Pair("下历音", 1.2)),
    Pair(ArtType.qiangChan, Pair("上历音", 1.2)),
    Pair(ArtType.qianwanyin, Pair("前弯音", 1.0)),
    Pair(ArtType.houwanyin, Pair("后弯音", 1.0)),
    Pair(ArtType.sanduwanyin, Pair("三度弯音", 1.2)),
    Pair(ArtType.boxian, Pair("拨弦", 0.6)),
    Pair(ArtType.slideup, Pair("上滑音", 0.6)),
    Pair(ArtType.slidedown, Pair("下滑音", 0.6)),
    Pair(ArtType.duoyin, Pair("剉音", 0.6)),
    Pair(ArtType.rouyin, Pair("柔音", 0.6)),
    Pair(ArtType.V, Pair("换气", 0.6)),
    Pair(ArtType.staccatissimo, Pair("顿音", 0.6)),

    // luobo
    Pair(ArtType.luoboStar1, Pair("花舌", 0.8)),
    Pair(ArtType.luoboStar2, Pair("智能和声", 1.4)),
    Pair(ArtType.luoboStar12, Pair("智能和弦", 1.4)),
    Pair(ArtType.luoboStarSharp, Pair("大三和弦", 1.0)),
    Pair(ArtType.luoboStarFlat, Pair("小三和弦", 1.2)),
    Pair(ArtType.luoboStarSharpFlat, Pair("属七和弦", 1.5)),
    Pair(ArtType.luoboQidong, Pair("气动花舌", 1.2)),
    Pair(ArtType.xuZhiChanYin, Pair("虚指颤音", 1.2)),

    )

/**
 * Base name and width for pair techniques; getPairInfo may rename tremolo from the title but keeps
 * the 0.5 width.
 */
private val pairTechInfos = mapOf(
    Pair(PairType.tremolo, Pair("震音", 0.5)),
)

// instrument-specific names for luobo techniques, matched against the score title
private val luoboStar1Names = listOf(
    LuoboTechInfo(
        ArtType.luoboStar1,
        "和声",
        listOf(
            "流行高音萨克斯", "双簧管", "英国管", "巴松", "流行小号",
            "铜管齐奏", "弦乐齐奏", "竖琴", "笙", "板胡", "女声"
        )
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "喉音",
        listOf("爵士高音萨克斯", "流行中音萨克斯", "爵士中音萨克斯", "次中音萨克斯", "上低音萨克斯", "金锣狂舞")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "拨弦",
        listOf("提琴")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "延音",
        listOf("吉他", "尤克里里", "电贝司")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "滚奏",
        listOf("定音鼓")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "震音",
        listOf("颤音琴", "马林巴", "钟琴")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "抖弓",
        listOf("二胡", "大师京胡")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "轮指",
        listOf("琵琶", "扬琴")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "摇指",
        listOf("古筝")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "泛音",
        listOf("古琴")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "特殊技法",
        listOf("打击乐")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "特效",
        listOf("电子鼓")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "气冲音",
        listOf("大师洞箫")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "哭音",
        listOf("埙")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "保持音",
        listOf("大师葫芦丝", "马头琴", "西塔琴", "苏格兰风笛", "马头琴")
    ),
    LuoboTechInfo(
        ArtType.luoboStar1,
        "和弦",
        listOf("管风琴", "手风琴")
    ),
    LuoboTechInfo(
        ArtType.luoboStar2,
        "和弦",
        listOf("弦乐齐奏", "竖琴", "女声", "排箫", "音乐盒")
    ),
    LuoboTechInfo(
        ArtType.luoboStar2,
        "泛音",
        listOf("钢弦吉他")
    ),
    LuoboTechInfo(
        ArtType.luoboStar2,
        "波音",
        listOf("大师洞箫")
    ),
    LuoboTechInfo(
        ArtType.luoboStar2,
        "碎吐",
        listOf("大师葫芦丝")
    ),
    LuoboTechInfo(
        ArtType.luoboStar2,
        "呼舌",
        listOf("笙")
    ),
    LuoboTechInfo(
        ArtType.luoboStar12,
        "震音",
        listOf("提琴")
    ),
    LuoboTechInfo(
        ArtType.luoboStar12,
        "和声",
        listOf("大师洞箫")
    ),
    LuoboTechInfo(
        ArtType.luoboStar12,
        "指颤",
        listOf("大师葫芦丝")
    ),
    LuoboTechInfo(
        ArtType.luoboStar12,
        "自动轮指",
        listOf("琵琶", "扬琴")
    ),
    LuoboTechInfo(
        ArtType.luoboStar12,
        "自动摇指",
        listOf("古筝")
    ),
    LuoboTechInfo(
        ArtType.luoboQidong,
        "喉音",
        listOf("萨克斯", "口琴", "金锣狂舞")
    ),
)

fun MusScoreData.checkSaxTechs() {
    // A non-null value, even an empty list, skips the whole pass. A null result from an earlier
    // run leaves the field null, so a later call scans the score again.
    if (title.artTechs != null) return
    var hasPair = false
    val arts = mutableSetOf<TitleTech>()
    parts.forEach { part ->
        part.measures.forEach { mm ->
            mm.notes.forEach { nn ->
                nn.arts?.forEach { aa ->
                    if (allShowTechs.contains(aa.artType)) {
                        // The instrument-specific name is resolved per articulation from the
                        // title, so every occurrence of one type in a score gets the same
                        // TitleTech.
                        val h = getArtInfo(title.title, aa.artType)
                        if (h != null) arts.add(h)
                    }
                }
                // Pair techniques are found on the note's elems, not on the note's arts.
                nn.elems?.forEach { eee ->
                    eee.pairs?.forEach { pp ->
                        if (allShowPairs.contains(pp.pairType)) {
                            val h = getPairInfo(title.title, pp.pairType)

                            if (h != null) {
                                // hasPair records that at least one pair technique was collected;
                                // this keeps the result even when it holds only that one entry.
                                if (!hasPair) hasPair = true
                                arts.add(h)
                            }
                        }
                    }
                }
            }
        }
    }

    // a single technique from dontShowOnlyThisOne is not shown on its own
    title.artTechs = if (hasPair || arts.count() > 1 || arts.count() == 1 && !dontShowOnlyThisOne.contains(arts.first().artType))
        // Example: a score whose only collected technique is trill_mark yields null; trill_mark
        // plus K yields two entries; a lone tremolo yields one entry because hasPair is set.
        arts.toList() else null
}

/**
 * Returns null for types missing from artTechInfos. Otherwise it starts from the base name and, if
 * a title is given, takes the name of the first luoboStar1Names entry whose art matches and any of
 * whose instrument strings is a substring of the title. Width always comes from artTechInfos.
 * Example: luoboStar1 with a title containing "爵士高音萨克斯" misses the first entry, which lists only
 * "流行高音萨克斯", matches the second and becomes "喉音" at width 0.8.
 */
private fun getArtInfo(title: String?, artType: ArtType): TitleTech? {
    val it = artTechInfos[artType]
    if (it != null) {
        var name = it.first
        if (title != null) {
            for (info in luoboStar1Names) {
                // Inside firstOrNull, `it` is the instrument string and shadows the outer map
                // value. List order decides ties: luoboStar1 with a "弦乐齐奏" title takes the first
                // match, "和声".
                if (artType == info.art && info.instuments.firstOrNull { title.contains(it) } != null) {
                    name = info.name
                    break
                }
            }
        }
        return TitleTech(name, it.second, artType)
    } else return null
}

/**
 * Returns null for pair types without an entry. Tremolo becomes "摇指" when the title contains "古筝",
 * otherwise "轮指" when it contains "琵琶"; a title containing both gets "摇指".
 */
private fun getPairInfo(title: String?, pairType: PairType): TitleTech? {
    val q = pairTechInfos[pairType] ?: return null
    var name = q.first
    if (pairType == PairType.tremolo) {
        title?.let {
            if (it.contains("古筝")) {
                name = "摇指"
            } else if (it.contains("琵琶")) {
                name = "轮指"
            }
        }
    }
    return TitleTech(name, q.second, pairType = pairType)
}
