/*
 * A LinearLayout subclass with no behaviour of its own: each constructor only calls its
 * superclass, and the three-argument one drops defStyle and uses the two-argument form.
 */
package com.albetra.feimaor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomRelativeLayout extends LinearLayout {

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context) {
        super(context);
    }
}
