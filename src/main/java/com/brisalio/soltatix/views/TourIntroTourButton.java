/*
 * A FrameLayout row that shows one tour's next action: unlock, buy, download, show download
 * progress, or open the tour. updateStatus works out a status from TourData, the InAppProduct and
 * the tour's DownloadSet, and passes it to update, which sets visibility, colours and text through
 * updateText and updateButtonBackground. onAttachedToWindow registers a connectivity receiver, a
 * ContentLock listener, a downloader listener and, when a purchase is needed, the IAP delegate;
 * each of their callbacks reruns updateStatus, and onDetachedFromWindow unregisters them. onClick
 * acts on editing mode first, then on the tour's lock, purchase and download state. Only the
 * five-argument constructor calls initLayout, which sets progressBar, buttonText and product
 * before the first updateStatus.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.support.v4.util.Consumer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.TourActivity;
import com.brisalio.soltatix.activity.TourIntroActivity;
import com.brisalio.soltatix.controller.TourDownloadDelegate;
import com.brisalio.soltatix.controller.TourSelectionDelegate;
import com.brisalio.soltatix.data.AMInAppProduct;
import com.brisalio.soltatix.data.ContentLock;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.data.TourDownloader;
import com.brisalio.soltatix.theme.AMTheme;
import com.brisalio.soltatix.theme.Theme;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class TourIntroTourButton extends FrameLayout implements TourDownloader.Listener, View.OnClickListener, InAppProduct.Delegate, ContentLock.Listener {
    private Tour tour;
    private long size;
    /**
     * Layout variant: TYPE_MANAGE takes its colours from the theme, TYPE_SUB_TOUR shows an image
     * and the subtitle, and any other type uses the tour colour and call-to-action labels.
     */
    private TourDownloadIndicatorWithLabel.Type type;
    /**
     * Set only when the host context is a TourIntroActivity; onClick reads its parent tour for
     * sub-tour rows.
     */
    private TourIntroActivity activity;
    /**
     * Tint for the indicators, progress fill, button text and frame stroke, unless the row is
     * TYPE_MANAGE.
     */
    private int tourColor;
    protected String themeScreen;
    /**
     * Language read once at construction and used for every DownloadSet lookup, so a later
     * language change does not reach this row.
     */
    private String language;
    /**
     * While true, update still records the status but leaves the views alone, and clicks toggle
     * selection instead of acting on the tour.
     */
    private boolean isEditing;
    private TourDownloadDelegate delegate;
    private TourSelectionDelegate selectionDelegate;
    /**
     * Last status passed to update; updateText and updateButtonBackground read it to pick labels
     * and stroke colours, so it must be set before they run.
     */
    private TourDownloadIndicatorWithLabel.Status currentStatus;
    private ThemedTextView buttonText;
    private SeekBar progressBar;
    /**
     * Created anew on each attach and unregistered on detach.
     */
    private BroadcastReceiver networkStateReceiver;
    /**
     * Either the unlock-all product or this tour's own product, chosen in initLayout from
     * isUnlockAll.
     */
    private InAppProduct product;
    /**
     * Marks the unlock-all row; updateStatus hides it once the bundle or this tour's product has
     * been bought.
     */
    private boolean isUnlockAll;

    /**
     * Inflation constructor: it casts the context to TourIntroActivity without checking, so the
     * host must be that activity. It does not call initLayout, so tour stays null and updateStatus
     * returns at once.
     */
    public TourIntroTourButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = 0;
        type = TourDownloadIndicatorWithLabel.Type.TYPE_INTRO;
        activity = null;
        themeScreen = "";
        isEditing = false;
        delegate = null;
        selectionDelegate = null;
        currentStatus = TourDownloadIndicatorWithLabel.Status.DOWNLOAD_NEEDED;
        networkStateReceiver = null;
        product = null;
        isUnlockAll = false;

        this.activity = (TourIntroActivity)context;
    }
    /**
     * Unlike the two-argument constructor, this one matches the host by simple class name and
     * leaves activity null for other hosts.
     */
    public TourIntroTourButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        size = 0;
        type = TourDownloadIndicatorWithLabel.Type.TYPE_INTRO;
        activity = null;
        themeScreen = "";
        isEditing = false;
        delegate = null;
        selectionDelegate = null;
        currentStatus = TourDownloadIndicatorWithLabel.Status.DOWNLOAD_NEEDED;
        networkStateReceiver = null;
        product = null;
        isUnlockAll = false;

        if(context.getClass().getSimpleName().equals("TourIntroActivity")) {
            this.activity = (TourIntroActivity)context;
        }
    }

    /**
     * Programmatic constructor: the defaults are set first, then overwritten by the arguments, and
     * initLayout runs last because it reads tour, tourColor, type, isUnlockAll and themeScreen.
     */
    public TourIntroTourButton(Context context, Tour tour, TourDownloadIndicatorWithLabel.Type type, boolean isUnlockAll, String themeScreen) {
        super(context);
        size = 0;
        this.type = TourDownloadIndicatorWithLabel.Type.TYPE_INTRO;
        activity = null;
        this.themeScreen = "";
        isEditing = false;
        delegate = null;
        selectionDelegate = null;
        currentStatus = TourDownloadIndicatorWithLabel.Status.DOWNLOAD_NEEDED;
        networkStateReceiver = null;
        product = null;
        this.isUnlockAll = false;

        if(context.getClass().getSimpleName().equals("TourIntroActivity")) {
            this.activity = (TourIntroActivity) context;
        }

        this.tour = tour;
        // The colour is worked out once here; later changes to the tour's data do not recolour
        // this row.
        this.tourColor = TourData.tourColorByTour(this.tour);
        this.language = Datastore.get_language();
        this.type = type;
        this.isUnlockAll = isUnlockAll;
        this.themeScreen=themeScreen;
        this.initLayout();

    }

    public TourDownloadIndicatorWithLabel.Type getType() {
        return this.type;
    }

    public Tour getTour() {
        return this.tour;
    }

    /**
     * Inflates tour_download_button into this view, applies theme and tint colours, picks the
     * product, sets up the sub-tour image, wires the click on R.id.container, and ends with
     * updateStatus to show the first state.
     */
    private void initLayout() {
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(service);
        li.inflate(R.layout.tour_download_button, this);
        Theme.setThemeScreen(this, this.themeScreen);

        ImageView nextIndicator = (ImageView) this.findViewById(R.id.next_indicator);
        // MULTIPLY keeps the arrow's shape and alpha while tinting it with the tour colour.
        nextIndicator.setColorFilter(this.tourColor, PorterDuff.Mode.MULTIPLY);

        if(StringUtils.isLocaleRightToLeft()){
            // In right-to-left locales the arrow is flipped so it points along the reading
            // direction.
            nextIndicator.setRotation(180);
        }

        // ProgressBar setup
        int progressColor = (this.type == TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE ? ((ThemedImageView) findViewById(R.id.download_progress_bg)).getThemer().getThemable().color.get() : this.tourColor);
        // A horizontal ClipDrawable anchored left shows a share of its width that tracks the
        // SeekBar's progress, so the colour grows from the left edge.
        Drawable progressDrawable = new ClipDrawable(new ColorDrawable(progressColor), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        this.progressBar = (SeekBar) this.findViewById(R.id.download_progress_bar);
        this.progressBar.setProgressDrawable(progressDrawable);
        // A maximum of 1000 gives per-mille resolution; updateStatus scales the download ratio by
        // the same 1000, so a ratio of 0.25 becomes progress 250.
        this.progressBar.setMax(1000);

        // Button text setup
        this.buttonText = (ThemedTextView)this.findViewById(R.id.button_text);

        // Manage rows rebind the title to the tour_title theme id and tint both indicators with
        // the download_info theme colour instead of the tour colour.
        if(this.type == TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE){
            ((ThemedTextView)findViewById(R.id.title)).getThemer().setId("tour_title");
            Theme.Themable downloadInfo = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info");
            ((ImageView)findViewById(R.id.locked_indicator)).setColorFilter(downloadInfo.color.get(), PorterDuff.Mode.MULTIPLY);
            ((ImageView)findViewById(R.id.download_indicator)).setColorFilter(downloadInfo.color.get(), PorterDuff.Mode.MULTIPLY);

        }else{
            ((ImageView)findViewById(R.id.locked_indicator)).setColorFilter(this.tourColor, PorterDuff.Mode.MULTIPLY);
            ((ImageView)findViewById(R.id.download_indicator)).setColorFilter(this.tourColor, PorterDuff.Mode.MULTIPLY);
            // Only non-manage rows set the button text colour here; update sets it again on every
            // status change.
            this.buttonText.setTextColor(this.tourColor);
        }

        // Unlock-all rows track the bundle product; all others track the tour's own product.
        // updateStatus and onClick use this.product without a null check.
        String productID = this.isUnlockAll ? AMInAppProduct.unlockAllProductID : TourData.getTourProductID(this.tour);
        this.product = InAppProduct.fromID(productID);

        // Only sub-tour rows get a minimum content height and the tour image.
        if(this.type == TourDownloadIndicatorWithLabel.Type.TYPE_SUB_TOUR){
        // Image setup
        FileImageView image = (FileImageView) this.findViewById(R.id.image);
        LinearLayout content = (LinearLayout) this.findViewById(R.id.content);

            int edgePadding = 100;
            // setMinimumHeight takes pixels, so the content is at least 100 px tall whatever the
            // density.
            content.setMinimumHeight(edgePadding);

            // With no stored file for the tour's image id, the image keeps the visibility set in
            // the layout.
            File imageFile = Datastore.getFile(this.tour.imageId);
            if (null != imageFile) {
                image.setFile(imageFile);
                image.setVisibility(VISIBLE);
            }
        }

        // Click logic
        this.findViewById(R.id.container).setOnClickListener(this);

        // Update the status to display the correct state
        this.updateStatus();


    }


    /**
     * Builds a size label from a byte count: divide by 1024 for kilobytes, and by 1024 again when
     * that is at least 1024, then round to a whole number. For example 5,242,880 bytes gives 5120
     * KB, shown as "5" with the megabyte suffix, and 512,000 bytes gives "500" with the kilobyte
     * suffix. With raw true the digits and suffix get separate themed pixel sizes; with false a
     * plain string is returned for dialog text.
     */
    public CharSequence formatDownloadSize(long size, boolean raw){
        // Zero bytes gives null, which callers pass straight on as the label or the format
        // argument.
        if (size == 0){
            return null;
        }

        float downloadSizeKilobytes = ((float)size)/1024;
        float downloadSizeReadable = downloadSizeKilobytes;
        // Below 1024 bytes the value rounds to "0" kilobytes, e.g. 300 bytes is about 0.29 KB.
        if (downloadSizeKilobytes >= 1024) {
            downloadSizeReadable /= 1024;
        }

        String downloadSizeSuffix;
        // The suffix uses the same kilobyte threshold as the division above, so the number and its
        // unit always agree.
        if (downloadSizeKilobytes >= 1024) {
            downloadSizeSuffix = S.MEGABYTES();
        } else {
            downloadSizeSuffix = S.KILOBYTES();
        }

        // be safe for country/bidi stuff
        Locale currentLocale = StringUtils.getNumberDisplayLocale();
        String downstr = String.format(currentLocale, "%1.0f", downloadSizeReadable);

        Theme.Themable downloadText = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_text");
        Theme.Themable downloadTextSize = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_text_downloading_kbmb");

        SpannableString digits = new SpannableString(downstr);
        // The span covers the whole digit string so the themed download_info_text size applies to
        // every digit.
        digits.setSpan(new AbsoluteSizeSpan(downloadText.text.getSizeInPx(this.getContext())), 0, downstr.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        SpannableString symbols = new SpannableString(downloadSizeSuffix);
        // The unit suffix gets its own themed size from download_info_text_downloading_kbmb,
        // separate from the digits.
        symbols.setSpan(new AbsoluteSizeSpan(downloadTextSize.text.getSizeInPx(this.getContext())), 0, downloadSizeSuffix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        CharSequence annotated = TextUtils.concat(digits, symbols);

        String fullStr = String.format(currentLocale, "%1.0f%s", downloadSizeReadable, downloadSizeSuffix);
        return raw ? annotated : fullStr;
    }


    /**
     * In editing mode only available tours stay visible, showing the edit indicator instead of the
     * next arrow. Leaving editing mode clears the selection on both the row and the edit indicator
     * and reruns updateStatus, because update made no view changes while editing was on.
     */
    public void setEditing(boolean editing) {
        this.isEditing = editing;

        if (this.isEditing) {
            if(TourData.isTourAvailable(this.tour)){
                this.setVisibility(VISIBLE);
                this.findViewById(R.id.next_indicator).setVisibility(GONE);
                this.findViewById(R.id.edit_indicator).setVisibility(VISIBLE);
            } else {
                // Tours that are not available are hidden for the whole editing session and come
                // back when editing ends.
                this.setVisibility(GONE);
            }
        } else {
            this.setVisibility(VISIBLE);
            this.findViewById(R.id.edit_indicator).setVisibility(GONE);

            this.findViewById(R.id.edit_indicator).setSelected(false);
            this.setSelected(false);

            this.updateStatus();
        }
    }


    /**
     * Checks run in a fixed order: a locked parent tour blocks sub-tour clicks; editing mode
     * toggles selection; otherwise unlock comes before purchase, purchase before download, and
     * download before opening the tour.
     */
    @Override
    public void onClick(final View v) {
        // This check calls activity.getParentTour, so sub-tour rows rely on the host being a
        // TourIntroActivity.
        if(this.type == TourDownloadIndicatorWithLabel.Type.TYPE_SUB_TOUR && !ContentLock.get().isUnlocked(activity.getParentTour())) {
            return;  // Sub-Tour's parent is locked, so don't respond to click
        }
        if (this.isEditing) {
            ThemedImageView editButton = (ThemedImageView)this.findViewById(R.id.edit_indicator);
            // Selection flips on each click, and the edit indicator mirrors the row so its
            // selected drawable state matches.
            this.setSelected(!this.isSelected());
            editButton.setSelected(this.isSelected());

            if (null != this.selectionDelegate) {
                if (this.isSelected()) {
                    this.selectionDelegate.tourSelected(this.tour);
                } else {
                    this.selectionDelegate.tourUnselected(this.tour);
                }
            }
        } else {
            if(TourData.isTourNeedUnlock(this.tour)){
                ContentLock.get().openLock(this.tour);
            }else if(TourData.isTourNeedPurchase(this.tour)){
                // The status moves to PURCHASE_WAITING before the purchase starts, so the spinner
                // shows at once; the IAP callbacks later rerun updateStatus.
                this.update(TourDownloadIndicatorWithLabel.Status.PURCHASE_WAITING);

                // The context is cast to Activity because the purchase flow is started from an
                // activity.
                this.product.initiatePurchase((Activity)this.getContext());
            }else if(TourData.isTourNeedDownload(this.tour)){
                // When the downloader has no set for this tour and language, the click does
                // nothing.
                final DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(this.tour.uid, this.language);
                if(downloadSet != null) {
                    if(!WebConnectionManager.hasNetworkConnection()) {
                        // With no network, the user sees the size that would be needed instead of
                        // a download prompt; the button also repaints through the connectivity
                        // receiver.
                        AGMessageDialog dialog = new AGMessageDialog(S.DOWNLOAD_FAILED_NO_CONNECTION_TITLE(), StringUtils.strf(S.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE(), this.formatDownloadSize(downloadSet.getDownloadSize(), false)));
                        AGDialogController.presentDialog(dialog);
                    }else{
                        AGChoiceDialog dialogDownload = new AGChoiceDialog(
                                S.DIALOG_TOUR_DOWNLOAD(),
                                StringUtils.strf(S.DOWNLOAD_CONFIRM(), this.formatDownloadSize(downloadSet.getDownloadSize(), false)),
                                AGChoiceDialog.Preset.YesNo,
                                new Consumer<AGChoiceDialog.Decision>() {
                                    @Override
                                    public void accept(AGChoiceDialog.Decision decision) {
                                        // Only a Positive decision queues the downloads; progress
                                        // then comes back through onTourDownloadStateUpdated.
                                        if (decision == AGChoiceDialog.Decision.Positive) {
                                            downloadSet.queueDownloads();
                                        }
                                    }
                                }
                        );

                        AGDialogController.presentDialog(dialogDownload);
                    }
                }
            }else{
                // Manage rows never open the tour; other rows start TourActivity with the tour uid
                // under the "tourid" extra.
                if(type != TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE) {
                    Intent startSub = new Intent(getContext(), TourActivity.class);
                    startSub.putExtra("tourid", this.tour.uid);
                    getContext().startActivity(startSub);
                }
            }
        }
    }

    /**
     * Undoes each registration made in onAttachedToWindow. The IAP delegate is unregistered even
     * when it was never registered.
     */
    @Override
    protected void onDetachedFromWindow() {
        AutourApp.getTourDownloader().removeListener(this);
        ContentLock.get().unregister(this);
        InAppProduct.unregisterDelegate(this);
        // Unregisters the receiver created in the last onAttachedToWindow, so attach must have run
        // before detach.
        this.getContext().unregisterReceiver(this.networkStateReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Each attach builds a new connectivity receiver and registers this row with ContentLock and
     * the tour downloader, so lock, download and network changes all come back to updateStatus.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Setup networkStateReceiver
        this.networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStatus();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The custom "noConnectivity" action is added next to the system connectivity action, and
        // both lead to updateStatus.
        intentFilter.addAction("noConnectivity");

        ContentLock.get().register(this);
        this.getContext().registerReceiver(this.networkStateReceiver, intentFilter);

        AutourApp.getTourDownloader().addListener(this);

        // The IAP delegate is registered only if a purchase is needed at attach time; a tour that
        // needs a purchase later gets no IAP callbacks until it is attached again.
        if(TourData.isTourNeedPurchase(this.tour)) {
            InAppProduct.registerDelegate(this);
        }
    }


    /**
     * The first argument is the progress value, not the maximum: passing progressBar.getMax()
     * fills the bar. A null text clears the button label.
     */
    private void updateProgressBar(int max, CharSequence text) {
        this.progressBar.setProgress(max);
        this.buttonText.setText(text);
    }

    /**
     * Sub-tour rows show the subtitle, or the title when the subtitle is empty. Manage rows show
     * the title. Other rows show a call-to-action chosen from currentStatus, so update must store
     * the new status before calling this.
     */
    protected void updateText() {
        if(this.type == TourDownloadIndicatorWithLabel.Type.TYPE_SUB_TOUR) {
            Tour.TourByLanguage tourByLanguage = this.tour.byLanguage();
            String subTitle;

            // For example, an empty subtitle and the title "Old Town" makes the row show "Old
            // Town".
            subTitle = tourByLanguage.subtitle.isEmpty() ? tourByLanguage.title : tourByLanguage.subtitle;

            ((ThemedTextView)this.findViewById(R.id.title)).setHtml(StringUtils.stringWithDirectionalMark(subTitle).toString());
        } else if (this.type == TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE) {
            Tour.TourByLanguage tourByLanguage = this.tour.byLanguage();
            String title;
            title = tourByLanguage.title;
            ((ThemedTextView)this.findViewById(R.id.title)).setHtml(StringUtils.stringWithDirectionalMark(title).toString());
        } else {
            if(this.currentStatus == TourDownloadIndicatorWithLabel.Status.UNLOCK_NEEDED) {
                ((ThemedTextView)this.findViewById(R.id.title)).setText(S.LABEL_UNLOCK_THIS_TOUR());
            } else if(this.currentStatus == TourDownloadIndicatorWithLabel.Status.PURCHASE_NEEDED) {
                ((ThemedTextView)this.findViewById(R.id.title)).setText(this.isUnlockAll ? String.format(S.LABEL_UNLOCK_ALL_TOURS(), TourData.allProductIDs().size()) : S.LABEL_UNLOCK_THIS_TOUR());
            } else if(this.currentStatus == TourDownloadIndicatorWithLabel.Status.DOWNLOAD_COMPLETED) {
                ((ThemedTextView)this.findViewById(R.id.title)).setText(S.LABEL_TAKE_THE_TOUR());
            } else {
                ((ThemedTextView)this.findViewById(R.id.title)).setText(S.LABEL_DOWNLOAD_THIS_TOUR());
            }
        }
    }


    /**
     * True when there is no tour, or when the tour needs a purchase and the product's price text
     * is null or empty. A null product counts as a known price, and tours that need no purchase
     * always return false.
     */
    public boolean isPriceUnAvailable(){
        if (null != this.tour){
            if(TourData.isTourNeedPurchase(this.tour) == true && this.product != null){
                if(TextUtils.isEmpty(this.product.getPriceText())) {
                    return true;
                }
            }
            return false;
        }else {
            return true;
        }
    }

    /**
     * true removes the background entirely, as during a download, where the progress bar is the
     * background. false reloads the layered drawable, makes its frame fill transparent and draws a
     * 1 dp stroke whose colour shows the state.
     */
    private void updateButtonBackground(boolean noBackground){
        View container = this.findViewById(R.id.button_container);
        if(noBackground) {
            container.setBackgroundResource(0);
        }else{
            container.setBackgroundResource(R.drawable.tour_download_button);

            LayerDrawable background = (LayerDrawable)container.getBackground();

            GradientDrawable buttonFrame = (GradientDrawable)background.findDrawableByLayerId(R.id.download_button_frame);
            // Only the stroke shows, because the frame's fill is set to transparent.
            buttonFrame.setColor(this.getResources().getColor(R.color.transparent));

            Theme.Themable disconnectedState = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_disconnected");

            if(this.type == TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE) {
                Theme.Themable downloadInfo = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info");
                // Stroke colour: the text's on-colour while a purchase is waiting or disabled; the
                // disconnected theme colour when offline or when the price is missing; otherwise
                // the download_info theme colour for manage rows.
                buttonFrame.setStroke(Platform.pxFromDp(1, this.getContext()), (this.currentStatus == TourDownloadIndicatorWithLabel.Status.PURCHASE_WAITING || this.currentStatus == TourDownloadIndicatorWithLabel.Status.PURCHASE_DISABLED) ? this.buttonText.getThemeOnColor() : ((!WebConnectionManager.hasNetworkConnection() || this.isPriceUnAvailable()) ? disconnectedState.color.get() : downloadInfo.color.get()));
            }else {
                // Same rule as for manage rows, except that the normal case uses the tour colour.
                buttonFrame.setStroke(Platform.pxFromDp(1, this.getContext()), (this.currentStatus == TourDownloadIndicatorWithLabel.Status.PURCHASE_WAITING || this.currentStatus == TourDownloadIndicatorWithLabel.Status.PURCHASE_DISABLED) ? this.buttonText.getThemeOnColor() : ((!WebConnectionManager.hasNetworkConnection() || this.isPriceUnAvailable()) ? disconnectedState.color.get() : this.tourColor));
            }
        }
    }

    public void setDelegate(TourDownloadDelegate delegate) {
        this.delegate = delegate;
    }

    public void setSelectionDelegate(TourSelectionDelegate delegate) {
        this.selectionDelegate = delegate;
    }

    /**
     * Works out the state in order: a tour that needs unlocking, then a tour that needs buying,
     * then a hidden unlock-all row, then the download state. Each step either calls update and
     * returns, or falls through to the next.
     */
    protected void updateStatus() {
        // Visibility is reset first because the unlock-all step below may have hidden the row on
        // an earlier call.
        setVisibility(VISIBLE);

        // Rows built by the inflation constructors have no tour, so nothing more happens.
        if(null == this.tour){
            return;
        }

        if(TourData.isTourNeedUnlock(this.tour)) {
            // The unlock badge text is set before update so the button shows it next to the unlock
            // label.
            this.buttonText.setText(S.CONTENT_UNLOCK_BADGE());

            this.update(TourDownloadIndicatorWithLabel.Status.UNLOCK_NEEDED);
            return;
        }else if(TourData.isTourNeedPurchase(this.tour)) {
            // relatedProduct is always this tour's own product, even on an unlock-all row where
            // this.product is the bundle.
            InAppProduct relatedProduct = InAppProduct.fromID(TourData.getTourProductID(this.tour));

            // The price text is shown whatever the purchase state; it may be empty before prices
            // load, and isPriceUnAvailable then greys the button.
            this.buttonText.setText(this.product.getPriceText());

            // An unlock-all row is disabled while the single tour's product is being bought. This
            // branch does not return, so the steps below still run and may call update again.
            if(this.isUnlockAll && relatedProduct.isPurchasing()){
                this.update(TourDownloadIndicatorWithLabel.Status.PURCHASE_DISABLED);
            }else if(AMInAppProduct.isPurchasingOrPurchasingUnlockAll(this.product)){
                this.update(TourDownloadIndicatorWithLabel.Status.PURCHASE_WAITING);
                return;
            }else if(!this.product.isPurchased()) {
                this.update(TourDownloadIndicatorWithLabel.Status.PURCHASE_NEEDED);
                return;
            }
        }

        // An unlock-all row hides itself once the bundle, this tour's product, or any unlock-all
        // purchase is owned, because there is nothing left to sell.
        if(this.isUnlockAll && null != this.product){
            InAppProduct relatedProduct = InAppProduct.fromID(TourData.getTourProductID(this.tour));
            if(this.product.isPurchased() == true || relatedProduct.isPurchased() == true
                    || AMInAppProduct.hasUnlockAll() == true){
                this.setVisibility(GONE);
                return;
            }
        }

        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(this.tour.uid, language);
        // A missing download set is treated as completed, so a tour with nothing to download shows
        // its open state.
        if( downloadSet==null || downloadSet.isDownloaded() ) {
            this.updateProgressBar(this.progressBar.getMax(), null);
            this.update(TourDownloadIndicatorWithLabel.Status.DOWNLOAD_COMPLETED);
            // ^ not downloadable
        } else {
            // The bar shows the ratio in per-mille, and the label shows the bytes still to fetch.
            // For example, a 10 MB set with 4 MB done and ratio 0.4 gives progress 400 and a label
            // of 6 with the megabyte suffix.
            this.updateProgressBar((int)(downloadSet.getDownloadRatio() * 1000), this.formatDownloadSize(downloadSet.getDownloadSize() - downloadSet.getDownloadProgress(), true));
            // Any byte already fetched counts as in progress; zero means the download has not
            // started yet.
            if(downloadSet.getDownloadProgress() > 0){
                this.update(TourDownloadIndicatorWithLabel.Status.DOWNLOAD_IN_PROGRESS);
            }else{
                this.update(TourDownloadIndicatorWithLabel.Status.DOWNLOAD_NEEDED);
            }
        }
    }

    /**
     * Records the status, then, unless editing, sets the title colour and text, button colour,
     * progress bar, button frame, the locked, download and next indicators, the spinner and
     * clickability for that status.
     */
    protected void update(TourDownloadIndicatorWithLabel.Status newStatus) {
        this.currentStatus = newStatus;

        if (!this.isEditing) {
            ThemedTextView title = (ThemedTextView)this.findViewById(R.id.title);

            // Completed: the progress and button are hidden, and the next arrow shows except on
            // manage rows. The delegate hears tourDownloaded on every such call, including repeat
            // calls from updateStatus.
            if(newStatus == TourDownloadIndicatorWithLabel.Status.DOWNLOAD_COMPLETED) {
                title.setTextColor(title.getThemeColor());
                this.updateText();
                this.buttonText.setTextColor(this.type == TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE ? this.buttonText.getThemeColor() : this.tourColor);
                this.findViewById(R.id.progress_bar_container).setVisibility(INVISIBLE);
                this.findViewById(R.id.button_container).setVisibility(GONE);
                this.findViewById(R.id.locked_indicator).setVisibility(GONE);
                this.findViewById(R.id.download_indicator).setVisibility(GONE);
                this.updateButtonBackground(false);
                if(this.type != TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE) {
                    this.findViewById(R.id.next_indicator).setVisibility(VISIBLE);
                }
                this.findViewById(R.id.spinner).setVisibility(GONE);
                this.findViewById(R.id.container).setClickable(true);

                // Notify delegate
                if (null != this.delegate) {
                    this.delegate.tourDownloaded();
                }
            }
            else if(newStatus == TourDownloadIndicatorWithLabel.Status.DOWNLOAD_IN_PROGRESS) {
                if (null != this.delegate) {
                    this.delegate.tourDownloadSizeChanged();
                }

                title.setTextColor(title.getThemeOnColor());
                if(this.type != TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE) {
                    ((ThemedTextView) this.findViewById(R.id.title)).setText(S.TOUR_DOWNLOADING());
                }

                this.buttonText.setTextColor(this.buttonText.getThemeOnColor());
                this.findViewById(R.id.progress_bar_container).setVisibility(VISIBLE);
                this.findViewById(R.id.button_container).setVisibility(VISIBLE);
                this.updateButtonBackground(true);
                this.findViewById(R.id.locked_indicator).setVisibility(GONE);
                this.findViewById(R.id.download_indicator).setVisibility(GONE);
                this.findViewById(R.id.next_indicator).setVisibility(GONE);
                this.findViewById(R.id.spinner).setVisibility(GONE);
                this.findViewById(R.id.container).setClickable(false);
            }
            else if(newStatus == TourDownloadIndicatorWithLabel.Status.DOWNLOAD_WAITING) {
                title.setTextColor(title.getThemeColor());
                this.updateText();
                this.buttonText.setTextColor((this.type != TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE ? this.tourColor : (this.buttonText.getThemeColor())));
                this.findViewById(R.id.progress_bar_container).setVisibility(INVISIBLE);
                this.findViewById(R.id.button_container).setVisibility(VISIBLE);
                this.updateButtonBackground(false);
                this.findViewById(R.id.locked_indicator).setVisibility(GONE);
                this.findViewById(R.id.download_indicator).setVisibility(GONE);
                this.findViewById(R.id.next_indicator).setVisibility(GONE);
                this.findViewById(R.id.spinner).setVisibility(VISIBLE);
                this.findViewById(R.id.container).setClickable(true);
            } else if(this.currentStatus == TourDownloadIndicatorWithLabel.Status.PURCHASE_WAITING) {
                title.setTextColor(title.getThemeOnColor());
                this.updateText();
                this.buttonText.setTextColor(this.buttonText.getThemeOnColor());
                this.findViewById(R.id.progress_bar_container).setVisibility(INVISIBLE);
                this.findViewById(R.id.button_container).setVisibility(VISIBLE);
                this.updateButtonBackground(false);
                this.findViewById(R.id.locked_indicator).setVisibility(GONE);
                this.findViewById(R.id.download_indicator).setVisibility(GONE);
                this.findViewById(R.id.next_indicator).setVisibility(GONE);
                this.findViewById(R.id.spinner).setVisibility(VISIBLE);
                this.findViewById(R.id.container).setClickable(true);
            }  else if(this.currentStatus == TourDownloadIndicatorWithLabel.Status.PURCHASE_DISABLED) {
                title.setTextColor(title.getThemeOnColor());
                this.updateText();
                this.buttonText.setTextColor(this.buttonText.getThemeOnColor());
                this.findViewById(R.id.progress_bar_container).setVisibility(INVISIBLE);
                this.findViewById(R.id.button_container).setVisibility(VISIBLE);
                this.updateButtonBackground(false);
                this.findViewById(R.id.locked_indicator).setVisibility(GONE);
                this.findViewById(R.id.download_indicator).setVisibility(GONE);
                this.findViewById(R.id.next_indicator).setVisibility(GONE);
                this.findViewById(R.id.spinner).setVisibility(GONE);
                this.findViewById(R.id.container).setClickable(true);
            }else{
                title.setTextColor(title.getThemeColor());

                this.updateText();
                if(this.currentStatus == TourDownloadIndicatorWithLabel.Status.UNLOCK_NEEDED || (WebConnectionManager.hasNetworkConnection() && !this.isPriceUnAvailable())) {
                    this.buttonText.setTextColor((this.type != TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE ? this.tourColor : this.buttonText.getThemeColor()));
                    Theme.Themable downloadInfo = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info");
                    ((ImageView) findViewById(R.id.locked_indicator)).setColorFilter(this.type != TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE ? this.tourColor : downloadInfo.color.get(), PorterDuff.Mode.MULTIPLY);
                    ((ImageView) findViewById(R.id.download_indicator)).setColorFilter(this.type != TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE ? this.tourColor : downloadInfo.color.get(), PorterDuff.Mode.MULTIPLY);
                }else{
                    Theme.Themable disconnectedState = AMTheme.getCurrentTheme().getThemable(this.themeScreen, "download_info_disconnected");
                    this.buttonText.setTextColor(disconnectedState.color.get());
                    // A missing price hides the button text; otherwise its visibility is left as
                    // it was.
                    this.buttonText.setVisibility(this.isPriceUnAvailable() ? GONE : buttonText.getVisibility());
                    ((ImageView) findViewById(R.id.locked_indicator)).setColorFilter(disconnectedState.color.get(), PorterDuff.Mode.MULTIPLY);
                    ((ImageView) findViewById(R.id.download_indicator)).setColorFilter(disconnectedState.color.get(), PorterDuff.Mode.MULTIPLY);
                }

                this.findViewById(R.id.progress_bar_container).setVisibility(INVISIBLE);
                this.findViewById(R.id.button_container).setVisibility(VISIBLE);
                this.updateButtonBackground(false);

                // The locked indicator shows only for unlock; the download indicator shows only
                // when TourData says a download is needed.
                if (this.currentStatus == TourDownloadIndicatorWithLabel.Status.UNLOCK_NEEDED) {
                    this.findViewById(R.id.locked_indicator).setVisibility(VISIBLE);
                    this.findViewById(R.id.download_indicator).setVisibility(GONE);
                } else if(TourData.isTourNeedDownload(this.tour)) {
                    this.findViewById(R.id.locked_indicator).setVisibility(GONE);
                    this.findViewById(R.id.download_indicator).setVisibility(VISIBLE);
                } else {
                    this.findViewById(R.id.locked_indicator).setVisibility(GONE);
                    this.findViewById(R.id.download_indicator).setVisibility(GONE);
                }
                this.findViewById(R.id.next_indicator).setVisibility(GONE);
                this.findViewById(R.id.spinner).setVisibility(GONE);
                this.findViewById(R.id.container).setClickable(true);
            }
        }
    }


    /**
     * The downloader calls this on each state change, which keeps the progress bar and label
     * current during a download.
     */
    public void onTourDownloadStateUpdated(TourDownloader downloader) {
        this.updateStatus();
    }


    // ContentLock.Listener implementation
    public void onContentHasUnlocked(VersionedModel content) {
        this.updateStatus();
    }


    // InAppProduct.Delegate implementation:
    public void onIAPStatusUpdate() {
        // Logs this row's product id and status, even when the update came from another product.
        Log.i("iap","onIAPStatusUpdate: " + this.product.getProductID() + "," + this.product.getStatus());
        this.updateStatus();
    }

    /**
     * Builds an analytics event from the product: the unlock-all bundle logs the language and
     * price, and any other product logs the tour uid, title, language and price. The title is
     * empty when the tour has no data for the current language.
     */
    public void logFlurryEvent(Tour locationTour,InAppProduct product){
        Tour.TourByLanguage tourByLanguage = locationTour.byLanguage();
        String eventName;
        Map<String,String> eventData;
        if(product.getProductID().equals(AMInAppProduct.unlockAllProductID)){
            eventName = Flurry.FLURRY_EVENT_UNLOCK_ALL;

            ImmutableMap.Builder<String, String> data = new ImmutableMap.Builder<String, String>();
            data.put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_TOUR_LANGUAGE, Datastore.get_language());
            data.put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_PRODUCT_PRICE, product.getPriceText());
            eventData = data.build();
        }else{
            eventName = Flurry.FLURRY_EVENT_UNLOCK_TOUR;

            ImmutableMap.Builder<String, String> data = new ImmutableMap.Builder<String, String>();
            data.put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_TOUR_ID, String.valueOf(locationTour.uid));
            data.put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_TOUR_NAME, tourByLanguage == null ? "" : tourByLanguage.title);
            data.put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_TOUR_LANGUAGE, Datastore.get_language());
            data.put(Flurry.FLURRY_EVENT_UNLOCK_PARAM_PRODUCT_PRICE, product.getPriceText());
            eventData = data.build();
        }
        TristanLogger.logEvent(eventName, eventData);
    }

    public void onProductPurchased(InAppProduct product, boolean cachedReceipt) {
        Log.i("iap", "onProductPurchased");
        // Only a live purchase of this row's own product is logged; a matching cached receipt logs
        // nothing.
        if(this.product.equals(product) && !cachedReceipt) {
            logFlurryEvent(this.tour, product);
            // Buying the bundle also logs one per-tour event for each tour in the map, each with
            // that tour's own product and price.
            if (product.getProductID().equals(AMInAppProduct.unlockAllProductID)) {
                for (Map.Entry<Tour, String> entry : TourData.allToursToProductIDMap().entrySet()) {
                    logFlurryEvent(entry.getKey(), InAppProduct.fromID(entry.getValue()));
                }
            }
        }
    }
    /**
     * After a failed purchase, updateStatus moves the row off PURCHASE_WAITING, based on the
     * product's current state.
     */
    public void onProductPurchaseError(InAppProduct errorProduct, Exception exception) {
        Log.i("iap", "onProductPurchaseError");
        this.updateStatus();
    }
}
