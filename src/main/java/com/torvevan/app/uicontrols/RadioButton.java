/*
 * A radio button that applies one of three bundled Comfortaa fonts, chosen by the font attribute
 * of the Button styleable. Unlike the check box, a missing attribute applies no font, so the
 * platform typeface stays until setTypeFace receives 1, 2 or 3.
 */
package com.torvevan.app.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.torvevan.app.R;

public class RadioButton extends android.widget.RadioButton {
    public RadioButton(Context context) {
        super(context);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Button);
        // The default of 0 falls into the default branch of setTypeFace, which returns without
        // changing anything.
        int font = ta.getInt(R.styleable.Button_font, 0);
        setTypeFace(font);
        ta.recycle();
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Button);
        int font = ta.getInt(R.styleable.Button_font, 0);
        setTypeFace(font);
        ta.recycle();
    }

    /**
     * Codes 1 to 3 select bold, light and regular; the typeface is set only when the lookup
     * returns non-null.
     */
    public void setTypeFace(int font) {
        String fontName = "";
        switch (font) {
            case 1:
                fontName = "ComfortaaBold.ttf";
                break;
            case 2:
                fontName = "ComfortaaLight.ttf";
                break;
            case 3:
                fontName = "ComfortaaRegular.ttf";
                break;
            default:
                return;
        }
        Typeface myTypeFace = Typefaces.get(getContext(), "fonts/"+fontName);
        if (myTypeFace != null) {
            setTypeface(myTypeFace);
        }
    }
}
