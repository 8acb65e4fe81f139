/*
 * Shows a tour's access state as an icon, spinner or circular progress with an optional label,
 * covering locked, purchase, download and completed states. updateStatus derives a Status from the
 * tour's unlock and purchase needs, a lazily loaded in-app product and the downloader's set for
 * the tour and language. Then update switches child visibility and updateText fills the label.
 * While attached, the view listens to the downloader, content unlocks, purchase updates and
 * connectivity broadcasts; the first three re-run updateStatus, and connectivity only restyles the
 * button. initLayout must run before any status update, since those steps use the children and
 * progressBar it sets up.
 */
package com.brisalio.soltatix.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.controller.TourDownloadDelegate;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMInAppProduct;
import com.brisalio.soltatix.data.ContentLock;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.data.TourDownloader;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;

public class TourDownloadIndicatorWithLabel extends FrameLayout implements TourDownloader.Listener, InAppProduct.Delegate, ContentLock.Listener {

    /**
     * update shows the same spinner for DOWNLOAD_WAITING and PURCHASE_WAITING, and the same
     * download icon for DOWNLOAD_NEEDED and PURCHASE_NEEDED.
     */
    public enum Status {
        UNLOCK_NEEDED,
        PURCHASE_NEEDED,
        PURCHASE_WAITING,
        PURCHASE_DISABLED,
        DOWNLOAD_NEEDED,
        DOWNLOAD_WAITING,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_COMPLETED
    }

    /**
     * Only TYPE_FAVOURITE changes the inflated layout, and only TYPE_CARD and TYPE_FAVOURITE get a
     * recolored shaped background in updateButton; this class treats the other types alike.
     */
    public enum Type {
        TYPE_CARD,
        TYPE_FAVOURITE,
        TYPE_SMALL,
        TYPE_INTRO,
        TYPE_MANAGE,
        TYPE_SUB_TOUR
    }
    protected Tour tour;
    protected int tourColor;
    protected String language;
    /**
     * Theme screen name used for every themable lookup; it stays empty for views built from XML.
     */
    protected String themeScreen = "";
    protected boolean displaySize = false;
    protected boolean displayPrice = false;
    protected ProgressBar progressBar;
    protected TourDownloadDelegate delegate = null;
    protected Type type = Type.TYPE_CARD;
    /**
     * Last status passed to update; the connectivity receiver reads it to decide whether to
     * restyle.
     */
    private Status currentStatus = Status.DOWNLOAD_NEEDED;
    /**
     * Created afresh on each attach and unregistered on detach.
     */
    private BroadcastReceiver networkStateReceiver = null;
    /**
     * Loaded on demand by ensureProduct; stays null until a purchase or in-progress check needs
     * it.
     */
    private InAppProduct product = null;

    /**
     * Every field, type included, is set before initLayout, because the layout choice and theming
     * depend on them.
     */
    public TourDownloadIndicatorWithLabel(Context context, Tour tour, String themeScreen, boolean displaySize, boolean displayPrice, Type type) {
        super(context);

        this.tour = tour;
        this.tourColor = TourData.tourColorByTour(tour);
        this.language = Datastore.get_language();
        this.themeScreen = themeScreen;
        this.displaySize = displaySize;
        this.displayPrice = displayPrice;
        this.type = type;

        this.initLayout();
        updateStatus();
    }

    /**
     * Refreshes status only; a changed type or themeScreen is not applied to the already inflated
     * layout, the button colors or the progress colors.
     */
    public void setTour(Tour tour, String themeScreen, boolean displaySize, boolean displayPrice, Type type){
        this.tour = tour;
        this.tourColor = TourData.tourColorByTour(tour);
        this.language = Datastore.get_language();
        this.themeScreen = themeScreen;
        this.displaySize = displaySize;
        this.displayPrice = displayPrice;
        this.type = type;

        updateStatus();
    }

    public void setDelegate(TourDownloadDelegate delegate){
        this.delegate = delegate;
    }

    protected void initLayout(){
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layout = R.layout.tour_download_indicator_with_label;
        if(this.type == Type.TYPE_FAVOURITE){
            layout = R.layout.favourite_tour_download_indicator_with_label;
        }

        inflater.inflate(layout, this);

        Theme.setThemeScreen(this, this.themeScreen);

        // Update Button Display
        updateButton();

        this.progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        // A max of 1000 matches the ratio scaling in updateStatus.
        this.progressBar.setMax(1000);
        // The progress colors come from the download_circular_progress themable: its background
        // color for the track and its default color for the arc.
        Theme.Themable progressbarThemable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_circular_progress");
        this.setProgressbarColor(progressbarThemable.color.get("background"), progressbarThemable.color.get());
    }

    /**
     * Update the style of the button according to the current theme
     */
    public void updateButton(){
        View buttonShadowView = findViewById(R.id.button_shadow);
        View buttonContainerView = findViewById(R.id.button_container);

        // The disconnected style applies when there is no network or when a loaded product's price
        // text is empty, so an unpriced purchase looks the same as being offline.
        Theme.Themable buttonThemable = AMTheme.getCurrentTheme().getThemable(this.themeScreen,
                (WebConnectionManager.hasNetworkConnection() && !isPriceUnAvailable()) ? "download_info" : "download_info_disconnected");

        if(this.type == Type.TYPE_CARD || this.type == Type.TYPE_FAVOURITE){
            LayerDrawable buttonDrawable = (LayerDrawable)buttonShadowView.getBackground();
            if (buttonDrawable != null) {
                GradientDrawable roundedRectShadow = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.download_shadow_frame);
                // Falls back to resource colors when the theme defines no shadow or background
                // color.
                int color = buttonThemable.color.get("shadow") != null ? buttonThemable.color.get("shadow") : getResources().getColor(R.color.download_shadow);
                roundedRectShadow.setColor(color);
            }
            buttonDrawable = (LayerDrawable)buttonContainerView.getBackground();
            if (buttonDrawable != null) {
                // Get the background color
                int backgroundColor = buttonThemable.color.get("background") != null ? buttonThemable.color.get("background") : getResources().getColor(R.color.white);
                GradientDrawable roundedRect = (GradientDrawable) buttonDrawable.findDrawableByLayerId(R.id.download_button_frame);
                roundedRect.setColor(backgroundColor);
                // The stroke uses the fill color, so the 1dp border blends into the background.
                roundedRect.setStroke(Platform.pxFromDp(1, getContext()), backgroundColor);
            }
        }
        else {
            // All other types get no container background at all.
            buttonContainerView.setBackgroundResource(0);
        }

        // Tint the Download/Locked icons
        ImageView unlockIconView = (ImageView)findViewById(R.id.locked_indicator);
        // Both icons are tinted with the themable's default color in MULTIPLY mode, whichever of
        // them is visible.
        unlockIconView.setColorFilter(buttonThemable.color.get(), PorterDuff.Mode.MULTIPLY);

        ImageView downloadIconView = (ImageView)findViewById(R.id.download_indicator);
        downloadIconView.setColorFilter(buttonThemable.color.get(), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes each registration made in onAttachedToWindow.
        AutourApp.getTourDownloader().removeListener(this);
        ContentLock.get().unregister(this);
        InAppProduct.unregisterDelegate(this);
        this.getContext().unregisterReceiver(this.networkStateReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        AutourApp.getTourDownloader().addListener(this);
        ContentLock.get().register(this);
        InAppProduct.registerDelegate(this);

        // Only the DOWNLOAD_NEEDED state restyles on a network change; in other states the button
        // keeps its colors until updateButton is called again.
        this.networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Refresh the button style when the network state changes
                if (currentStatus == Status.DOWNLOAD_NEEDED) {
                    updateButton();
                }
            }
        };
        // In case network state change
        IntentFilter filter = new IntentFilter();
        // Listens for the system connectivity change action plus a custom action named
        // noConnectivity.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("noConnectivity");
        this.getContext().registerReceiver(this.networkStateReceiver, filter);
    }

    /**
     * Update the text
     */
    protected void updateText() {
        ThemedTextView labelView = (ThemedTextView)findViewById(R.id.button_text);
        if (labelView != null) {
            Theme.Themable disconnectThemable = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_disconnected");
            // The label uses its own theme color when online with a known price, or else the
            // disconnected themable color, matching the condition in updateButton.
            labelView.setTextColor((WebConnectionManager.hasNetworkConnection() && !isPriceUnAvailable()) ? labelView.getThemeColor() : disconnectThemable.color.get());

            if (this.currentStatus == Status.UNLOCK_NEEDED) {
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.CONTENT_UNLOCK_BADGE);
            }
            else if (this.currentStatus == Status.DOWNLOAD_IN_PROGRESS) {
                // In the in-progress state the label gets the product's price text, or is cleared
                // when no product is loaded. It is visible when the tour still needs a download
                // and displaySize is set, or needs a purchase and displayPrice is set.
                this.ensureProduct();
                labelView.setText(this.product == null ? null : this.product.getPriceText());

                if(TourData.isTourNeedDownload(this.tour) && this.displaySize){
                    labelView.setVisibility(View.VISIBLE);
                }
                else if(TourData.isTourNeedPurchase(this.tour) && this.displayPrice){
                    labelView.setVisibility(View.VISIBLE);
                }
                else {
                    labelView.setVisibility(View.GONE);
                }
            }
            else {
                // Every other status, including PURCHASE_NEEDED and DOWNLOAD_NEEDED, hides the
                // label.
                labelView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in priority order and stop at the first match: unlock, then purchase, then
     * download; a null tour leaves the display as it is.
     */
    protected void updateStatus(){
        if (this.tour == null) {
            return;
        }

        // Check if the tour is locked
        if (TourData.isTourNeedUnlock(this.tour)) {
            this.update(Status.UNLOCK_NEEDED);
            return;
        }

        // Check if the tour need to be purchase
        if (TourData.isTourNeedPurchase(this.tour)) {
            this.ensureProduct();
            // A purchase in flight shows the waiting spinner; a purchased product falls through to
            // the download check.
            if (AMInAppProduct.isPurchasingOrPurchasingUnlockAll(this.product)){
                this.update(Status.PURCHASE_WAITING);
                return;
            }
            else if(!this.product.isPurchased()){
                this.update(Status.PURCHASE_NEEDED);
                return;
            }
        }

        // Check if the tour need to be downloaded
        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(this.tour.uid, this.language);
        // A missing set is treated like a finished download and yields DOWNLOAD_COMPLETED.
        if (downloadSet != null && !downloadSet.isDownloaded()) {
            if(this.progressBar != null){
                // The bar is set even when the status will be DOWNLOAD_NEEDED and the bar is
                // hidden; a ratio of 0.4 gives 400 of 1000.
                this.progressBar.setProgress((int)(downloadSet.getDownloadRatio() * 1000));
            }

            // Any nonzero progress counts as in progress; zero means the download has not started.
            if(downloadSet.getDownloadProgress() > 0)
                this.update(Status.DOWNLOAD_IN_PROGRESS);
            else
                this.update(Status.DOWNLOAD_NEEDED);

            return;
        }

        // Fills the bar before the completed state hides the view.
        if(this.progressBar != null)
            this.progressBar.setProgress(this.progressBar.getMax());

        // Update the download status to completed
        this.update(Status.DOWNLOAD_COMPLETED);
    }

    /**
     * Stores the status, then sets the visibility of the spinner, bar and icons for it; updateText
     * always runs last, so the label reflects the new status.
     */
    protected void update(Status newStatus){
        this.currentStatus = newStatus;

        // Update the locked status
        if(this.currentStatus == Status.UNLOCK_NEEDED){
            this.setVisibility(View.VISIBLE);

            // Hide downloadSpinner
            findViewById(R.id.downloadSpinner).setVisibility(View.GONE);
            // Hide determinate progressbar
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // Hide download icon
            findViewById(R.id.download_indicator).setVisibility(View.GONE);
            // Show locked icon
            findViewById(R.id.locked_indicator).setVisibility(View.VISIBLE);
        }
        // Update the completed status
        else if(this.currentStatus == Status.DOWNLOAD_COMPLETED){
            // Completion hides the whole view and notifies the delegate on every refresh that
            // lands here, not only the first; child views keep whatever visibility they had.
            this.setVisibility(View.GONE);
            if(this.delegate != null){
                this.delegate.tourDownloaded();
            }
        }
        // Update the downloading status
        else if (this.currentStatus == Status.DOWNLOAD_IN_PROGRESS) {
            this.setVisibility(View.VISIBLE);
            // Hide downloadSpinner
            findViewById(R.id.downloadSpinner).setVisibility(View.GONE);
            // Show determinate progressbar
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            // Hide download/locked icon
            findViewById(R.id.download_indicator).setVisibility(View.GONE);
            findViewById(R.id.locked_indicator).setVisibility(View.GONE);
        }
        // Update the waiting to be downloaded status
        else if (this.currentStatus == Status.DOWNLOAD_WAITING || this.currentStatus == Status.PURCHASE_WAITING) {
            this.setVisibility(View.VISIBLE);
            // Show the downloadSpinner
            findViewById(R.id.downloadSpinner).setVisibility(View.VISIBLE);
            // Hide determinate progressbar
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // Hide download/locked icon
            findViewById(R.id.download_indicator).setVisibility(View.GONE);
            findViewById(R.id.locked_indicator).setVisibility(View.GONE);
        }
        // Update the need to be downloaded status
        else if (this.currentStatus == Status.DOWNLOAD_NEEDED || this.currentStatus == Status.PURCHASE_NEEDED) {
            this.setVisibility(View.VISIBLE);

            // Hide downloadSpinner
            findViewById(R.id.downloadSpinner).setVisibility(View.GONE);
            // Hide determinate progressbar
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            // Show download icon
            findViewById(R.id.download_indicator).setVisibility(View.VISIBLE);
            findViewById(R.id.locked_indicator).setVisibility(View.GONE);
        }

        // Update button text
        this.updateText();
    }

    /**
     * Expects the progress drawable to be a LayerDrawable whose circular_background layer is a
     * GradientDrawable and whose circular_progress layer is a RotateDrawable wrapping a
     * GradientDrawable; any other structure makes a cast throw ClassCastException.
     */
    protected void setProgressbarColor(int backgroundColor, int color){
        LayerDrawable progressbarDrawable = (LayerDrawable)this.progressBar.getProgressDrawable();

        // Set the background color
        GradientDrawable backgroundDrawable = (GradientDrawable)progressbarDrawable.findDrawableByLayerId(R.id.circular_background);
        backgroundDrawable.setColor(backgroundColor);

        // Set the progress color
        RotateDrawable rotateProgressDrawable = (RotateDrawable)progressbarDrawable.findDrawableByLayerId(R.id.circular_progress);
        GradientDrawable progressDrawable = (GradientDrawable)rotateProgressDrawable.getDrawable();
        progressDrawable.setColor(color);
    }

    /**
     * Purchase results and errors are ignored here; status changes arrive through
     * onIAPStatusUpdate.
     */
    @Override
    public void onProductPurchased(InAppProduct product, boolean isPurchased) {}

    @Override
    public void onIAPStatusUpdate() {
        this.updateStatus();
    }

    @Override
    public void onProductPurchaseError(InAppProduct product, Exception ex) {}

    @Override
    public void onContentHasUnlocked(VersionedModel versionedModel) {
        this.updateStatus();
    }

    @Override
    public void onTourDownloadStateUpdated(TourDownloader tourDownloader) {
        this.updateStatus();
    }

    /**
     * True only when the tour needs a purchase and an already loaded product has empty price text;
     * it does not load the product, so it returns false before ensureProduct has run.
     */
    public boolean isPriceUnAvailable(){
        if(this.tour != null && TourData.isTourNeedPurchase(this.tour)){
            if(this.product != null && TextUtils.isEmpty(this.product.getPriceText())){
                return true;
            }
        }

        return false;
    }

    /**
     * Loads once per view; later calls reuse the cached product.
     */
    public void ensureProduct(){
        if(this.product == null){
            this.loadProduct();
        }
    }

    /**
     * Always replaces the cached product, using the unlock-all product ID when the config sells
     * only that, or else the tour's own ID.
     */
    public void loadProduct(){
        this.product = InAppProduct.fromID(AMConfig.isUnlockAllToursOnly() ? AMInAppProduct.unlockAllProductID : TourData.getTourProductID(this.tour));
    }

    /**
     * The XML constructors inflate with defaults: the TYPE_CARD layout, an empty theme screen and
     * no tour, so no status is applied until setTour.
     */
    public TourDownloadIndicatorWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initLayout();
    }

    public TourDownloadIndicatorWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout();
    }

    public TourDownloadIndicatorWithLabel(Context context) {
        super(context);
        this.initLayout();
    }
}
