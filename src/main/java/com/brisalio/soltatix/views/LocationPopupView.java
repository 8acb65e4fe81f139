/*
 * A map pop-up card for a tour stop: it shows the stop's themed background, optional stop code, a
 * thumbnail, a title and, for quiz or question stops, a points score. All of this is built once in
 * the constructor from the tour and stop. After that the owner keeps the card current through
 * updateDistance, which also drives isOutOfRange and the distance ordering in compareTo. Tapping
 * the card or its close button reports to an optional LocationTriggeredStopDelegate, and a tap on
 * the card also opens the stop.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.controller.LocationTriggeredStopDelegate;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.QuestionModel;
import com.brisalio.soltatix.data.QuizModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationPopupView extends FrameLayout implements Comparable
{
    protected Stop stop;
    protected Tour tour;

    /**
     * Starts at the largest double, so until updateDistance is called the card sorts as the
     * farthest, and on non-beacon tours it counts as out of range.
     */
    private double distance = Double.MAX_VALUE;

    protected boolean isFront = false;

    /**
     * Optional; while it is null, taps and dismissals notify no one.
     */
    protected LocationTriggeredStopDelegate triggeredStopDelegate;

    /**
     * Used when inflated from XML: stop stays null, so initLayout sets only the background and
     * returns early.
     */
    public LocationPopupView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLayout();
    }

    public LocationPopupView(final Context context, final Tour tour, final Stop stop)
    {
        super(context);

        // Assigned before initLayout, because initLayout reads both the stop and the tour.
        this.stop = stop;
        this.tour = tour;
        initLayout();
    }

    public void makeFront()
    {
        isFront = true;
    }

    protected void gotoStop()
    {
        HomeActivity.goToStop(this.getContext(), this.stop.uid, this.tour.uid);
    }

    private void initLayout()
    {
        int bgRes = R.drawable.map_auto_trigger_bg;
        // The default background drawable is replaced only when the current theme defines a
        // "background" image for the auto-trigger entry.
        Theme.Themable t = AMTheme.getCurrentTheme().getThemable("tour_nav", "autotrigger_background");
        if(t!=null && t.image.get("background")!=null)
        {
            bgRes = t.image.get("background");
        }
        setBackgroundResource(bgRes);

        // With no stop there is nothing to fill in, so the child layout is never inflated.
        if(this.stop == null)
        {
            return;
        }
        // getLayoutId is called from the constructor, so an override runs before the subclass's
        // own fields are initialised.
        inflate(this.getContext(), getLayoutId(), this);

        findViewById(R.id.popup_layout).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // let the delegate know we were launched by clicking the bubble
                if(triggeredStopDelegate != null)
                {
                    triggeredStopDelegate.willLaunchStop(LocationPopupView.this);
                }

                // The delegate is told first, so it learns that the stop was launched from this
                // card before navigation starts.
                gotoStop();
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hands the card to the delegate through onDismiss.
                onDismiss();
            }
        });

        final TextView headerCodeView = (TextView)findViewById(R.id.header_code_label);
        final TextView headerDistanceView = (TextView)findViewById(R.id.header_distance_label);
        headerDistanceView.setTextColor(TourData.tourColorByTour(this.tour));
        headerDistanceView.setText("");

        // The code label and divider are made visible only when the stop has a non-empty code and
        // the config enables codes in info windows; otherwise they keep their layout defaults.
        String stopCode = AMConfig.stopNumberMap(tour, stop, false);
        if(!TextUtils.isEmpty(stopCode))
        {
            if(AMConfig.isMapInfoWindowStopCodeEnabled())
            {
                findViewById(R.id.header_divider).setVisibility(View.VISIBLE);
                headerCodeView.setVisibility(View.VISIBLE);
                headerCodeView.setText(stopCode);
            }
        }

        // Video cards get no thumbnail, and audio cards cap it at 36dp high.
        if(!(this instanceof LocationVideoPopupView))
        {
            long imageId = StopGridView.getFirstAvilableImageIdForStop(this.stop);
            File file = Datastore.getFile(imageId);
            FileImageView imageView = (FileImageView)findViewById(R.id.dialog_thumb);
            if(this instanceof LocationAudioPopupView)
            {
                imageView.setMaxHeight(Platform.pxFromDp(36, getContext()));
            }
            // No image id resolves to no file, so the thumbnail is hidden. A known file that is
            // not yet on disk is fetched into the view by ImageDownloader.
            if(file == null)
            {
                imageView.setVisibility(View.GONE);
            }
            else if(file.exists())
            {
                imageView.setFile(file);
            }
            else
            {
                ImageDownloader imgDownloader = new ImageDownloader(imageId, imageView);
                imgDownloader.start();
            }
        }

        String stopTitle = null;

        Stop.StopByLanguage langDict = this.stop.byLanguage();
        ThemedTextView dialog_text = (ThemedTextView)findViewById(R.id.dialog_text);

        if (null != langDict)
        {
            // When section titles are enabled, the first section's title is preferred, and an
            // empty one falls back to the stop's own language title.
            if (AMConfig.isShowSectionTitleEnabled() && null != langDict.sections && langDict.sections.size() > 0)
            {
                stopTitle = this.stop.byLanguage().sections.get(0).title;
            }

            if (TextUtils.isEmpty(stopTitle))
            {
                stopTitle = langDict.title;
            }
        }

        ThemedTextView dialog_heading = (ThemedTextView)findViewById(R.id.dialog_heading);
        ThemedTextView dialog_score = (ThemedTextView)findViewById(R.id.dialog_score);
        String score = "-";
        Theme.Themable quizColours = AMTheme.getCurrentTheme().getThemable("tour_nav", "quiz_question_colours");
        // Quiz and question stops also show a heading and a score line. The quiz or question title
        // is used only if no stop title was found at all, not if it was merely empty.
        if (TourData.isQuizStop(this.stop) || TourData.isQuestionStop(this.stop))
        {
            dialog_heading.setVisibility(View.VISIBLE);
            dialog_score.setVisibility(View.VISIBLE);
            if (TourData.isQuizStop(this.stop)) {
                dialog_heading.setHtml(StringUtils.stringWithDirectionalMark(getContext().getResources().getString(R.string.LABEL_QUIZ)).toString());
                QuizModel qm = Datastore.getVersionById(this.stop.quiz_id, QuizModel.class);
                if (null == stopTitle) {
                    QuizModel.QuizByLanguage qLangDict = Util.byLanguage(qm.i18n);
                    if (null != qLangDict) {
                        stopTitle = qLangDict.title;
                    }
                }

                final Map<String, Integer> qResult = qm.getQuizResult();
                // The score stays "-" until at least one quiz question has been answered. Its
                // colour is then "success", otherwise "disable".
                if (qResult.get("total_answered") > 0) {
                    score = String.valueOf(qResult.get("score"));
                }

                if (qResult.get("total_answered") > 0) {
                    dialog_score.setTextColor(quizColours.color.get("success"));
                } else {
                    dialog_score.setTextColor(quizColours.color.get("disable"));
                }
            } else if (TourData.isQuestionStop(this.stop)) {
                dialog_heading.setVisibility(View.VISIBLE);
                dialog_heading.setHtml(StringUtils.stringWithDirectionalMark(getContext().getResources().getString(R.string.LABEL_QUESTION)).toString());

                QuestionModel question = Datastore.getVersionById(this.stop.quiz_question_id, QuestionModel.class);
                if (null == stopTitle) {
                    QuestionModel.QuestionByLanguage qDict = Util.byLanguage(question.i18n);
                    if (null != qDict) {
                        stopTitle = qDict.title;
                    }
                }
                // An answered question scores its points if correct and 0 if wrong, coloured
                // "success" or "fail". An unanswered one keeps "-" in the "disable" colour.
                if (question.isAnswered()) {
                    score = String.valueOf(question.isAnsweredCorrect() ? question.getScore() : 0);
                }

                if (question.isAnswered()) {
                    if (question.isAnsweredCorrect()) {
                        dialog_score.setTextColor(quizColours.color.get("success"));
                    } else {
                        dialog_score.setTextColor(quizColours.color.get("fail"));
                    }
                } else {
                    dialog_score.setTextColor(quizColours.color.get("disable"));
                }
            } else {
                score = "0";
            }
            // Locale.US fixes the formatting. For example, a score of 5 becomes "5 " followed by
            // the localised points label, and an unanswered stop becomes "- " plus the label.
            score = String.format(Locale.US, "%s %s", score, getContext().getResources().getString(R.string.LABEL_QUIZ_PTS));

            dialog_score.setHtml(score);
        }

        dialog_text.setHtml(StringUtils.stringWithDirectionalMark(stopTitle).toString());
    }

    protected void onDismiss()
    {
        if(this.triggeredStopDelegate != null)
        {
            this.triggeredStopDelegate.addTriggeredStop(this);
        }
    }

    protected int getLayoutId()
    {
        return R.layout.location_popup_view;
    }

    protected boolean isActive()
    {
        return false;
    }

    public String getStopLocation()
    {
        return this.stop.location;
    }

    public Stop getStop()
    {
        return this.stop;
    }

    /**
     * Stores the distance used by isOutOfRange and compareTo. Beacon auto-trigger tours hide the
     * distance label and divider instead of showing the formatted value.
     */
    public void updateDistance(double distance)
    {
        this.distance = distance;

        if(TourData.isBeaconAutoTriggerTour(this.tour))
        {
            // this is a beaconified tour so we should hide the distance
            findViewById(R.id.header_divider).setVisibility(View.GONE);
            findViewById(R.id.header_distance_label).setVisibility(View.GONE);
        }
        else
        {
            ((TextView)findViewById(R.id.header_distance_label)).setText(LocationPopupManager.formatStopDistance(distance, true));
        }
    }

    public void setTriggeredStopDelegate(LocationTriggeredStopDelegate delegate)
    {
        this.triggeredStopDelegate = delegate;
    }

    protected void startPlaying()
    {

    }

    public void play()
    {

    }

    public void pause()
    {

    }

    public void onResume()
    {

    }

    public void onPause()
    {

    }

    /**
     * Beacon-based tours ask TourActivity whether the estimated distance is valid. Other tours
     * compare the distance against the stop's auto-trigger radius.
     */
    public boolean isOutOfRange()
    {
        double dist = this.distance;

        // beacon auto trigger tours
        if(TourData.isBeaconifiedTour(this.tour))
        {
            // use the calculated distance estimate to verify that we are in range
            if(!TourActivity.distanceValid(dist))
            {
                return true;
            }
        }
        else
        {
            // this stop isn't tied to a beacon, so treat distance normally
            dist *= 1000;
            double radius = LocationPopupManager.getStopAutoTriggerRadius(this.tour, this.stop);
            if(dist > radius)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts in descending order of distance: a card whose own distance is larger returns -1 and
     * comes first. For example, cards at 3 and 1 sort as [3, 1], so the nearest ends up last.
     */
    @Override
    public int compareTo(Object another)
    {
        double anotherDistance = ((LocationPopupView) another).distance;
        if (anotherDistance < this.distance) return -1;
        else if (anotherDistance == this.distance) return 0;
        else return 1;
    }
}
