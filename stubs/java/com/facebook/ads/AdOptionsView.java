/*
 * Stand-in for Facebook Audience Network (com.facebook.ads): the ad-choices icon shown beside a
 * native ad. It draws one info icon in the colour and size it is given; it is only built after an
 * ad has loaded, which never happens with the stand-ins.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    private final ImageView iconView;

    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
        setOrientation(HORIZONTAL);
        iconView = new ImageView(context);
        iconView.setImageResource(android.R.drawable.ic_dialog_info);
        addView(iconView);
    }

    public void setIconColor(int color) {
        iconView.setColorFilter(color);
    }

    /** Only the icon is drawn, so single-icon mode changes nothing here. */
    public void setSingleIcon(boolean singleIcon) {
    }

    public void setIconSizeDp(int sizeDp) {
        int px = Math.round(sizeDp * getResources().getDisplayMetrics().density);
        iconView.setLayoutParams(new LayoutParams(px, px));
    }
}
