/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
@file:JvmName("ScoreFileManagerKt")

package renrevel.library.sheetplayer

import java.security.MessageDigest

fun String.md5(): String {
    val instance = MessageDigest.getInstance("MD5")
    val digest = instance.digest(this.toByteArray(charset = Charsets.UTF_8))
    val builder = StringBuilder(digest.size * 2)
    for (b in digest) {
        // Masking maps a signed byte to 0..255, so -1 gives "ff" and 10 gives "a", which is padded
        // to "0a".
        val digest_byte = java.lang.Integer.toHexString(0x000000FF and b.toInt())
        builder.append(
            if (digest_byte.length < 2) "0$digest_byte" else digest_byte.substring(
                digest_byte.length - 2
            )
        )
    }
    return builder.toString()
}
