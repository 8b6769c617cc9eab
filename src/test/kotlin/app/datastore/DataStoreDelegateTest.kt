/*
 * Checks the app's dataStore delegate on Robolectric. The file it writes under filesDir must parse
 * with PreferenceMapParser, and a corruption handler must turn an unreadable file into empty
 * preferences.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

private val Context.settings by dataStore("settings")
private val Context.broken by dataStore("broken", ReplaceFileCorruptionHandler { emptyPreferences() })

@RunWith(RobolectricTestRunner::class)
class DataStoreDelegateTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val count = intPreferencesKey("count")

    @Test
    fun writesPreferencesToAFileUnderTheFilesDir() = runBlocking {
        ctx.settings.edit { it[count] = 3 }
        assertEquals(3, ctx.settings.data.first()[count])
        // The path pins the delegate's layout: datastore/NAME.preferences_pb under filesDir.
        val file = File(ctx.filesDir, "datastore/settings.preferences_pb")
        assertEquals(3, file.inputStream().use { PreferenceMapParser.parseFrom(it) }.preferencesMap["count"]!!.integer)
    }

    @Test
    fun aCorruptFileIsReplaced() = runBlocking {
        val file = ctx.preferencesFile("broken")
        file.parentFile!!.mkdirs()
        // The parser rejects these bytes, as the next line asserts, so the store starts from a
        // corrupt file.
        file.writeBytes(byteArrayOf(0x0f, 0x7f))
        assertThrows(CorruptionException::class.java) { file.inputStream().use { PreferenceMapParser.parseFrom(it) } }

        // On the first read the handler's emptyPreferences replaces the corrupt content, so the
        // read does not fail.
        assertTrue(ctx.broken.data.first().asMap().isEmpty())
        ctx.broken.edit { it[count] = 1 }
        // The edit rewrites the same file, which now parses cleanly with the new value.
        assertEquals(1, file.inputStream().use { PreferenceMapParser.parseFrom(it) }.preferencesMap["count"]!!.integer)
    }
}
