/*
 * Shows the info bubble for a tapped map cluster, with one full-width page per item inside a
 * horizontally paged spinner. The item list feeds the spinner delegate, which builds an ad view, a
 * quiz view, a question view or a generic stop annotation for each index. The previous and next
 * arrows, the row of pagination dots and the spinner's selection callbacks all share currentIndex
 * to stay in step. Tapping a page opens its stop or ad, or opens the tour intro screen when the
 * tour is not available yet. init reads the list's size, so the list is assigned before init is
 * called.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.List;

public class MapClusterBubbleView extends FrameLayout {
    /**
     * One entry of the cluster. An item whose getAd is non-null is built and handled as an ad;
     * otherwise its stop and tour ids are used to look up the data to display.
     */
    public interface IClusterItem {
        public String getSnippet();
        public String getTitle();
        public long getStopId();
        public long getTourId();
        public AMAdModel getAd();
    }

    /**
     * Index of the page now shown. Arrow clicks and onSpinnerItemSelected both write it, and the
     * container click reads it to pick the item to act on.
     */
    private int currentIndex = 0;
    private List<? extends IClusterItem> clickedClusteredItems;
    private CheckableImageView next, previous;
    private InfiniteSpinner spinner;
    private int bubbleWidth = 0;
    private int bubbleHeight = 0;

    public MapClusterBubbleView(Context context) {
        super(context);
        init();
    }

    public MapClusterBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapClusterBubbleView(Context context, List<? extends IClusterItem> clickedClusteredItems) {
        super(context);
        this.clickedClusteredItems = clickedClusteredItems;
        init();
    }

    /**
     * Marks an arrow selected only when a move in that direction is possible. For example, with 3
     * items at index 2, previous is selected and next is not, because 2 < 2 is false. With a
     * single item, both arrows stay unselected.
     */
    private void updatePaginationButton(){
        previous.setSelected(currentIndex > 0);
        int maxIndex = clickedClusteredItems.size()-1;
        next.setSelected(currentIndex < maxIndex);
    }

    /**
     * Walks the spinner's current child pages and refreshes the visit marker of each page whose
     * tag holds a stop id that has since been visited. It switches the marker to the viewed image
     * and drops the tour-color tint. Pages without a tag are skipped. The tags and the
     * "visit_marker" marker tags are both set in getSpinnerItemView.
     */
    public void updateVisitMarkers(){
        for(int i=0;i<spinner.getChildCount();i++){
            View view = spinner.getChildAt(i);
            if (view.getTag() != null && TourData.wasStopVisited(Long.parseLong(view.getTag().toString()))){
                ImageView marker = (ImageView) view.findViewWithTag("visit_marker");
                marker.setImageResource(R.drawable.viewed);
                marker.clearColorFilter();
            }
        }
    }

    private void init(){
        View v = inflate(getContext(), R.layout.googlemap_cluster_info_window, this);
        next = (CheckableImageView) v.findViewById(R.id.next_arrow);
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bounds check makes a tap on the last page do nothing. The spinner is moved
                // explicitly, and the arrows are refreshed right after.
                int maxIndex = clickedClusteredItems.size() - 1;
                if (currentIndex < maxIndex) {
                    currentIndex++;
                    spinner.selectIndex(currentIndex);
                    updatePaginationButton();
                }
            }
        });
        previous = (CheckableImageView) v.findViewById(R.id.previous_arrow);
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex > 0) {
                    currentIndex--;
                    spinner.selectIndex(currentIndex);
                    updatePaginationButton();
                }
            }
        });

        spinner = (InfiniteSpinner) v.findViewById(R.id.spinner);

        final LinearLayout pager = (LinearLayout) v.findViewById(R.id.pager);
        pager.removeAllViews();
        // Dots are added only when there is more than one item, one dot per item, in list order so
        // that dot index matches spinner index.
        if (clickedClusteredItems.size() > 1){
            int padding = getResources().getDimensionPixelSize(R.dimen.pagination_padding);
            int index = 0;
            for (IClusterItem item: clickedClusteredItems){
                ThemedImageView page = new ThemedImageView(getContext(),"map","paging_dot",false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                page.setLayoutParams(lp);
                page.setImageResource(R.drawable.selector_pagination);
                page.setScaleType(ImageView.ScaleType.CENTER);
                // The outer dots get full padding on their outer edge and half padding elsewhere.
                // For example, with a padding of 8 px and 3 dots, the start/end padding is 8/4,
                // then 4/4, then 4/8, so neighbouring dots sit 8 px apart.
                int start = index == 0 ? padding : padding/2;
                int end = index == clickedClusteredItems.size()-1 ? padding : padding/2;
                page.setPaddingRelative(start, 0, end, 0);
                page.getThemer().updateTheme();
                pager.addView(page);
                index++;
            }
        }
        // Acts on the item at currentIndex: ads go through AdView.onClick, and any other item
        // navigates to its stop within its tour.
        View container = v.findViewById(R.id.annotation_container);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IClusterItem currentItem = clickedClusteredItems.get(currentIndex);
                if (currentItem.getAd() != null) {
                    AdView.onClick(getContext(), currentItem.getAd(), currentItem.getTourId());
                } else {
                    HomeActivity.goToStop(v.getContext(), currentItem.getStopId(), currentItem.getTourId());
                }
            }
        });

        // Scrolling is allowed only with more than one item, the list does not wrap around, and
        // each page is as wide as the spinner, so exactly one page is visible at a time.
        spinner.setConfig(new InfiniteSpinner.Config() {
            @Override
            public boolean shouldScroll(InfiniteSpinner spinner) {
                return clickedClusteredItems.size() > 1;
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                return false;
            }

            @Override
            public int getItemWidth(InfiniteSpinner spinner, int index, View itemView) {
                return spinner.getWidth();
            }
        });
        spinner.setDelegate(new InfiniteSpinner.Delegate() {
            @Override
            public int getSpinnerItemCount(InfiniteSpinner spinner) {
                return clickedClusteredItems.size();
            }

            String getItemSnippet(int index) {
                return clickedClusteredItems.get(index).getSnippet();
            }

            String getItemTitle(int index) {
                return clickedClusteredItems.get(index).getTitle();
            }

            long getItemStopId(int index) {
                return clickedClusteredItems.get(index).getStopId();
            }

            long getItemTourId(int index) {
                return clickedClusteredItems.get(index).getTourId();
            }

            @Override
            public View getSpinnerItemView(InfiniteSpinner spinner, final int index) {
                View infoBubble = null;

                // Ads return before any datastore lookup, so their pages get no click listener or
                // tag from the code below.
                if (clickedClusteredItems.get(index) != null && clickedClusteredItems.get(index).getAd() != null) {
                    return new AdView(spinner.getContext(), clickedClusteredItems.get(index).getAd(),
                            AMAdModel.Place.MAP, "map", clickedClusteredItems.get(index).getTourId());
                }

                final FileImageView questionImage;
                // Tour and stop are looked up from the item's ids. The code below checks tour and
                // stop against null before the generic download indicator, visit marker and image
                // steps.
                Tour tour = Datastore.getTour(getItemTourId(index));
                Stop stop = Datastore.getStopById(getItemStopId(index));
                // The quiz check runs before the question check. The generic annotation layout is
                // the fallback for every other stop.
                if (TourData.isQuizStop(stop)) {
                    QuizInfoView q = new QuizInfoView(getContext(), tour, stop, "map");
                    questionImage = null;
                    infoBubble = q;

                    // Fixes the quiz view's first child at 270 dp wide and the parent's full
                    // height. The quiz branch leaves questionImage null, so the shared image step
                    // below is skipped for quizzes.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Platform.pxFromDp(270,getContext()), FrameLayout.LayoutParams.MATCH_PARENT);
                    q.getChildAt(0).setLayoutParams(params);

                    q.setOnClickListener(null);
                } else if (TourData.isQuestionStop(stop)) {
                    QuestionInfoView q = new QuestionInfoView(getContext(), tour, stop, "map");
                    questionImage = (FileImageView) q.findViewById(R.id.questionImage);
                    // Caps the question thumbnail at 85 dp in both directions so it fits inside
                    // the bubble.
                    questionImage.setMaxWidth(Platform.pxFromDp(85,getContext()));
                    questionImage.setMaxHeight(Platform.pxFromDp(85,getContext()));

                    infoBubble = q;

                    q.setOnClickListener(null);
                } else {
                    infoBubble = inflate(spinner.getContext(), R.layout.googlemap_info_annotation, null);
                    infoBubble.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ThemedTextView titleView = (ThemedTextView) infoBubble.findViewById(R.id.title);
                    TextView snippetView = (TristanTextView) infoBubble.findViewById(R.id.subtitle);
                    if(tour!=null){
                        AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
                        // The download indicator is bound only for tours that are not yet
                        // available locally.
                        if (!TourData.isTourAvailable(tour)) {
                            TourDownloadIndicator downloadButton = (TourDownloadIndicator) infoBubble.findViewById(R.id.download_button);
                            downloadButton.setTour(tour, "map");
                        }
                    }
                    questionImage = (FileImageView) infoBubble.findViewById(R.id.image);
                    ImageView visitMarker = (ImageView) infoBubble.findViewById(R.id.visit_marker);

                    // The title is wrapped with a directional mark and then rendered as HTML.
                    titleView.setHtml(StringUtils.stringWithDirectionalMark(getItemTitle(index)).toString());

                    String snippet = getItemSnippet(index);
                    // A null or empty snippet hides the subtitle row completely instead of leaving
                    // blank space.
                    snippetView.setVisibility(TextUtils.isEmpty(snippet)?GONE:VISIBLE);
                    snippetView.setText(snippet);
                    if (stop != null) {
                        // The "visit_marker" tag lets updateVisitMarkers find this marker later. A
                        // visited stop shows the viewed image without a tint; any other stop shows
                        // the unviewed image, multiplied by its tour's color.
                        visitMarker.setTag("visit_marker");
                        if (TourData.wasStopVisited(stop.uid)){
                            visitMarker.setImageResource(R.drawable.viewed);
                            visitMarker.clearColorFilter();
                        }else{
                            visitMarker.setImageResource(R.drawable.unviewed);
                            visitMarker.setColorFilter(TourData.tourColorByTour(tour), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }

                // Shared image step for question pages and generic pages. If the stop's image id
                // has no file record, the image is hidden. If the record exists but the file is
                // not on disk yet, the view is shown and a downloader thread is given the view to
                // fill in later.
                if (stop != null && questionImage != null) {
                    long imageId = StopGridView.getFirstAvilableImageIdForStop(stop);

                    File imgFile = Datastore.getFile(imageId);
                    if (imgFile == null) {
                        questionImage.setVisibility(View.GONE);
                    }else{
                        questionImage.setVisibility(View.VISIBLE);
                        if (imgFile.exists()) {
                            questionImage.setFile(imgFile);
                        } else {
                            // If the file is not available, start an ImageDownloader thread
                            new ImageDownloader(imageId, questionImage).start();
                        }
                    }
                }

                // The click pauses auto-triggering when hosted in a TourActivity and pauses audio
                // playback. It then either opens the tour intro for download when the tour is
                // unavailable, or goes to the stop.
                infoBubble.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getContext() instanceof TourActivity)
                            ((TourActivity)getContext()).pauseAutoTrigger();

                        AudioController.get().pause();

                        if (tour != null) {
                            AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
                        }

                        if (!TourData.isTourAvailable(tour)) {
                            Intent launchIntent = new Intent(v.getContext(), TourIntroActivity.class);
                            // The intro is started for a result with GET_DOWNLOAD_REQUEST_CODE so
                            // that the host Activity receives the outcome. The cast requires the
                            // view's context to be an Activity.
                            launchIntent.putExtra("tourid", tour.uid);
                            ((Activity)v.getContext()).startActivityForResult(launchIntent, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
                        } else {
                            HomeActivity.goToStop(v.getContext(), getItemStopId(index), getItemTourId(index));
                        }
                    }
                });
                // The stop uid stored as the tag is read back by updateVisitMarkers through
                // Long.parseLong on its string form.
                infoBubble.setTag(stop.uid);
                return infoBubble;
            }

            @Override
            public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View itemView) {
                // When the user swipes the spinner, the deselect/select pair moves the highlighted
                // dot.
                pager.getChildAt(index).setSelected(false);
            }

            @Override
            public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View itemView) {
                // Writing currentIndex here keeps the arrows and the container click pointed at a
                // page reached by swiping, not only at one reached through the arrows.
                currentIndex = index;
                pager.getChildAt(index).setSelected(true);
                updatePaginationButton();
            }
        });

        // Sets the initial arrow state for index 0 before any selection callback has fired.
        updatePaginationButton();
    }
}
