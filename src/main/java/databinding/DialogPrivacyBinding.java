/*
 * inflate builds the dialog_privacy view tree and keeps its root together with the agree and
 * disagree buttons. The caller shows getRoot() and attaches handlers to the buttons.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import res.R;

/**
 * The views of the dialog_privacy layout.
 */
public final class DialogPrivacyBinding {
    private final View rootView;
    public final Button agreeButton;
    public final Button disagreeButton;

    private DialogPrivacyBinding(View rootView, Button agreeButton, Button disagreeButton) {
        this.rootView = rootView;
        this.agreeButton = agreeButton;
        this.disagreeButton = disagreeButton;
    }

    public View getRoot() {
        return rootView;
    }

    public static DialogPrivacyBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent, so the caller places the root into its dialog
        // itself.
        View root = inflater.inflate(R.layout.dialog_privacy, null, false);
        // The buttons are looked up by id in the inflated tree, so a layout without those ids
        // leaves the fields null.
        return new DialogPrivacyBinding(root, root.findViewById(R.id.agree_button), root.findViewById(R.id.disagree_button));
    }
}
