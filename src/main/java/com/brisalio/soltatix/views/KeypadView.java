/*
 * Turns typed digits into a stop code, looks up the matching stops and shows each match as a page
 * in an InfiniteSpinner. A digit tap goes through tappedKeypadNumber to updateCode. updateCode
 * rebuilds the results list of page views, makes the spinner reload and selects the first page.
 * This view is the spinner's delegate, so the spinner reads its pages, spoken descriptions and
 * selection changes back from that list. In parallel-numbering mode one code can match several
 * stops, and pagination dots plus left and right arrows follow the selected page. In serial mode
 * at most one stop matches, and the constructor strips out the pager and arrows.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.KeypadActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.ImageDownloader;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class KeypadView extends FrameLayout implements InfiniteSpinner.Delegate, InfiniteSpinner.SpinnerAccessibilityDelegate, View.OnClickListener {
    /**
     * Backing data for the spinner: getSpinnerItemCount and getSpinnerItemView read it directly.
     * After initCode or updateCode it always holds at least one view, because a placeholder with
     * no stop is added when nothing matches.
     */
    private List<View> results = new ArrayList<View>();

    /**
     * GONE is applied as INVISIBLE in updateButton, so the arrow still takes up its layout space.
     */
    enum ButtonState {
        GONE,
        ENABLED,
        DISABLED
    }

    private Tour tour;
    /**
     * Read once at construction, so a config change later does not switch this view between serial
     * and parallel behaviour.
     */
    private boolean parallelNumbering;

    public KeypadView(Context context, Tour tour) {
        super(context);
        this.tour = tour;
        parallelNumbering = AMConfig.isParallelNumberingEnabled();

        inflate(context, R.layout.keypad_view, this);

        findViewById(R.id.clear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing reuses initCode, which also restores the placeholder page and shows the
                // prompt pane.
                initCode("");
                ((TextView)findViewById(R.id.result_keypad_text)).setText(S.KEYPAD_TEXT_PROMPT());
                Accessibility.makeAnnouncement(v, S.LABEL_CLEAR());
            }
        });

        InfiniteSpinner resultsContainer = getResultsParent();
        resultsContainer.setConfig(new InfiniteSpinner.Config() {
            @Override
            public boolean shouldScroll(InfiniteSpinner spinner) {
                // Paging is allowed only in parallel mode; in serial mode the spinner never
                // scrolls, even with a result shown.
                return parallelNumbering && !results.isEmpty();
            }

            @Override
            public int getItemWidth(InfiniteSpinner spinner, int indexInRepeatingLoop, View itemView) {
                // Each page is exactly as wide as the spinner, so one result fills the visible
                // area at a time.
                return spinner.getWidth();
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                return false;
            }
        });
        resultsContainer.setDelegate(this);
        resultsContainer.setSpinnerAccessibilityDelegate(this);

        // Starts with an empty code, so the results list holds its single placeholder before the
        // spinner is first laid out.
        initCode("");

        // serial numbering
        post(new Runnable() {
            @Override
            public void run() {
                // Deferred with post so it runs after the constructor has finished and the
                // inflated children are in the view tree. Only serial mode changes the layout
                // here.
                if (!parallelNumbering) {
                    ViewAnimator resultAnimator = (ViewAnimator) findViewById(R.id.result_animator);
                    LinearLayout resultContainer = (LinearLayout) resultAnimator.findViewById(R.id.result_parent);
                    View space = resultAnimator.findViewById(R.id.space);
                    View pager = resultContainer.findViewById(R.id.result_pager);

                    // remove pagination
                    if (space != null) {
                        resultContainer.removeView(space);
                    }
                    if (pager != null) {
                        resultContainer.removeView(pager);

                        // fill width of keypad view
                        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 104,
                                getResources().getDisplayMetrics());

                        // The animator is resized to the root view's width and a fixed 104dp
                        // height, which the 104 above converts to pixels.
                        resultAnimator.setLayoutParams(new LinearLayout.LayoutParams(getRootView().getWidth(),
                                (int) height));

                        // remove buttons
                        View leftButtonWrapper = resultAnimator.findViewById(R.id.buttons_left);
                        if (leftButtonWrapper != null && leftButtonWrapper.getParent() instanceof ViewGroup) {
                            ((ViewGroup) leftButtonWrapper.getParent()).removeView(leftButtonWrapper);
                        }
                        View rightButtonWrapper = resultAnimator.findViewById(R.id.buttons_right);
                        if (rightButtonWrapper != null && rightButtonWrapper.getParent() instanceof ViewGroup) {
                            ((ViewGroup) rightButtonWrapper.getParent()).removeView(rightButtonWrapper);
                        }
                    }
                }
            }
        });
    }

    private void updateCodeView(String code) {
        TextView codeView = (TextView) findViewById(R.id.code);
        codeView.setText(code);
        // An empty code gets the prompt as its spoken description instead of an empty string.
        codeView.setContentDescription(code.length() == 0 ? S.KEYPAD_TEXT_PROMPT() : code);
        // INVISIBLE rather than GONE keeps the code field from shifting when the clear button
        // appears.
        findViewById(R.id.clear).setVisibility(code.length() == 0 ? INVISIBLE : VISIBLE);
    }

    /**
     * Order matters: results are emptied and given one placeholder before reloadData, so the
     * spinner never reloads against an empty list. The code text is then set and the prompt pane
     * (child 0) is shown.
     */
    public void initCode(String code) {
        clearResultNodes();
        createResultNode(null);
        reloadResults();
        updateCodeView(code);
        ((ViewAnimator)findViewById(R.id.result_animator)).setDisplayedChild(0);
    }

    /**
     * Builds one page for a stop, or a plain placeholder when stop is null, and appends it to
     * results. The spinner only sees the new page after a later reloadResults.
     */
    private View createResultNode(Stop stop) {
        FrameLayout result;
        View animatorView = findViewById(R.id.result_animator);
        int totalWidth = animatorView.getWidth();
        int width;

        // On tablets the content width is the animator width minus the widths of both arrow images
        // and 220dp. For example, 1000px minus two 40px arrows minus 220dp at 440px gives 480px.
        // On phones only 14dp is taken off.
        if (Platform.isTabletDevice(getContext())) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: the bitmap's size is filled into options without loading its
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.keypad_arrow_left, options);
            width = totalWidth - options.outWidth;
            BitmapFactory.decodeResource(getResources(), R.drawable.keypad_arrow_right, options);
            width -= options.outWidth;
            width -= Platform.pxFromDp(220, getContext());
        } else {
            width = totalWidth - Platform.pxFromDp(14, getContext());
        }

        FrameLayout.LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        // Question and quiz stops get their own view types, built against the tour the stop
        // belongs to. Only the quiz view and the plain layout get the computed width.
        if (TourData.isQuestionStop(stop)) {
            Tour targetTour = TourData.tourByStop(stop, tour);
            result = new QuestionInfoView(this.getContext(), targetTour, stop, "keypad");
        } else if (TourData.isQuizStop(stop)) {
            Tour targetTour = TourData.tourByStop(stop, tour);
            result = new QuizInfoView(this.getContext(), targetTour, stop, "keypad");
            result.getChildAt(0).setLayoutParams(params);
            result.getChildAt(0).setPaddingRelative(Platform.pxFromDp(10, getContext()), 0, 0, 0);
        } else {
            result = new FrameLayout(this.getContext());
            inflate(this.getContext(), R.layout.keypad_view_result, result);
            LinearLayout button = (LinearLayout) result.findViewById(R.id.result_button);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            result.getChildAt(0).setLayoutParams(params);
        }

        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop is read from the tag updateCode sets after creation. The placeholder
                // keeps a null tag, so tapping it does nothing.
                Stop stop = (Stop) v.getTag();
                if (stop != null) {
                    ((KeypadActivity) getContext()).setShouldPauseAudio(true);
                    VersionedModel targetTour = TourData.tourByStop(stop, tour);
                    HomeActivity.goToStop(getContext(), stop.uid, (targetTour == null) ? null : targetTour.uid);
                }
            }
        });

        results.add(result);
        return result;
    }

    private InfiniteSpinner getResultsParent() {
        return (InfiniteSpinner)findViewById(R.id.result_container);
    }

    private void reloadResults() {
        getResultsParent().reloadData();
    }

    private void clearResultNodes() {
        results.clear();
    }

    /**
     * Appends the tapped digit to the current code. If that would exceed the maximum code length,
     * the code restarts with just that digit. For example, with a maximum of 3, code "123" plus
     * "4" becomes "4".
     */
    public void tappedKeypadNumber(TextView view) {
        TextView codeView = (TextView)findViewById(R.id.code);
        String number = view.getText().toString();
        String newCode = codeView.getText().toString() + number;

        if (newCode.length() > AMConfig.getKeypadMaxCodeLength()) {
            newCode = number;
        }

        updateCode(newCode);
    }

    protected void updateCode(String code){
        updateCodeView(code);

        List<Stop> stops;
        if (parallelNumbering) {
            // Parallel numbering can return several stops for one code.
            stops = Datastore.lookupStopsByCode(code);
        } else {
            Stop stop = Datastore.lookupStopByCode(code);
            // The single match is wrapped in a mutable ArrayList because the filter below removes
            // through the iterator. The immutable empty list is never filtered, since the size
            // check skips it.
            stops = (stop != null) ? new ArrayList<Stop>(Collections.singletonList(stop)) : Collections.<Stop>emptyList();
        }

        // Results are cleared only after the lookup, then rebuilt, with one page per remaining
        // stop or one placeholder.
        clearResultNodes();

        // filter numerically matched stops to stops in the active tour only if keypad results are
        // filtered and a current tour is set
        if (stops.size() > 0 && AMConfig.isFilterKeypadResultsEnabled() && tour != null) {
            for (Iterator<Stop> it = stops.iterator(); it.hasNext(); ) {
                Stop thisStop = it.next();
                // Stops whose uid is not among the current tour's stops are dropped. This happens
                // only when filtering is enabled and a tour was given.
                boolean shouldRemove = !tour.stops.contains(thisStop.uid);
                if (shouldRemove) {
                    it.remove();
                }
            }
        }

        if (stops.size() > 0) {
            Stop.StopByLanguage stopByLanguage = null;

            for (Stop thisStop : stops) {
                String stopStr = "";
                String artistStr = "";
                // Both the stop title and the tour title stay empty when the stop has no
                // language-specific data. The second line shows the title of this view's tour, not
                // of the stop.
                stopByLanguage = thisStop.byLanguage();
                if(stopByLanguage != null){
                    stopStr = StringUtils.stringWithDirectionalMark(stopByLanguage.title).toString();
                    if(tour != null){
                        Tour.TourByLanguage artistByLang = tour.byLanguage();
                        if(artistByLang != null){
                            artistStr = StringUtils.stringWithDirectionalMark(artistByLang.title).toString();
                        }
                    }
                }

                final View resultContainer = createResultNode(thisStop);
                resultContainer.setTag(thisStop);

                // Quiz and question pages load their own content and skip the thumbnail, title and
                // download setup below. The extra class-name check guards the casts.
                if (TourData.isQuizStop(thisStop) && resultContainer.getClass().getSimpleName().equals("QuizInfoView")) {
                    ((QuizInfoView) resultContainer).loadContent();
                    continue;
                }
                if (TourData.isQuestionStop(thisStop) && resultContainer.getClass().getSimpleName().equals("QuestionInfoView")) {
                    ((QuestionInfoView) resultContainer).loadContent();
                    continue;
                }

                final FileImageView imageView = (FileImageView) resultContainer.findViewById(R.id.stop_thumb);
                // With no file record for the first image, the thumbnail is hidden. A record whose
                // file is not on disk yet is downloaded into the view instead.
                long imageId = StopGridView.getFirstAvilableImageIdForStop(thisStop);
                File thumbFile = Datastore.getFile(imageId);
                if (thumbFile == null) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    if (thumbFile.exists()) {
                        imageView.setFile(thumbFile);
                    } else {
                        new ImageDownloader(imageId, imageView).start();
                    }
                }

                ((ThemedTextView)resultContainer.findViewById(R.id.result_title)).setHtml(stopStr.toString());
                ((ThemedTextView)resultContainer.findViewById(R.id.result_guide)).setHtml(artistStr.toString());

                Tour targetTour = tour;
                if (targetTour == null) {
                    // Without a tour passed in, the stop's tour is looked up, so the download and
                    // availability checks below still apply.
                    targetTour = Datastore.tourFromStopId(thisStop.uid);
                }
                final Stop stop = thisStop;
                final Tour stopTour = targetTour;
                if (stopTour != null) {
                    AutourApp.getTourDownloader().getDownloadSet(stopTour.uid, Datastore.get_language());

                    // While the stop's tour is not available, the page shows a download indicator
                    // and its button opens the tour intro.
                    if (!TourData.isTourAvailable(stopTour)) {
                        final long tourId = stopTour.uid;

                        ((TextView)resultContainer.findViewById(R.id.result_guide)).setMaxLines(1);
                        TourDownloadIndicator indicator = (TourDownloadIndicator)resultContainer.findViewById(R.id.download_button);
                        indicator.setTour(stopTour, "keypad");

                        // open the tour intro view while the tour isn't available, otherwise go to the stop
                        resultContainer.findViewById(R.id.result_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Availability is checked again at click time, since the tour may
                                // have become available after the page was built. Once available,
                                // the tap goes straight to the stop.
                                AutourApp.getTourDownloader().getDownloadSet(stopTour.uid, Datastore.get_language());

                                if (!TourData.isTourAvailable(stopTour)) {
                                    Intent intent = new Intent(getContext(), TourIntroActivity.class);
                                    intent.putExtra("tourid", tourId);
                                    intent.putExtra("stopid", stop.uid);
                                    ((Activity)getContext()).startActivityForResult(intent, TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE);
                                } else {
                                    HomeActivity.goToStop(getContext(), stop.uid, null);
                                }

                            }
                        });
                    }
                }

                // stash stop onto the go-to-stop button
                resultContainer.findViewById(R.id.result_button).setTag(thisStop);
            }
            ((ViewAnimator)findViewById(R.id.result_animator)).setDisplayedChild(1);
        } else {
            final View resultContainer = createResultNode(null);

            // no results found, show the prompt or the try-again text
            ((ViewAnimator)findViewById(R.id.result_animator)).setDisplayedChild(0);
            TextView text = (TextView) findViewById(R.id.result_keypad_text);
            // A code that has reached the maximum length with no match shows try-again text; a
            // shorter one keeps the prompt. With a maximum of 4, "1234" shows try again and "12"
            // shows the prompt.
            if (code.length() >= AMConfig.getKeypadMaxCodeLength()) {
                text.setText(S.KEYPAD_TEXT_TRY_AGAIN());
            } else {
                text.setText(S.KEYPAD_TEXT_PROMPT());
            }

            // The null tag marks this page as the placeholder for clicks and for spoken
            // descriptions.
            resultContainer.findViewById(R.id.result_button).setTag(null);
        }

        // Dots are built first, and the spinner is then reloaded and reset to the first page so
        // selection callbacks line up with the new list.
        updatePagination();
        reloadResults();
        
        // scroll to the first result
        getResultsParent().selectIndex(0);
        // Every code change is logged, including codes with no match.
        logQueryEventToFlurry(code);
    }

    private void updatePagination() {
        // disable serial pagination
        if (!parallelNumbering) {
            return;
        }

        // Posted, so the dots are built after the code that calls this method has finished.
        post(new Runnable() {
            @Override
            public void run() {
                LinearLayout pagerContent = (LinearLayout) findViewById(R.id.result_pager_center);

                // already added pagination dots
                if (pagerContent.getChildCount() == results.size()) {
                    return;
                }

                pagerContent.removeAllViews();

                // don't show any pagination if zero or only one result
                if (results.size() > 1) {
                    for (int i = 0; i < results.size(); i++) {
                        ThemedImageView paginatorImageView = new ThemedImageView(getContext(), "keypad", "paging_dot", false);
                        paginatorImageView.setImageResource(R.drawable.selector_keypad_pagination);
                        paginatorImageView.setScaleType(ImageView.ScaleType.CENTER);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        paginatorImageView.setLayoutParams(params);
                        paginatorImageView.setPaddingRelative((int) getResources().getDimension(R.dimen.pagination_padding), 0, (int) getResources().getDimension(R.dimen.pagination_padding), 0);
                        paginatorImageView.getThemer().updateTheme();

                        pagerContent.addView(paginatorImageView);
                    }
                }

            }
        });
    }
    
    private void logQueryEventToFlurry(String query) {
        // One-entry event parameter map holding the typed code.
        ImmutableMap.Builder<String, String> mapBuilder = new ImmutableMap.Builder<String, String>();
        mapBuilder.put(Flurry.FLURRY_EVENT_KEYPAD_PARAM_QUERY, query);
        ImmutableMap<String, String> params = mapBuilder.build();
        TristanLogger.logEvent(Flurry.FLURRY_EVENT_KEYPAD, params, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        return results.size();
    }

    @Override
    public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
        // Index is passed straight through, so it must lie within results; results is never empty
        // after setup.
        return results.get(index);
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner spinner, final int index, View view) {
        // Posting keeps this behind any runnable already queued on this view, such as the one
        // updatePagination posts to build the dots.
        post(new Runnable() {
            @Override
            public void run() {
                LinearLayout paginatorLayout = (LinearLayout) findViewById(R.id.result_pager_center);

                // Dots exist only when there is more than one result, so this check stops
                // getChildAt from returning null.
                if (results.size() > 1) {
                    ((CheckableImageView) paginatorLayout.getChildAt(index)).setSelected(false);
                }
            }
        });
    }

    @Override
    public void onSpinnerItemSelected(InfiniteSpinner spinner, final int index, View view) {
        post(new Runnable() {
            @Override
            public void run() {
                if (results.size() > 1) {
                    LinearLayout paginatorLayout = (LinearLayout) findViewById(R.id.result_pager_center);
                    ((CheckableImageView) paginatorLayout.getChildAt(index)).setSelected(true);
                }

                // Arrow state is refreshed on every selection, including single-result cases where
                // both arrows are hidden.
                updateButtonsForIndex(index);
            }
        });
    }

    /**
     * With several results, the left arrow is disabled on the first page and the right arrow on
     * the last dot's index. With one result or none, both are hidden. For example, with 3 results,
     * index 0 gives left disabled and right enabled.
     */
    private void updateButtonsForIndex(final int index) {
        LinearLayout paginatorLayout = (LinearLayout) findViewById(R.id.result_pager_center);
        // In serial mode the pager layout may have been removed, so there are no arrows to update.
        if (paginatorLayout == null) {
            return;
        }

        if (results.size() > 1) {
            updateLeftButton(index != 0 ? ButtonState.ENABLED : ButtonState.DISABLED);
            updateRightButton(index != paginatorLayout.getChildCount() - 1 ? ButtonState.ENABLED : ButtonState.DISABLED);
        } else {
            updateLeftButton(ButtonState.GONE);
            updateRightButton(ButtonState.GONE);
        }
    }

    private void updateRightButton(ButtonState state) {
        updateButton(R.id.buttons_right, state);
    }

    private void updateLeftButton(ButtonState state) {
        updateButton(R.id.buttons_left, state);
    }

    private void updateButton(int idResId, ButtonState state) {
        ThemedImageView button = (ThemedImageView) findViewById(idResId);
        if (button != null) {
            // Selected state stands for enabled. A disabled arrow stays visible and clickable, and
            // onClick clamps its move.
            button.setSelected(state == ButtonState.ENABLED);
            button.setOnClickListener(this);
            button.setVisibility(state == ButtonState.GONE ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index) {
        // The spoken description is the code plus the stop name for a real result. For example,
        // code "12" on a stop titled "Lobby" gives "12. Lobby". For the placeholder with a
        // full-length code, the try-again text is added instead.
        TextView codeView = (TextView) findViewById(R.id.code);
        CharSequence result = codeView.getText();
        View resultContainer = results.get(index);
        if (resultContainer.findViewById(R.id.result_button).getTag() != null) {
            CharSequence stopName = ((TextView)resultContainer.findViewById(R.id.result_title)).getText();
            result = result + ((stopName.length() > 0) ? (". " + stopName) : "");
        } else if (result.length() >= AMConfig.getKeypadMaxCodeLength()) {
            result = result + ". " + S.KEYPAD_TEXT_TRY_AGAIN();
        }
        return result;
    }

    @Override
    public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
        return S.LABEL_X_OF_Y();
    }

    @Override
    public void onClick(View view) {
        InfiniteSpinner resultsContainer = getResultsParent();
        // Arrow taps move one page, clamped to the list ends. With 3 results, right on index 2
        // gives min(3, 2) = 2, so the page stays put.
        int currentIndex = resultsContainer.getSelectedIndex();
        int newIndex;
        if (view.getId() == R.id.buttons_left) {
            newIndex = Math.max(currentIndex - 1, 0);
        } else {
            newIndex = Math.min(currentIndex + 1, results.size() - 1);
        }
        resultsContainer.selectIndex(newIndex);
    }
}
