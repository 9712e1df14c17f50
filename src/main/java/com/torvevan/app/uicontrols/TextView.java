package com.torvevan.app.uicontrols;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform TextView with the layout's font attribute applied.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typefaces.applyFont(this, attrs);
    }
}
