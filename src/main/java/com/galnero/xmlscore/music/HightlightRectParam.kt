package com.galnero.xmlscore.music

// body color and border color
data class HightlightRectParam(val bodyColor: Int?, val borderColor: Int?)
