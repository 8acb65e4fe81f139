/*
 * Renders a download button for one tour and language, shows the remaining download size or a
 * progress bar, and asks for confirmation before queueing the download. The tour constructor
 * inflates the layout and stores the tour id and language through setTour, which at once pulls
 * state from the app's tour downloader. It then colors the progress bar with the tour's color.
 * While attached to a window the view is a downloader listener, so each state update re-runs
 * onTourDownloadStateUpdated, which reads the download set for the stored id and language and
 * switches between the idle and in-progress displays.
 */
package com.brisalio.soltatix.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.util.Consumer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.data.TourDownloader;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.TristanTextView;

public class TourDownloadButton extends FrameLayout implements TourDownloader.Listener {
    /**
     * Keys into the per-language string tables read by str.
     */
    private enum KString {
        YES,
        NO,
        MB,
        KB,
        DOWNLOAD;
    }

    /**
     * Maps a locale code to its string table; str falls back to the "en" table for a null or
     * unlisted language, and a table missing a key would make str return null for that key.
     */
    private final static ImmutableMap<String, ImmutableMap<KString, String>> i18n =
            ImmutableMap.of(
                    "en", ImmutableMap.of(KString.YES, "Yes", KString.NO, "No",  KString.MB, "MB",  KString.KB, "KB", KString.DOWNLOAD, "This guide requires a %s download. Would you like to continue?"),
                    "fr", ImmutableMap.of(KString.YES, "Oui", KString.NO, "Non", KString.MB, "Mo",  KString.KB, "Ko", KString.DOWNLOAD, "Ce guide n\ufffd\ufffdcessite un t\ufffd\ufffdl\ufffd\ufffdchargement de %s. D\ufffd\ufffdsirez-vous continuer?"),
                    "es", ImmutableMap.of(KString.YES, "S\ufffd\ufffd", KString.NO, "No", KString.MB, " Mb", KString.KB, " Kb", KString.DOWNLOAD, "Esta gu\ufffd\ufffda requiere una descarga de %s. \ufffd\ufffdDesea continuar?"),
                    "de", ImmutableMap.of(KString.YES, "Ja",  KString.NO, "Nein", KString.MB, "MB",  KString.KB, "kB", KString.DOWNLOAD, "Diese F\ufffd\ufffdhrung erfordert einen %s-Download. M\ufffd\ufffdchten Sie fortfahren?"),
                    "it", ImmutableMap.of(KString.YES, "S\ufffd\ufffd", KString.NO, "No", KString.MB, "MB",  KString.KB, "KB", KString.DOWNLOAD, "Questa guida richiede un download di %s. Desidera continuare?")
            );

    /**
     * Language code used both to pick strings and to look up the download set; it is null until
     * setTour runs, which the attribute-based constructors never call.
     */
    private String language;
    /**
     * Uid of the tour; stays 0 when the view is built through a constructor that skips setTour.
     */
    private long tourId;

    /**
     * Order matters: the layout must be inflated before setTour, because setTour refreshes child
     * views through findViewById, and updateAssets needs the tourId that setTour stores.
     */
    public TourDownloadButton(Context context, Tour tour, String language) {
        super(context);
        initLayout();
        setTour(tour, language);
        updateAssets();
    }

    /**
     * Replaces the progress drawable with a horizontal clip of a flat tour-colored fill, so the
     * visible width follows the progress level from the left edge.
     */
    private void updateAssets(){
        int tourColor = TourData.tourColorByTour(Datastore.getTour(this.tourId));
        ClipDrawable progressDrawable = new ClipDrawable(new ColorDrawable(tourColor), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        SeekBar progressBar = (SeekBar) findViewById(R.id.download_progress_bar);
        progressBar.setProgressDrawable(progressDrawable);
    }


    private void initLayout(){
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_tour_download_button, this);

        View button = findViewById(R.id.download_button);

        // The confirmation opens only when the downloader has a set for this tour and language;
        // with no set the tap does nothing.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tourId, language);
                if(downloadSet != null) {
                    // The message fills the formatted size into the confirmation text; for
                    // example, a 5,242,880-byte set is shown as 5 followed by the MB string, via
                    // sizeString.
                    AGDialogController.presentDialog(
                            new AGChoiceDialog(S.DIALOG_TITLE_DOWNLOAD(),
                                    StringUtils.strf(S.DOWNLOAD_CONFIRM(), sizeString(downloadSet.getDownloadSize())),
                                    AGChoiceDialog.Preset.YesNo,
                                    new Consumer<AGChoiceDialog.Decision>() {
                                        @Override
                                        public void accept(AGChoiceDialog.Decision decision) {
                                            if (decision == AGChoiceDialog.Decision.Positive) {
                                                // At confirmation the set is looked up again using
                                                // the datastore's current language rather than the
                                                // field, and it is queued only if it still exists.
                                                DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tourId, Datastore.get_language());
                                                if(downloadSet != null)
                                                    downloadSet.queueDownloads();
                                                // Blocks further taps at once;
                                                // onTourDownloadStateUpdated later sets clickability
                                                // from the download state, which re-enables the
                                                // button if progress is still zero.
                                                findViewById(R.id.download_button).setClickable(false);
                                            }
                                        }
                                    }
                            )
                    );
                }
            }
        });
    }

    /**
     * Stores the id before validating the language, so a null language throws NullPointerException
     * after tourId has already changed; a valid call refreshes the display immediately.
     */
    public void setTour(Tour tour, String language){
        this.tourId = tour.uid;
        this.language = Preconditions.checkNotNull(language);
        onTourSet(tour);
    }

    public String getLanguage(){
        return this.language;
    }

    /**
     * Ignores its argument and refreshes from the shared downloader's current state.
     */
    private void onTourSet(final Tour tour){
        this.onTourDownloadStateUpdated(AutourApp.getTourDownloader());
    }

    @Override
    protected void onDetachedFromWindow() {
        AutourApp.getTourDownloader().removeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * The listener is added here and removed on detach, so state updates reach the view only while
     * it is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AutourApp.getTourDownloader().addListener(this);
    }

    /**
     * Picks the table for the current language, or the English table when the language is null or
     * has no entry.
     */
    private String str(KString key) {
        final ImmutableMap<KString, String> table = language == null ? null : i18n.get(language);

        return (table != null ? table : i18n.get("en")).get(key);
    }

    /**
     * Uses 1024-based units and switches to megabytes only above 1024 KB, rounding to the nearest
     * whole unit: 512,000 bytes gives 500 KB, exactly 1,048,576 bytes gives 1024 KB, and 5,242,880
     * bytes gives 5 MB.
     */
    private String sizeString(long sizeInBytes) {
        float kbSize = sizeInBytes / 1024f;

        boolean useMB = kbSize > 1024f;
        String sizeString;
        if (useMB)
            sizeString = Math.round(kbSize / 1024) + str(KString.MB);
        else
            sizeString = Math.round(kbSize) + str(KString.KB);
        return sizeString;
    }

    /**
     * There are three cases. No set or a finished download returns without touching any view. Zero
     * progress shows the full size and the idle, clickable button. Any other progress shows the
     * bar and the remaining size, and blocks clicks.
     */
    @Override
    public void onTourDownloadStateUpdated(TourDownloader tourDownloader) {
        boolean inProgress;
        // Reads the state from the app-wide downloader rather than from the passed-in one.
        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(this.tourId, this.language);

        if (downloadSet == null) {
            return;
        } else if (downloadSet.isDownloadComplete()) {
            return;
        } else if (downloadSet.getDownloadProgress() == 0) {
            inProgress = false;

            TristanTextView downloadSizeView = (TristanTextView) findViewById(R.id.download_size);
            downloadSizeView.setText(sizeString(downloadSet.getDownloadSize()));
        } else {
            inProgress = true;

            SeekBar downloadProgressBar = (SeekBar) findViewById(R.id.download_progress_bar);
            downloadProgressBar.setIndeterminate(false);
            // Progress is scaled to 0..1000 for finer steps; a ratio of 0.25 gives 250.
            downloadProgressBar.setMax(1000);
            downloadProgressBar.setProgress((int) (1000 * downloadSet.getDownloadRatio()));

            TristanTextView downloadSizeView = (TristanTextView) findViewById(R.id.download_size);
            // Shows what is left, the total size minus progress, so the figure shrinks as the
            // download advances.
            downloadSizeView.setText(sizeString(downloadSet.getDownloadSize() - downloadSet.getDownloadProgress()));
        }

        // Both non-returning branches reach here; the bar and icon are shown alternately, and the
        // background, clickability and label follow the same flag.
        findViewById(R.id.download_progress_bar).setVisibility(inProgress ? View.VISIBLE : View.GONE);
        findViewById(R.id.icon).setVisibility(inProgress ? View.GONE : View.VISIBLE);
        findViewById(R.id.background).setBackgroundResource(inProgress ? R.drawable.btn_grey_disabled : R.drawable.btn_grey);
        findViewById(R.id.download_button).setClickable(!inProgress);
        TristanTextView textView = (TristanTextView) findViewById(R.id.text);
        textView.setText(inProgress ? S.DIALOG_TOUR_DOWNLOADING() : S.DIALOG_TOUR_DOWNLOAD());
    }

    /**
     * The attribute-based constructors only inflate; tourId and language stay unset until setTour,
     * and the progress drawable keeps its layout default because updateAssets is not called.
     */
    public TourDownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initLayout();
    }

    public TourDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout();
    }

    public TourDownloadButton(Context context) {
        super(context);
        this.initLayout();
    }
}
