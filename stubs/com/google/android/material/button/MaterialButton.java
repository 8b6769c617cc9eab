package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Stand-in for Material's MaterialButton, over the platform Button. */
public class MaterialButton extends Button {
    /**
     * Only the platform Button's look is drawn here, without the Material theme styling that the
     * library's MaterialButton applies.
     */
    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
