/*
 * Lists the downloadable tours and lets the user select some and delete their downloads.
 * buildTours adds one TourIntroTourButton per tour to the container, reporting selection and
 * download changes back to this screen as delegate. Pressing Edit shows Delete and Cancel;
 * selected tours are tracked in selectedTours, whose emptiness decides whether Delete is enabled,
 * and a confirmation dialog deletes the selected downloads in the current language. While the
 * screen is started it listens to the content lock and to in-app purchases.
 */
package com.brisalio.soltatix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Consumer;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.controller.TourDownloadDelegate;
import com.brisalio.soltatix.controller.TourSelectionDelegate;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.ContentLock;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedButton;
import com.brisalio.soltatix.views.TourDownloadIndicatorWithLabel;
import com.brisalio.soltatix.views.TourIntroTourButton;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.util.InAppProduct;

import java.util.ArrayList;
import java.util.List;

public class ManageToursActivity
extends ActivityBase
implements TourSelectionDelegate, TourDownloadDelegate, InAppProduct.Delegate, ContentLock.Listener {
    /**
     * Filled by buildTours and scanned by checkEditAvailability.
     */
    List<Tour> tours = new ArrayList<Tour>();
    /**
     * Tracks only enable state for Delete; the actual deletion reads selection from the buttons
     * themselves.
     */
    List<Tour> selectedTours = new ArrayList<Tour>();

    private ThemedButton editButton, deleteButton;

    /**
     * Never assigned anything but null.
     */
    private Runnable dialogCreator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_manage_tours);

        editButton = (ThemedButton)findViewById(R.id.edit_button);
        deleteButton = (ThemedButton)findViewById(R.id.delete_button);

        buildTours();
        checkEditAvailability();
    }

    private void buildTours() {
        tours = TourData.getDownloadableTours();

        ViewGroup container = (ViewGroup)findViewById(R.id.container);
        for (Tour tour : tours) {
            // Each button gets the manage indicator type, the unlock-all-only setting and the
            // "manage_tours" label, and reports both selection and download events back here.
            TourIntroTourButton tourButton = new TourIntroTourButton(this, tour, TourDownloadIndicatorWithLabel.Type.TYPE_MANAGE, AMConfig.isUnlockAllToursOnly(), "manage_tours");
            tourButton.setSelectionDelegate(this);
            tourButton.setDelegate(this);
            container.addView(tourButton);
        }
    }

    /**
     * Edit is enabled only when no tour is downloading and at least one is available; for example,
     * one available tour and one downloading tour give false, because the loop stops at the
     * download. An empty list also gives false.
     */
    private void checkEditAvailability() {
        boolean enableEditButton = false;
        for (Tour tour : tours) {
            boolean tourInProgress = TourData.isTourCurrentlyDownloading(tour);
            if (tourInProgress) {
                enableEditButton = false;
                break;
            } else {
                boolean tourAvailable = TourData.isTourAvailable(tour);
                if (tourAvailable) {
                    enableEditButton = true;
                }
            }
        }

        editButton.setEnabled(enableEditButton);
    }

    /**
     * Download completion and size changes both re-run the check, so Edit unlocks once downloads
     * settle.
     */
    @Override
    public void tourDownloaded() {
        checkEditAvailability();
    }

    @Override
    public void tourDownloadSizeChanged() {
        checkEditAvailability();
    }

    @Override
    public void tourSelected(Tour tour) {
        // Selecting a tour twice adds it once.
        if (!selectedTours.contains(tour)) {
            selectedTours.add(tour);
            deleteButton.setEnabled(true);
        }
    }

    @Override
    public void tourUnselected(Tour tour) {
        if (selectedTours.contains(tour)) {
            selectedTours.remove(tour);
        }
        // Delete is disabled once the last selected tour is removed, whether or not the unselected
        // tour was in the list.
        if (selectedTours.size() == 0) {
            deleteButton.setEnabled(false);
        }
    }

    private void setEditing(boolean editing) {
        if (editing) {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            // Leaving edit mode also disables Delete, so it starts disabled the next time edit
            // mode opens.
            deleteButton.setEnabled(false);
            findViewById(R.id.cancel_button).setVisibility(View.GONE);
        }

        ViewGroup tourContainer = (ViewGroup)findViewById(R.id.container);
        // Every child of the container is cast to TourIntroTourButton, so the container must hold
        // only the buttons buildTours adds.
        for (int i = 0; i < tourContainer.getChildCount(); ++i) {
            TourIntroTourButton tourButton = (TourIntroTourButton)tourContainer.getChildAt(i);
            tourButton.setEditing(editing);
        }
    }

    public void onBack(View sender) {
        finish();
    }

    public void onEdit(View sender) {
        setEditing(true);
    }

    /**
     * Buttons are deselected before edit mode ends.
     */
    public void onCancel(View sender) {
        ViewGroup tourContainer = (ViewGroup)findViewById(R.id.container);
        for (int i = 0; i < tourContainer.getChildCount(); ++i) {
            TourIntroTourButton tourButton = (TourIntroTourButton)tourContainer.getChildAt(i);
            if (tourButton.isSelected()) {
                tourButton.setSelected(false);
            }
        }

        setEditing(false);
    }

    public void onDelete(View sender) {
        final ViewGroup tourContainer = (ViewGroup)findViewById(R.id.container);

        // Deletion waits for the Yes or No answer; the dialog callback does the rest.
        AGDialogController.presentDialog(new AGChoiceDialog(
            null,
            S.DELETE_DOWNLOAD_DIALOG(),
            AGChoiceDialog.Preset.YesNo,
            new Consumer<AGChoiceDialog.Decision>() {
                @Override
                public void accept(AGChoiceDialog.Decision decision) {
                    if (decision == AGChoiceDialog.Decision.Positive) {
                        // Ids are taken from the selected buttons, not from selectedTours, and are
                        // passed to the downloader together with the current language.
                        ArrayList<Long> toursToDelete = new ArrayList<Long>();
                        for (int i = 0; i < tourContainer.getChildCount(); ++i) {
                            TourIntroTourButton tourButton = (TourIntroTourButton)tourContainer.getChildAt(i);
                            if (tourButton.isSelected()) {
                                toursToDelete.add(tourButton.getTour().uid);
                            }
                        }

                        AutourApp.getTourDownloader().deleteTours(toursToDelete, Datastore.get_language());
                    } else {
                        //Unselect all, just as a nice thing to do.
                        for (int i = 0; i < tourContainer.getChildCount(); ++i) {
                            TourIntroTourButton tourButton = (TourIntroTourButton)tourContainer.getChildAt(i);
                            if (tourButton.isSelected()) {
                                tourButton.setSelected(false);
                            }
                        }
                    }

                    // Both answers clear the selection list and leave edit mode.
                    selectedTours.clear();

                    setEditing(false);
                }
            }
        ));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only forwarded to InAppProduct, which handles purchase results.
        InAppProduct.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are registered in onStart and removed in onStop, so purchase and unlock
        // callbacks arrive only while the screen is started.
        ContentLock.get().register(this);
        InAppProduct.registerDelegate(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ContentLock.get().unregister(this);
        InAppProduct.unregisterDelegate(this);
    }

    @Override
    public void onIAPStatusUpdate() { }

    @Override
    public void onContentHasUnlocked(VersionedModel m) { }

    @Override
    public void onProductPurchased(InAppProduct product, boolean didRestore) { }

    @Override
    public void onProductPurchaseError(InAppProduct product, Exception error) {
        // A failed purchase is reported in a message dialog showing the error's localized text.
        AGDialogController.presentDialog(new AGMessageDialog(S.IAP_BUTTON_UNAVAILABLE(), error.getLocalizedMessage()));
    }
}
