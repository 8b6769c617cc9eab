/*
 * Launches CommonLogoutDialog under Robolectric and reads its window's layout attributes to check
 * that it sits as a bottom sheet: full width, height wrapping its content, gravity bottom.
 */
package com.telnotra.rypeilian

import android.view.Gravity
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommonLogoutDialogTest {
    @Test
    fun sheetLiesAtTheBottomFullWidth() {
        // setup() runs create, start and resume, so these attributes are the ones in force after
        // the activity's own setup.
        val attributes = Robolectric.buildActivity(CommonLogoutDialog::class.java).setup().get().window.attributes
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, attributes.width)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, attributes.height)
        assertEquals(Gravity.BOTTOM, attributes.gravity)
    }
}
