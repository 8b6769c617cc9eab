/*
 * Barline styles: none, a regular or dashed line, or light and heavy pairs.
 */
package com.galnero.xmlscore.model

enum class BarlineType { None, Regular, Dashed, LightLight, LightHeavy, HeavyLight }
