/*
 * Groups five optional Int colors; only correctColor can be reassigned later.
 */
package renrevel.library.ai

data class IAiParams(
    var correctColor: Int? = null,
    val skipColor: Int? = null,
    val wrongColor: Int? = null,
    val missColor: Int? = null,
    val rythmErrorColor: Int? = null
)
