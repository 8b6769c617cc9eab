package com.galnero.xmlscore.drawscore.drawmeasure

//简谱的横线

data class JianpuBeam(val nn:Int, val x1:Double, val x2:Double, val level:Int )
