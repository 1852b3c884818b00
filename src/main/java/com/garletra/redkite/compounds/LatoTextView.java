/*
 * A text view whose setTypeface(Typeface, int) always applies Lato-Regular.ttf, loaded from the
 * app's assets, instead of the typeface it is given.
 */
package com.garletra.redkite.compounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LatoTextView extends AppCompatTextView {

    public LatoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public LatoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LatoTextView(Context context) {
        super(context);
    }

    /**
     * Both the incoming typeface and the style are discarded. The font file is read from assets on
     * every call and applied without a style.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {


            tf = Typeface.createFromAsset(getContext().getAssets(),"Lato-Regular.ttf");

        super.setTypeface(tf);

    }
}
