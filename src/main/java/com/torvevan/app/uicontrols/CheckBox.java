/*
 * A check box that applies one of three bundled Comfortaa fonts, chosen by the font attribute of
 * the Button styleable. Inflated instances get the regular weight when the attribute is absent.
 * Instances created in code keep the platform typeface until setTypeFace is called.
 */
package com.torvevan.app.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.torvevan.app.R;

public class CheckBox extends android.widget.CheckBox {
    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Button);
        // A missing attribute yields 3, so inflated check boxes default to the regular weight.
        int font = ta.getInt(R.styleable.Button_font, 3);
        setTypeFace(font);
        ta.recycle();
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Button);
        int font = ta.getInt(R.styleable.Button_font, 3);
        setTypeFace(font);
        ta.recycle();
    }

    /**
     * Maps 1, 2 and 3 to bold, light and regular; any other code returns early and leaves the
     * current typeface.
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
