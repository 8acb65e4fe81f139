/*
 * Shows a tour's intro screen and reports back to the caller whether the tour finished
 * downloading. onCreate resolves the tour from the intent's tour id, or from its stop id when no
 * tour id is given, then fills the header, image and texts and builds a column of buttons for
 * sub-tours, stops, quizzes, unlock-all and restore-purchase. Between onStart and onStop the
 * activity listens for purchase, unlock and download events, and most of them re-run updateHeader
 * to reflect the tour's current lock, purchase and download state. Once the tour's download set
 * for the current language completes, the activity finishes with DOWNLOAD_RESULT 1 plus the tour
 * and stop ids; the back button finishes with 0.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.controller.AGMLoaderMediatorDelegate;
import com.brisalio.soltatix.controller.TourDownloadDelegate;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMInAppProduct;
import com.brisalio.soltatix.data.ContentLock;
import com.brisalio.soltatix.data.QuizModel;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.data.TourDownloader;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.AdView;
import com.brisalio.soltatix.views.NavMapView;
import com.brisalio.soltatix.views.QuizInfoView;
import com.brisalio.soltatix.views.TourDownloadIndicatorWithLabel;
import com.brisalio.soltatix.views.TourIntoButton;
import com.brisalio.soltatix.views.TourIntroStopButton;
import com.brisalio.soltatix.views.TourIntroTourButton;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.ImageDownloadTask;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.FileImageView;

import java.util.List;
import java.util.Random;

/**
 * Implements five listener interfaces so that one activity receives download progress, purchase
 * results, loader callbacks and unlock events, and each of them funnels into updateHeader or
 * finish.
 */
public class TourIntroActivity extends ActivityBase
        implements TourDownloader.Listener, TourDownloadDelegate, InAppProduct.Delegate, AGMLoaderMediatorDelegate, ContentLock.Listener {

    /**
     * Resolved once in onCreate and read by every other method; nothing here checks it for null.
     */
    private Tour tour;
    private ThemedTextView restorePurchaseButton = null;
    /**
     * Kept from the intent only so it can be echoed back in the completed-download result.
     */
    private long stopId;
    /**
     * Set to true while building buttons if any item has type "tour"; updateHeader then hides the
     * intro button once the tour is unlocked.
     */
    private boolean tourHasSubTours = false;
    /**
     * Assigned only when the unlock-all conditions in onCreate hold, and stays null otherwise.
     */
    private TourIntroTourButton unlockAllButton;

    public static final String EXTRA_TOURID = "tourid";
    public static final String EXTRA_STOPID = "stopid";

    /**
     * Result extra holding 1 when the download completed and 0 when the user pressed back.
     */
    public static final String DOWNLOAD_RESULT = "DOWNLOAD_RESULT";

    public static final int GET_DOWNLOAD_REQUEST_CODE = 1;

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the layout is inflated but used only to choose the tour image's scale type.
        final AMConfig.TourCardTypes tourType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());

        setContentView(R.layout.layout_tour_intro);

        // getLongExtra returns 0 when the extra is absent, so 0 means no tour id was given; for
        // example, an intent carrying only stopid 42 makes the tour the one that contains stop 42.
        long tourId = getIntent().getLongExtra(EXTRA_TOURID, 0);
        stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
        if (tourId == 0) {
            tour = TourData.tourByStop(Datastore.getStopById(stopId));
        } else {
            tour = Datastore.getVersionById(Long.valueOf(tourId), Tour.class);
        }
        // The same colour paints the header background and becomes the default text colour of the
        // restore-purchase button.
        final int tourColor = TourData.tourColorByTour(tour);

        ThemedTextView tourTitle = (ThemedTextView) findViewById(R.id.tour_title);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        header.setBackgroundColor(tourColor);

        Tour.TourByLanguage tourByLanguage = tour.byLanguage();
        tourTitle.setHtml(StringUtils.stringWithDirectionalMark(tourByLanguage.title).toString());

        FileImageView tourImage = (FileImageView) findViewById(R.id.tour_image);
        tourImage.setScaleType(tourType == AMConfig.TourCardTypes.POSTER_WITHOUT_BANNER ?
                ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        ImageDownloadTask.loadImage(tourImage, Datastore.get_file(tour.imageId));

        // An imageId of 0 means the tour has no image, so a themed placeholder colour fills the
        // view instead.
        if (tour.imageId == 0) {
            tourImage.setBackgroundColor(AMTheme.getCurrentTheme().getThemable("tour_detail", "tour_image_placeholder").color.get());
        }

        ThemedTextView tourSubtitle = (ThemedTextView) findViewById(R.id.tour_subtitle);
        tourSubtitle.setHtml(StringUtils.stringWithDirectionalMark(tourByLanguage.subtitle).toString());

        // A null or empty description hides the view entirely rather than leaving a blank block.
        if (tourByLanguage.description == null || tourByLanguage.description.length() == 0) {
            View description = findViewById(R.id.description);
            description.setVisibility(View.GONE);
        } else {
            String description = StringUtils.stringWithParagraphDirectionalMarks(tourByLanguage.description).toString().trim();
            ThemedTextView tourDescription = (ThemedTextView) findViewById(R.id.description);
            tourDescription.setHtml(description);
        }

        ViewGroup buttons_container = (ViewGroup) findViewById(R.id.buttons_container);

        // The intro button is added first so it sits at the top of the list. updateHeader runs
        // here only on this branch; otherwise the header is first refreshed by a later callback.
        if (shouldShowTourIntroButton()) {
            updateHeader();
            TourIntroTourButton tourButton = new TourIntroTourButton(
                    this, tour, TourDownloadIndicatorWithLabel.Type.TYPE_INTRO, false, "tour_detail");
            tourButton.setDelegate(this);
            buttons_container.addView(tourButton);
        }

        List<AMAdModel> ads = AMAdModel.findAds(AMAdModel.Place.TOUR_INTRO, tour.uid);
        if (ads.size() > 0) {
            AdView ad = (AdView) findViewById(R.id.advert);
            ad.setTourId(tour.uid);
            // Picks one matching ad at random; with three ads, nextInt(3) yields 0, 1 or 2.
            ad.setAd(ads.get(new Random().nextInt(ads.size())), AMAdModel.Place.TOUR_INTRO);
        }


        // Computed once here. Stop and quiz buttons start disabled when the tour is unavailable,
        // and the last branch of updateHeader enables them again.
        boolean isNeedUnlockContent = !TourData.isTourAvailable(tour);
        // for sub tours, stops and quizzes
        if (tour.items != null && tour.items.size() > 0) {

            // Item types other than "tour", "stop" and "quiz" are skipped. Sub-tour buttons are
            // never disabled here, unlike stops and quizzes.
            for (Tour.ItemRef item : tour.items) {
                switch (item.type) {
                    case "tour": {
                        tourHasSubTours = true;
                        Tour subTour = Datastore.getVersionById(item.object_id, Tour.class);
                        // Sub-tours, stops and quizzes without content in the current language get
                        // no button.
                        if (subTour.hasLanguage()) {
                            TourIntroTourButton subTourButton = new TourIntroTourButton(
                                    this, subTour, TourDownloadIndicatorWithLabel.Type.TYPE_SUB_TOUR, false, "tour_detail");
                            buttons_container.addView(subTourButton);
                        }
                        break;
                    }
                    case "stop": {
                        Stop stop = Datastore.getVersionById(item.object_id, Stop.class);
                        if (stop.hasLanguage()) {
                            TourIntoButton stopButton = new TourIntroStopButton(this, tour, item.object_id);
                            stopButton.setDisable(isNeedUnlockContent);
                            buttons_container.addView(stopButton);
                        }
                        break;
                    }
                    case "quiz": {
                        QuizModel quiz = Datastore.getVersionById(item.object_id, QuizModel.class);
                        if (Util.byLanguage(quiz.i18n) != null) {
                            QuizInfoView info = new QuizInfoView(this, tour, item.object_id, "tour_detail");
                            info.setDisable(isNeedUnlockContent);
                            buttons_container.addView(info);
                        }
                        break;
                    }
                }
            }

            // display quizzes normally
        } else if (tour.quizzes != null) {

            for (Long quizId : tour.quizzes) {
                QuizModel quiz = Datastore.getVersionById(quizId, QuizModel.class);
                if (Util.byLanguage(quiz.i18n) != null) {
                    QuizInfoView info = new QuizInfoView(this, tour, quizId, "tour_detail");
                    buttons_container.addView(info);
                    info.setDisable(isNeedUnlockContent);
                }
            }
        }

        // Unlock-all and restore buttons are offered only while the tour still needs a purchase.
        if (TourData.isTourNeedPurchase(tour)) {
            // For example, a user who already bought one tour has hasUnlockAny true, so unless the
            // config limits purchases to unlock-all only, no unlock-all button appears.
            if (!AMInAppProduct.hasUnlockAll() && (!AMInAppProduct.hasUnlockAny() || AMConfig.isUnlockAllToursOnly())
                    && AMInAppProduct.isNeedPurchaseUnlockAll()) {
                unlockAllButton = new TourIntroTourButton(this, tour, TourDownloadIndicatorWithLabel.Type.TYPE_INTRO, true, "tour_detail");
                unlockAllButton.setDelegate(this);
                buttons_container.addView(unlockAllButton);
            }

            if (InAppProduct.isRestoreAvailable()) {
                restorePurchaseButton = new ThemedTextView(this, "tour_detail", "already_purchase", false, false);
                restorePurchaseButton.setText(R.string.LABEL_ALREADY_PURCHASED_THIS);
                restorePurchaseButton.setGravity(Gravity.CENTER);
                restorePurchaseButton.setClickable(true);
                restorePurchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        restorePurchase();
                    }
                });

                Theme.Themable themable = restorePurchaseButton.getThemer().getThemable();
                // Falls back to the white colour resource when the theme defines no "on" colour.
                Integer onColor = themable.color.get("on") != null ? themable.color.get("on") : getResources().getColor(R.color.white);
                // Entries are matched in order and the first match wins, so the checked and
                // pressed states get onColor, and the empty state set must come last because it
                // matches every other state and gives tourColor.
                ColorStateList textColorStateList = new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_pressed},
                        new int[0]
                }, new int[]{
                        onColor,
                        onColor,
                        tourColor
                });
                restorePurchaseButton.setTextColor(textColorStateList);
                // The button spans the container's width and is 55 dp tall, converted to pixels
                // for the current screen density.
                buttons_container.addView(restorePurchaseButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Platform.pxFromDp(55, this)));
            }
        }

        // The divider shows only when at least one button was added above.
        ViewUtils.viewop(this, R.id.divider).setVisible(buttons_container.getChildCount() > 0);

        HomeActivity.rebuildCameraButton(this);
        // Adds bottom padding when the enhanced camera button is enabled, presumably so it does
        // not cover the last button, and resets the padding to 0 otherwise.
        if (HomeActivity.isEnhancedCameraEnabled(this)) {
            buttons_container.setPaddingRelative(buttons_container.getPaddingStart(), buttons_container.getPaddingTop(),
                    buttons_container.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
        } else {
            buttons_container.setPaddingRelative(buttons_container.getPaddingStart(), buttons_container.getPaddingTop(),
                    buttons_container.getPaddingEnd(), 0);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands every activity result to InAppProduct so it can complete purchase flows that were
        // started from this screen.
        InAppProduct.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so purchase, unlock and download callbacks
        // reach this activity only while it is visible.
        InAppProduct.registerDelegate(this);
        // Registering the same listeners that onStop removes keeps the registrations balanced
        // across visibility changes.
        ContentLock.get().register(this);
        AutourApp.getTourDownloader().addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewGroup buttons_container = (ViewGroup) findViewById(R.id.buttons_container);
        // Matches on simple class name, so only views whose class is named exactly QuizInfoView
        // reload their content each time the screen resumes.
        for (int i = 0; i < ((ViewGroup) findViewById(R.id.buttons_container)).getChildCount(); i++) {
            if (buttons_container.getChildAt(i).getClass().getSimpleName().equals(QuizInfoView.class.getSimpleName())) {
                ((QuizInfoView) buttons_container.getChildAt(i)).loadContent();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart so no callbacks arrive while the activity is stopped.
        InAppProduct.unregisterDelegate(this);
        ContentLock.get().unregister(this);
        AutourApp.getTourDownloader().removeListener(this);
    }

    /**
     * Decides in order. A tour needing unlock always shows the button. In unlock-all-only mode, a
     * tour needing purchase never does. A tour that TourData.hasTour reports and that has no
     * quizzes and no stops hides it. Otherwise it shows when the tour has any stop ids, or else
     * when it still needs purchase.
     */
    private boolean shouldShowTourIntroButton() {
        if (TourData.isTourNeedUnlock(tour)) {
            return true;
        } else if (AMConfig.isUnlockAllToursOnly()) {
            if (TourData.isTourNeedPurchase(tour)) {
                return false;
            }
        }

        if (TourData.hasTour(tour.uid) && tour.quizzes.isEmpty() && tour.stops.isEmpty()) {
            return false;
        }
        if (TourData.getTourStopID(tour).size() > 0) {
            return true;
        } else {
            return TourData.isTourNeedPurchase(tour);
        }
    }

    private void restorePurchase() {
        // Passes this activity so the restore flow can run from it; the outcome arrives through
        // the InAppProduct delegate callbacks.
        InAppProduct.restorePurchase(this);
    }
    //endregion

    //region Helpers
    @Override
    public void tourDownloadSizeChanged() {

    }

    @Override
    public void tourDownloaded() {
        // A finished download can change which header branch applies, so the header is rebuilt.
        updateHeader();
    }

    /**
     * Lets the child button views reach the tour this screen shows.
     */
    public Tour getParentTour() {
        return tour;
    }

    //endregion

    //region Navigation
    public void updateHeader() {
        // The restore button stays visible only while a purchase is still needed, so it hides once
        // a purchase or unlock succeeds.
        if (restorePurchaseButton != null)
            restorePurchaseButton.setVisibility(TourData.isTourNeedPurchase(tour) ? View.VISIBLE : View.GONE);

        // States are checked in priority order: unlock, then purchase, then download. Only when
        // none applies are the navigation buttons shown and the child buttons enabled.
        if (TourData.isTourNeedUnlock(tour)) {
            ((ThemedTextView) findViewById(R.id.header_title)).setText(S.UNLOCK_TITLE());
        } else if (TourData.isTourNeedPurchase(tour)) {
            ((ThemedTextView) findViewById(R.id.header_title)).setText(S.PURCHASE_TITLE());
        } else if (TourData.isTourNeedDownload(tour)) {
            ((ThemedTextView) findViewById(R.id.header_title)).setText(S.DOWNLOAD_TITLE());
        } else {
            ((ThemedTextView) findViewById(R.id.header_title)).setText("");
            // The title is hidden only in this final state; the earlier branches set its text but
            // not its visibility.
            findViewById(R.id.header_title).setVisibility(View.GONE);

            ImageView buttons[] = HomeActivity.configureNavigationButtons(this, getResources(),
                    findViewById(R.id.navigationBtn0), findViewById(R.id.navigationBtn1),
                    findViewById(R.id.navigationBtn2), findViewById(R.id.navigationBtn3));

            for (int i = 0; i < buttons.length; i++) {
                // Navigation buttons without a tag are not configured and stay hidden.
                buttons[i].setVisibility(buttons[i].getTag() == null ? View.GONE : View.VISIBLE);
                if ("map".equals(buttons[i].getTag())) {
                    // The map button hides when the tour has no maps, or when either the tour-map
                    // or the online-map config flag is enabled.
                    if (NavMapView.getMaps(tour.uid).size() == 0 || AMConfig.isTourMapEnabled() || AMConfig.isOnlineMapEnabled()) {
                        buttons[i].setVisibility(View.GONE);
                    }
                }
            }

            ViewGroup buttons_container = (ViewGroup) findViewById(R.id.buttons_container);
            for (int i = 0; i < buttons_container.getChildCount(); i++) {
                View object = buttons_container.getChildAt(i);
                // Quiz and stop buttons are enabled again here, undoing the disabled state set in
                // onCreate. The intro button hides once the tour is unlocked and has sub-tours,
                // while sub-tour buttons stay because their type is not TYPE_INTRO.
                switch (object.getClass().getSimpleName()) {
                    case "QuizInfoView": {
                        ((QuizInfoView) object).setDisable(false);
                        break;
                    }
                    case "TourIntroTourButton": {
                        if (TourDownloadIndicatorWithLabel.Type.TYPE_INTRO.equals(((TourIntroTourButton) object).getType())) {
                            if (ContentLock.get().isUnlocked(tour) && tourHasSubTours) {
                                object.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                    case "TourIntroStopButton": {
                        ((TourIntoButton) object).setDisable(false);
                        break;
                    }
                }
            }
        }
    }

    public void onNavigate(View button) {
        String rootFragmentClassName = (String) button.getTag();

        Bundle arguments = new Bundle();
        // The key "tourid" has the same value as EXTRA_TOURID.
        arguments.putLong("tourid", tour.uid);

        // The button's tag names the destination that HomeActivity opens.
        HomeActivity.startActivityWithTag(this, (String) button.getTag(), arguments);
    }


    public void onBack(View closeButton) {
        Intent resultIntent = new Intent();
        // A result of 0 tells the caller the user left without a completed download.
        resultIntent.putExtra(DOWNLOAD_RESULT, 0);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    //endregion

    @Override
    public void onTourDownloadStateUpdated(TourDownloader downloader) {
        // Finish the Activity upon download completion
        DownloadSet language = downloader.getDownloadSet(tour.uid, Datastore.get_language());
        if (language != null && language.isDownloadComplete()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(DOWNLOAD_RESULT, 1);
            resultIntent.putExtra(TourIntroActivity.EXTRA_TOURID, tour.uid);
            resultIntent.putExtra(TourIntroActivity.EXTRA_STOPID, stopId);
            setResult(RESULT_OK, resultIntent);
            // Finishes on the first update that reports the set complete, so the caller receives
            // the tour and stop ids with a result of 1.
            finish();
        }
    }

    @Override
    public void onProductPurchased(InAppProduct product, boolean fromRestore) {

    }

    @Override
    public void onProductPurchaseError(InAppProduct product, Exception e) {
        // Shows the exception's localized message under an unavailable-purchase title.
        AGDialogController.presentDialog(new AGMessageDialog(S.IAP_BUTTON_UNAVAILABLE(), e.getLocalizedMessage()));
    }

    @Override
    public void onIAPStatusUpdate() {
        // Purchase status changes can switch the header between its purchase and download states.
        updateHeader();
    }

    @Override
    public void onContentHasUnlocked(VersionedModel version) {
        // Unlocking content can move the header out of its unlock state and enable the locked
        // buttons.
        updateHeader();
    }

    @Override
    public void applicationRecordWasUpdated() {
        updateHeader();
        // Application record changes can affect the camera button as well as the header, so both
        // are rebuilt.
        HomeActivity.rebuildCameraButton(this);
    }
}
