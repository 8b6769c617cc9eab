/*
 * Passes the string straight to the view, where accessibility services read it as the view's
 * description.
 */
package adapters;

import android.widget.TextView;

/**
 * Binding adapter: gives a text view its content description.
 */
public final class ContentDescriptionSetter {
    public static void bind(TextView view, String description) {
        view.setContentDescription(description);
    }
}
