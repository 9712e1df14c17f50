package com.torvevan.app.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.torvevan.app.R;

import java.util.HashMap;

/**
 * Caches the typefaces loaded from assets, so each font file is read once.
 */
public class Typefaces {

    private static final HashMap<String, Typeface> CACHE = new HashMap<>();

    /**
     * Returns null when the asset can't be loaded.
     */
    public static Typeface get(Context context, String assetPath) {
        synchronized (CACHE) {
            if (!CACHE.containsKey(assetPath)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CACHE.put(assetPath, typeface);
            }
            return CACHE.get(assetPath);
        }
    }

    /**
     * Applies the layout's font attribute the way CheckBox and RadioButton do: 1 to 3 select bold,
     * light or regular; without the attribute, or with a face that can't be loaded, the view keeps
     * the platform typeface.
     */
    static void applyFont(android.widget.TextView view, AttributeSet attrs) {
        TypedArray ta = view.getContext().obtainStyledAttributes(attrs, R.styleable.Button);
        int font = ta.getInt(R.styleable.Button_font, 0);
        ta.recycle();
        String[] fontNames = {"ComfortaaBold.ttf", "ComfortaaLight.ttf", "ComfortaaRegular.ttf"};
        if (font >= 1 && font <= fontNames.length) {
            Typeface typeface = get(view.getContext(), "fonts/" + fontNames[font - 1]);
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
