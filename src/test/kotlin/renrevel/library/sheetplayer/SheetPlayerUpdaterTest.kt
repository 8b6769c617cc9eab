/*
 * Checks where SheetPlayerUpdater serves its files from. With no config.json under
 * filesDir/sheetplayer, the version is 0 and the bundled asset path is served. A local config with
 * version 3 moves serving to that local directory, and a config that does not parse counts as
 * version 0 again.
 */
package renrevel.library.sheetplayer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SheetPlayerUpdaterTest {
    @Test
    fun localConfigNewerThanTheAssetsIsServed() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(0, SheetPlayerUpdater.version(ctx))
        assertEquals("/android_asset/sheetplayer", SheetPlayerUpdater.serverPath(ctx))
        val local = File(ctx.filesDir, "sheetplayer/config.json")
        local.parentFile!!.mkdirs()
        local.writeText("""{"version": 3}""")
        assertEquals(3, SheetPlayerUpdater.version(ctx))
        assertEquals(local.parentFile!!.absolutePath, SheetPlayerUpdater.serverPath(ctx))
        local.writeText("not json")
        assertEquals(0, SheetPlayerUpdater.version(ctx))
    }
}
