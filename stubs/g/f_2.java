package g;

import android.app.Dialog;
import android.content.Context;

/** Stand-in for AndroidX AppCompatDialog (minified): the platform's Dialog with a theme. */
public class f_2 extends Dialog {
    public f_2(Context context, int theme) {
        super(context, theme);
    }
}
