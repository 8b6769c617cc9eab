/*
 * Expects verifyWithContext to answer false and readNativeValue to answer -1 both before and after
 * X.enabled is set true; the finally block puts the shared static flag back to false for later
 * tests.
 */
package com.ixtatix.star.codez.jni

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class XTest {
    @Test
    fun refusesWhenOffAndWhenItsNativeLibraryIsMissing() {
        assertFalse(X.verifyWithContext("a,b", null, "c", 1))
        assertEquals(-1, X.readNativeValue("a", 1))
        X.enabled = true
        try {
            assertFalse(X.verifyWithContext("a,b", null, "c", 1))
            assertEquals(-1, X.readNativeValue("a", 1))
        } finally {
            // This runs even when an assertion above fails, so a failing test cannot leave the
            // flag on.
            X.enabled = false
        }
    }
}
