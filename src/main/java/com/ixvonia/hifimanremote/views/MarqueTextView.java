/*
 * Text view that behaves as AppCompatTextView except for isFocused, which it overrides.
 */
package com.ixvonia.hifimanremote.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueTextView extends AppCompatTextView {
    /**
     * The three constructors only pass their arguments on, so the view can be built in code or
     * from XML, with or without a style.
     */
    public MarqueTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public MarqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueTextView(Context context) {

        super(context);
    }

    // Always report focus so the marquee keeps scrolling.
    @Override
    public boolean isFocused() {
        return true;
    }
}
