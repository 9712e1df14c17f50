package com.torvevan.app.uicontrols;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform Button with the layout's font attribute applied.
 */
public class Button extends android.widget.Button {

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typefaces.applyFont(this, attrs);
    }
}
