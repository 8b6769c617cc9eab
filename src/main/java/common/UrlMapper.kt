/*
 * One shared instance is created lazily. Each raw URL is resolved once and then served from the
 * map until clear().
 */
package common

/**
 * Turns the URL a page was asked to load into the one the WebView loads: trimmed, and null when
 * blank. Resolved URLs are remembered until clear().
 */
class UrlMapper private constructor() {
    companion object {
        val instance by lazy { UrlMapper() }
    }

    private val resolved = HashMap<String, String?>()

    /**
     * Kotlin's getOrPut treats a stored null as missing, so a blank URL is computed again on every
     * call instead of being cached.
     */
    fun resolve(rawUrl: String): String? = resolved.getOrPut(rawUrl) { rawUrl.trim().ifEmpty { null } }

    fun clear() {
        resolved.clear()
    }
}
