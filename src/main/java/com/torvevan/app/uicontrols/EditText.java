package com.torvevan.app.uicontrols;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform EditText with the layout's font attribute applied.
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typefaces.applyFont(this, attrs);
    }
}
