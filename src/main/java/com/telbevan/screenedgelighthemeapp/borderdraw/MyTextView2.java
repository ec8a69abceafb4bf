/*
 * Same as the regular-weight text view but uses Poppins-Medium.ttf. The font is loaded from assets
 * on every construction, and createFromAsset throws if the file is missing.
 */
package com.telbevan.screenedgelighthemeapp.borderdraw;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView2 extends AppCompatTextView {

    public MyTextView2(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
        setCustomFont();
    }

    private void setCustomFont() {
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "Poppins-Medium.ttf");
        setTypeface(customFont);
    }


}
