/*
 * Pairs a drawing operation with the items it acts on.
 */
package com.galnero.xmlscore.drawscore

data class DrawOpr(val opr: Opr, val params: List<DrawItem>)
