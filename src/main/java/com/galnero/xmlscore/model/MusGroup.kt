/*
 * Serializable group whose string type becomes a GroupType at construction; an unknown name is
 * logged and leaves groupType at none.
 */
package com.galnero.xmlscore.model

import app.logging.Logger
import kotlinx.serialization.Serializable

@Serializable
data class MusGroup(
	val p1 : Int = 0,
	val p2 : Int = 0,
	private val type : String = "none",
	val name : String? = null
) {

	var groupType: GroupType = GroupType.none

	init {
		try {
			groupType = GroupType.valueOf(type)
		}
		catch (e: Exception) {
			Logger.instance.error("xmlScore", "Error unknown group type: $type")
		}
	}


}
