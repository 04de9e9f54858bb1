/*
 * Sets the bold face in each constructor right after the superclass has set up the view.
 */
package me.brasavel.houseclub.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in the default bold typeface. */
public class MyFontTextViewBold extends TextView {

    public MyFontTextViewBold(Context context) {
        super(context);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    public MyFontTextViewBold(Context context, AttributeSet attrs) {
        // This constructor also applies bold, so a view inflated from a layout with attributes is
        // bold too.
        super(context, attrs);
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}
