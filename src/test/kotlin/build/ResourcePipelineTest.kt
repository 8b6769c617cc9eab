/*
 * Proves through Robolectric that the ids in res.R and in the library's R classes reach real
 * packed resources, and pins two hex formatters.
 */
package build

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser
import renrevel.library.midiconnector.ByteHexFormatter
import renrevel.library.midiconnector.HexByteFormatter

/** The aapt pipeline: generated res.R and the first commit's hand-written R ids resolve to packed resources. */
@RunWith(RobolectricTestRunner::class)
class ResourcePipelineTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun pinnedIdsOfTheFirstCommitResolve() {
        // The two R classes must agree on this array's id.
        assertEquals(res.R.array.uuidListForService, renrevel.library.midiconnector.R.array.uuidListForService)
        val services = ctx.resources.getStringArray(renrevel.library.midiconnector.R.array.uuidListForService)
        assertTrue(services.isNotEmpty())
        // fromString throws on a malformed string, so the first entry must be a valid UUID.
        java.util.UUID.fromString(services[0])
        val xml = ctx.resources.getXml(com.zalnelor.sdk.R.xml.pulu_network_security_config)
        while (xml.eventType != XmlPullParser.START_TAG) xml.next()
        assertEquals("network-security-config", xml.name)
    }

    @Test
    fun hexFormattersMaskTheSign() {
        // -1 prints as ff, so the sign bits are masked off; the two formatters also use different
        // letter case.
        assertEquals("ff", ByteHexFormatter(-1))
        assertEquals("0A", HexByteFormatter(10))
    }
}
