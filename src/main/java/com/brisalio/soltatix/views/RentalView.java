package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.soltatix.activity.HomeActivity;

/**
 * The full-screen splash of a rental device. A tap goes on to the home screen and closes the
 * screen that shows the splash.
 */
public class RentalView extends ImageView {

    public RentalView(final Context context, Drawable image) {
        super(context);
        // Black fills the space FIT_CENTER leaves when the image's shape differs from the
        // screen's.
        setBackgroundColor(Color.BLACK);
        setScaleType(ScaleType.FIT_CENTER);
        setImageDrawable(image);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, HomeActivity.class));
                // Only an activity can be finished; from any other context the home screen is
                // started and nothing is closed.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }
}
