/*
 * Pins how ScanConfig and two verifier objects answer fixed inputs: the shared default instance
 * and its field values, what D returns for the codes 6, 5, 4, 1 and 2, and which numbers each
 * verifier accepts.
 */
package app.barcode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanConfigTest {
    @Test
    fun buildsItsDefaultInstance() {
        val config = ScanConfig.DEFAULT_INSTANCE
        assertSame(config, config.D(6, null, null))
        assertEquals(1, config.formatCode)
        assertEquals(1, config.modeCode)
        assertEquals(0, config.itemCount)
        assertEquals("", config.rawValue)
        assertSame(BoundingBox.getDefaultInstance(), config.boundingBox)
        assertTrue(config.D(5, null, null) is MessageBuilder)

        val fresh = config.D(4, null, null) as ScanConfig
        assertNotSame(config, fresh)
        // On a fresh instance, code 1 gives 2 until code 2 runs. After code 2 with a null second
        // argument it gives 0, and after code 2 with a non-null one it gives 1.
        assertEquals(2.toByte(), fresh.D(1, null, null))
        fresh.D(2, null, null)
        assertEquals(0.toByte(), fresh.D(1, null, null))
        fresh.D(2, fresh, null)
        assertEquals(1.toByte(), fresh.D(1, null, null))
    }

    @Test
    fun verifiersAcceptOnlyTheNumbersOfTheirTypes() {
        assertTrue(NonZeroVerifier.INSTANCE.a(256))
        assertFalse(NonZeroVerifier.INSTANCE.a(3))
        assertTrue(PresenceVerifier.INSTANCE.a(12))
        assertFalse(PresenceVerifier.INSTANCE.a(13))
        assertFalse(PresenceVerifier.INSTANCE.a(-1))
    }
}
