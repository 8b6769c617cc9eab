/*
 * Holds one serializable music direction: its type, staff, tick position, text, parameters,
 * optional note and tempo values, and metronome text items. The text, stopx, x1 and x2 properties
 * can change after construction. isMetronome and isSwing are getters, so changing text changes
 * both at once. isSwing compares text with one fixed literal, and isMetronome is also true for the
 * "metronome" type.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

/**
 * 音乐方向元素数据类
 * 包含各种音乐方向的信息
 */
@Serializable
data class MeasureDir(
    /**
     * 方向类型
     */
    val type: String? = null,

    /**
     * 所属音轨
     */
    val staff: Int = 0,

    /**
     * 文本内容
     */
    var text: String? = null,

    /**
     * 内部tick位置
     */
    val tick: Int = 0,

    /**
     * 方向参数
     */
    val param: DirParam = DirParam(),

    /**
     * 是否有线条
     */
    val line: Boolean? = null,

    /**
     * 特殊状态
     */
    val str: String? = null,

    /**
     * X坐标结束位置
     */
    var stopx: Double? = null,

    /**
     * Y坐标结束位置
     */
    val stopy: Double? = null,

    /**
     * 是否摇摆节奏
     */
    val swing: Boolean? = null,

    /**
     * 左侧文本
     */
    val textl: String? = null,

    /**
     * 右侧文本
     */
    val textr: String? = null,

    /**
     * 是否有括号
     */
    val parentheses: Boolean? = null,

    /**
     * 左侧音符
     */
    val notel: Int? = null,
    val notel_dot: Int? = null,

    /**
     * 节拍值
     */
    val value: String? = null,

    /**
     * 右侧音符
     */
    val noter: Int? = null,
    val noter_dot: Int? = null,

    /**
     * 节拍器文本项目
     */
    val items: List<MetronomeTextItem>? = null,

    /**
     * 括号类型
     */
    val enclosure: String? = null
) {
    /**
     * X坐标
     */
    var x1: Double? = null

    /**
     * X坐标结束位置
     */
    var x2: Double? = null

    /**
     * Copies stopx once, when the object is built. Later writes to stopx do not change this value,
     * so it keeps the value passed to the constructor.
     */
    val origStopx: Double? = stopx
    
    /**
     * 检查是否为节拍器
     */
    val isMetronome: Boolean get() = type == "metronome" || isSwing
    
    /**
     * 检查是否为摇摆节奏
     */
    val isSwing: Boolean get() = text == "Swing!  iq=qK  e"
}
