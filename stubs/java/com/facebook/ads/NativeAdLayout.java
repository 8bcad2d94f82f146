/*
 * Stand-in for Facebook Audience Network (com.facebook.ads): the container of a native ad. A plain
 * FrameLayout, so the layouts that hold it inflate; no ad is ever shown in it.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {

    public NativeAdLayout(Context context) {
        super(context);
    }

    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
