package com.torvevan.app.uicontrols;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform Switch with the layout's font attribute applied.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typefaces.applyFont(this, attrs);
    }
}
