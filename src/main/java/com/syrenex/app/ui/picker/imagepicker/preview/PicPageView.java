/*
 * A RelativeLayout subclass that adds no behaviour of its own; each of its three constructors
 * passes its arguments unchanged to the matching RelativeLayout constructor.
 */
package com.syrenex.app.ui.picker.imagepicker.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PicPageView extends RelativeLayout {

    public PicPageView(Context context) {
        super(context);
    }

    public PicPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PicPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
