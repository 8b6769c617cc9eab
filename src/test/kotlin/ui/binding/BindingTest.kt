/*
 * Inflates each data-binding layout through its binding, either with the binding's inflate or with
 * DataBindingUtil.inflate, and checks that every binding field holds the view found by the
 * matching id. The feature-detail test also checks the root's tag, and that the texts have been
 * bound once the main looper has run its queue.
 */
package ui.binding

import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import res.R

@RunWith(RobolectricTestRunner::class)
class BindingTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val inflater get() = LayoutInflater.from(context)

    @Test
    fun featureDetailMapsItsViewsAndBindsItsTexts() {
        val binding = FeatureDetailBinding.inflate(inflater)
        val root = binding.root
        assertSame(root.findViewById(R.id.start_button), binding.startButton)
        assertSame(root.findViewById(R.id.action_button), binding.actionButton)
        assertSame(root.findViewById(R.id.scroll_view), binding.scrollView)
        assertSame(root.findViewById(R.id.footer_text), binding.footerText)
        // The binding tags its root with itself, so a search for that tag must stop at the root.
        assertSame(root.findViewWithTag<android.view.View>(binding), root)
        // idle() runs what the main looper has queued, such as a rebind posted while the binding
        // was built, before hasPendingBindings is asked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(binding.hasPendingBindings())
        assertEquals(context.getString(R.string.feature_detail_subtitle), binding.subtitleText.contentDescription)
        assertEquals(context.getString(R.string.feature_detail_description), binding.descriptionText.contentDescription)
    }

    @Test
    fun imageBindingsMapTheirViews() {
        // With a null parent and attachToParent false, the binding's root is the inflated view
        // itself.
        val pair: IconPairBinding = DataBindingUtil.inflate(inflater, R.layout.icon_pair, null, false, null)
        assertEquals(R.id.first_icon, pair.firstIcon.id)
        // The field names don't follow the ids. secondIcon has id icon, and iconView in
        // single_image uses the same id icon.
        assertEquals(R.id.icon, pair.secondIcon.id)
        assertEquals(R.id.container, pair.container.id)
        val single: SingleImageBinding = DataBindingUtil.inflate(inflater, R.layout.single_image, null, false, null)
        assertEquals(R.id.icon, single.iconView.id)
        val frames: TwoFrameImageBinding = DataBindingUtil.inflate(inflater, R.layout.two_frame_image, null, false, null)
        assertEquals(R.id.left_frame, frames.leftFrame.id)
        assertEquals(R.id.right_frame, frames.rightFrame.id)
        assertEquals(R.id.image_view, frames.imageView.id)
    }
}
