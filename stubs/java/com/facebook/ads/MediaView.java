/*
 * Stand-in for Facebook Audience Network (com.facebook.ads): the view that shows an ad's icon or
 * media. A plain FrameLayout, so the ad layouts inflate; no ad media is ever shown in it.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void destroy() {
        removeAllViews();
    }
}
