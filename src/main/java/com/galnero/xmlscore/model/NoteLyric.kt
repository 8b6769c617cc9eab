package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

//音符歌词
@Serializable
data class NoteLyric(
    val text: String = "",   //歌词文字
    val num: Int = 0,    //绑定的音符(时间辅助)
    val syllabic: String? = null,  //断字
    var align: String? = null,  //对齐调节
    val param: LyricParam
)
