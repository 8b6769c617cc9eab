/*
 * Extends the platform Toolbar, while AppCompat's Toolbar is a separate ViewGroup subclass.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for AndroidX AppCompat's Toolbar, over the platform widget. */
public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
