/*
 * Only the XML constructor is here. The library also offers one that takes just a Context.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for AndroidX ConstraintLayout (no constraints solved: children lie as in a FrameLayout), over the platform widget. */
public class ConstraintLayout extends android.widget.FrameLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
