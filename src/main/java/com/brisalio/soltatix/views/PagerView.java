package com.brisalio.soltatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The strip of page dots under the home screen's tour cards. The home screen adds one dot per
 * card and selects the dot of the card in front; the strip lays them out in a centred row.
 */
public class PagerView extends LinearLayout {

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so these override any orientation or gravity given in the layout XML.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }
}
