/*
 * Text view that loads Poppins-Regular.ttf from the app assets and applies it in its constructor.
 * The two-argument constructor is the one that layout inflation calls.
 */
package com.telbevan.screenedgelighthemeapp.borderdraw;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {

    public MyTextView(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
        setCustomFont();
    }

    private void setCustomFont() {
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "Poppins-Regular.ttf");
        setTypeface(customFont);
    }

}
