/*
 * This is a ScrollView, while the library's class extends FrameLayout, so instanceof ScrollView
 * checks differ.
 */
package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for AndroidX NestedScrollView, over the platform widget. */
public class NestedScrollView extends android.widget.ScrollView {
    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
