package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.AMVideoPlayerActivity;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

/**
 * The auto-trigger popup of a stop whose first section is a video. The video cannot play inside
 * the popup: play, or a tap on the popup, opens it in the video player, and the stop then counts
 * as triggered.
 */
public class LocationVideoPopupView extends LocationPopupView implements View.OnClickListener {

    public LocationVideoPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationVideoPopupView(Context context, Tour tour, Stop stop) {
        super(context, tour, stop);

        ImageView playButton = (ImageView) findViewById(R.id.play_pause_btn);
        // MULTIPLY tints the icon with the tour colour while its dark parts stay dark.
        playButton.setColorFilter(TourData.tourColorByTour(tour), PorterDuff.Mode.MULTIPLY);
        playButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.location_video_popup_view;
    }

    @Override
    protected void gotoStop() {
        // Going to the stop means playing its video, so a tap on the popup and the play button do
        // the same.
        play();
    }

    @Override
    public void onClick(View v) {
        play();
    }

    @Override
    public void play() {
        // LocationPopupManager makes a video popup only for a stop whose section 0 is a video.
        AMVideoPlayerActivity.start(getContext(), stop.byLanguage().sections.get(0));
        // Counted only after the player has been started; a popup without a delegate still plays.
        if (triggeredStopDelegate != null) {
            triggeredStopDelegate.addTriggeredStop(this);
        }
    }
}
