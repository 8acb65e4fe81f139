/*
 * Scrapbook screen showing a profile header, a grid of favourite stops and photos, and a list of
 * game photos and quizzes. update() rebuilds both containers from AMScrapbook.currentScrapbook()
 * on every resume and after every change. It records each item's view so setEditing can attach or
 * clear delete-button listeners. Deleting an item and favourite changes made elsewhere both follow
 * the same path: change the scrapbook, save it, then update. An empty profile name or location
 * opens the screen in a startup edit mode. In that mode no delete listeners are set until the
 * first onEditDone ends it.
 */
package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.google.common.collect.Maps;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.controller.AMScrapbookSyncService;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.Favorites;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.ListItemView;
import com.brisalio.soltatix.views.QuizInfoView;
import com.brisalio.soltatix.views.ScrapbookProfileView;
import com.brisalio.soltatix.views.StopGridView;
import com.brisalio.soltatix.views.StopHeaderView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;
import com.brisalio.widget.IrregularGridView;

import java.util.Arrays;
import java.util.Map;

public class ScrapbookActivity extends ActivityBase implements ScrapbookProfileView.ProfileEditDelegate, Favorites.FavoritesListener
{
    // Set a request/activity result code for use by successor activities
    public static final int REQUEST_CODE = 10;

    /**
     * This interface represents a View that has a delete button.
     */
    public static interface RemovableView
    {
        /**
         * Call this to set the "onClick" listener for the delete button.
         */
        public void setDeleteButtonClickListener(View.OnClickListener listener);
    }

    /** This maps scrapbook grid items to the view. */
    private final Map<AMScrapbook.Item, RemovableView> gridViews = Maps.newHashMap();

    /** This maps scrapbook list items to the view. */
    private final Map<AMScrapbook.Item, RemovableView> listViews = Maps.newHashMap();

    /**
     * True while the profile is editable and the done button is shown; update() reapplies it
     * through setEditing after each rebuild.
     */
    private boolean editing;
    /**
     * Set only in onCreate when the profile is incomplete. While true, setEditing leaves delete
     * listeners untouched, and the first onEditDone turns editing off and clears this flag.
     */
    private boolean startup;

    // Views
    private ScrapbookProfileView profileView;
    private IrregularGridView grid;
    private IrregularGridView list;
    private LinearLayout scrapbookEmptyView;
    private ThemedTextView doneButton;
    private ThemedImageView editButton;
    private ThemedImageView divider;

    /**
     * Start this activity modally using the given activity and request/activity code.
     *
     * @param activity The requesting/parent activity.
     */
    public static void start(Activity activity)
    {
        // Launch a modal dialog
        Intent intent = new Intent(activity, ScrapbookActivity.class);
        // With CLEAR_TOP, activities above an existing instance in the task are closed instead of
        // a second copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The caller receives the outcome in its onActivityResult under request code 10.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the content
        this.setContentView(R.layout.layout_scrapbook);

        // Initially we're not editing
        this.editing = false;

        // Find views
        this.profileView = (ScrapbookProfileView)this.findViewById(R.id.scrapbookProfile);

        // Make this the profile delegate
        this.profileView.setDelegate(this);

        this.grid = (IrregularGridView)this.findViewById(R.id.scrapbookGridItems);

        this.list = (IrregularGridView)this.findViewById(R.id.scrapbookListItems);
        // One column, so each list entry spans the full width.
        list.setGridCount(1);

        this.scrapbookEmptyView = (LinearLayout)this.findViewById(R.id.scrapbookEmptyView);
        this.editButton = (ThemedImageView)this.findViewById(R.id.editButton);
        this.doneButton = (ThemedTextView)this.findViewById(R.id.doneButton);

        this.divider = (ThemedImageView) this.findViewById(R.id.divider);

        // Tablets show three columns
        if (Platform.isTabletDevice(this)) {
            // On phones the grid keeps the widget's own column count.
            grid.setGridCount(3);
        }

        // Determine if we need to start up and edit
        AMScrapbook currentScrapbook = AMScrapbook.currentScrapbook();
        // Either field empty, whether null or "", triggers startup editing; for example, a name
        // with no location still opens in edit mode.
        if (TextUtils.isEmpty(currentScrapbook.getProfileUser()) || TextUtils.isEmpty(currentScrapbook.getProfileLocation())) {
            this.editing = true;
            this.startup = true;
        }
        // Registered once for the screen's life, so favorites removed elsewhere while it is paused
        // leave the grid too; the update on resume only adds.
        Favorites.registerListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up scrapbook changes made by other screens while this
        // one was paused.
        this.update();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so this activity stops receiving favourite
        // callbacks once it is destroyed.
        Favorites.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Clears both containers and refills them from the current scrapbook, filtering out items that
     * cannot be shown. It then sets the visibility of the divider, the empty view and the
     * containers from the resulting counts. It ends with setEditing, so the newly built views get
     * the current delete-listener state.
     */
    private void update() {
        // Grid
        this.grid.removeAllGridViews();
        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        for (AMScrapbook.Item item : scrapbook.getGridItems()) {
            // Stop items appear only when favourites are enabled and the stop has a language;
            // photo items always appear; any other item type is skipped.
            if (AMConfig.areFavouritesEnabled() && item instanceof AMScrapbook.StopItem) {
                AMScrapbook.StopItem stopItem = (AMScrapbook.StopItem)item;
                Stop stop = stopItem.getStop();
                if (stop.hasLanguage()) {
                    StopGridView view = new StopGridView(this, stop, TourData.tourByStop(stop), "scrapbook");
                    view.setVisitedStateHidden(true);
                    // Recording item to view lets setEditing find this view and attach its delete
                    // listener.
                    this.gridViews.put(item, view);
                    this.grid.addGridView(view);
                }
            }
            else if (item instanceof AMScrapbook.PhotoItem) {
                AMScrapbook.PhotoItem photoItem = (AMScrapbook.PhotoItem)item;
                StopGridView view = new StopGridView(this, photoItem, "scrapbook");
                view.setVisitedStateHidden(true);
                this.gridViews.put(item, view);
                this.grid.addGridView(view);
            }
        }

        // List
        this.list.removeAllGridViews();

        // Set list side margins on tablets
        if (Platform.isTabletDevice(this)) {
            // Tablets pad the list on both sides with the quiz margin instead of padding each quiz
            // row.
            int margins = this.getResources().getDimensionPixelSize(R.dimen.quiz_leftright_margin);
            this.list.setPaddingRelative(margins, 0, margins, 0);
        }

        // Used only as the start padding of quiz rows; it becomes 0 on tablets because the list
        // itself is already padded there.
        int sidePadding = (int)this.getResources().getDimension(R.dimen.tour_salon_padding);

        // Tablets get no side padding
        if (Platform.isTabletDevice(this)) {
            sidePadding = 0;
        }

        for (AMScrapbook.Item item : scrapbook.getListItems()){
            if (item instanceof AMScrapbook.PhotoItem) {
                AMScrapbook.PhotoItem photoItem = (AMScrapbook.PhotoItem)item;
                // A game photo is listed only when its stop has a language.
                if (photoItem.getStop().hasLanguage()) {
                    ListItemView listItem = new ListItemView(this, ListItemView.ListType.TOUR);
                    listItem.setGamePhoto(photoItem);
                    this.listViews.put(photoItem, listItem);
                    this.list.addGridView(listItem);
                }
            }
            else if (AMConfig.isScrapbookScorekeepingEnabled() && item instanceof AMScrapbook.QuizItem) {
                AMScrapbook.QuizItem quizItem = (AMScrapbook.QuizItem) item;
                // Only add the quiz if any languages exist
                if (Util.byLanguage(quizItem.getQuiz().i18n) != null) {
                    QuizInfoView quizInfoView = new QuizInfoView(this, (AMScrapbook.QuizItem) item, "scrapbook");
                    quizInfoView.setPaddingRelative(sidePadding, 0, 0, 0);

                    this.listViews.put(quizItem, quizInfoView);
                    this.list.addGridView(quizInfoView);
                }
            }
        }

        // For example, 2 grid views and 0 list views leave the grid visible and hide the list, the
        // divider and the empty view; the empty view shows only when both counts are 0.
        this.divider.setVisibility((this.list.getGridViewCount() > 0) ? View.VISIBLE : View.GONE);
        this.scrapbookEmptyView.setVisibility((this.grid.getGridViewCount() == 0 && this.list.getGridViewCount() == 0) ? View.VISIBLE : View.GONE);
        this.grid.setVisibility((this.grid.getGridViewCount() > 0) ? View.VISIBLE : View.GONE);
        this.list.setVisibility((this.list.getGridViewCount() > 0) ? View.VISIBLE : View.GONE);

        // Update the editing state
        this.setEditing(this.editing);
    }

    public void onClickOnEditButton(View v){
        toggleEditing(v);
    }

    /**
     * doneEditing runs first so the profile view can finish its edit; toggling only while editing
     * is still true means this button can leave edit mode but never enter it.
     */
    public void onClickOnDoneButton(View v){
        this.profileView.doneEditing();
        if (this.editing) {
            toggleEditing(v);
        }
    }

    public void toggleEditing(View v) {
        this.setEditing(!this.editing);
    }

    /**
     * Applies the edit state to the profile view, the done and edit buttons and the keyboard.
     * Outside startup, it gives every recorded grid and list view a delete listener when editing,
     * or null when not.
     */
    private void setEditing(boolean shouldEdit)
    {
        // Set the editing flag
        this.editing = shouldEdit;

        // Enable profile editing and set the done button visible/invisible
        this.profileView.setEditing(shouldEdit);
        this.doneButton.setVisibility((this.editing) ? View.VISIBLE : View.GONE);

        this.editButton.setVisibility((!this.editing) ? View.VISIBLE : View.GONE);

        // Dismiss the keyboard
        if (!this.editing) {
            InputMethodManager inputManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            inputManager.hideSoftInputFromWindow(this.profileView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // If at startup, don't set the delete button click listener
        if (!this.startup) {
            // Set delete button views visible and clickable
            for (Map<AMScrapbook.Item, RemovableView> removableViewMap : Arrays.asList(this.gridViews, this.listViews)) {
                for (final Map.Entry<AMScrapbook.Item, RemovableView> entry : removableViewMap.entrySet()) {
                    // A null listener clears any earlier one when leaving edit mode. Each listener
                    // captures its own entry. A stop item is also toggled in favourites, then the
                    // item is removed, the scrapbook saved and the screen rebuilt.
                    entry.getValue().setDeleteButtonClickListener((shouldEdit) ? new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (entry.getKey() instanceof AMScrapbook.StopItem) {
                                AMScrapbook.StopItem stopItem = (AMScrapbook.StopItem)(entry.getKey());
                                Favorites.toggleFavorite(stopItem.getStop());
                            }

                            // Remove the item from the scrapbook and update the ui.
                            AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
                            scrapbook.removeItem(entry.getKey());
                            save(scrapbook);
                            update();
                        }
                    } : null);
                }
            }
        }
    }

    /**
     * Every save in this class goes through here to ActivityBase.saveScrapbook with the flag set
     * to true.
     */
    private void save(AMScrapbook scrapbook) {
        ScrapbookActivity.this.saveScrapbook(scrapbook, true);
    }

    /**
     * Writes the profile name and location into the current scrapbook before saving it.
     */
    private void save(String name, String location) {
        // Get the current scrapbook and save
        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();

        // Save info fields
        scrapbook.setProfileUser(name);
        scrapbook.setProfileLocation(location);

        this.save(scrapbook);
    }

    public void onClickCloseButton(View v){
        this.finish();
    }

    public void onClickShareButton(View v) {
        // Non-rental devices share through a system send intent; rental devices open the kiosk
        // email dialog, which returns its address via onActivityResult.
        if (!Datastore.get_active_device().is_rental()) {
            IShareProvider.Post post = StopHeaderView.getPost(null, null, false, true);
            final Intent intent = ShareUtil.intentSend(post.getPostText("MORE"), post.getPostImage("MORE"));
            this.startActivity(intent);
        } else {
            ScrapbookKioskShareActivity.start(this);
        }
    }

    // ScrapbookProfileView.ProfileEditDelegate ---------------------------------------------------

    @Override
    public void onEditDone(String name, String location)
    {
        // If we're editing, save the name and location of the scrapbook
        if (this.editing) {
            // Saving happens only in edit mode, so an onEditDone call outside editing changes
            // nothing.
            this.save(name, location);

            // If at startup, cancel editing
            if (this.startup) {
                // setEditing(false) runs while startup is still true, so this call skips the
                // delete-listener loop; later calls apply listeners normally.
                this.setEditing(false);
                this.startup = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, only the data. The kiosk dialog always returns an intent, so
        // closing it by a background tap arrives here with no email extra and is ignored by the
        // isEmpty test.
        if (data != null) {
            if (requestCode == CameraActivity.REQUEST_CODE) {
                // if profile image has changed, refresh
                boolean changed = data.getBooleanExtra(CameraActivity.EXTRA_PROFILE_IMAGE, false);
                if (changed) {
                    this.profileView.loadContent();
                }
            } else if (requestCode == ScrapbookKioskShareActivity.REQUEST_CODE) {
                // The literal matches ScrapbookKioskShareActivity.KIOSK_SHARE_EMAIL.
                String email = data.getStringExtra("kioskShareEmail");
                if (!TextUtils.isEmpty(email) && AMScrapbook.currentScrapbook() != null) {
                    // The address is stored with the scrapbook's public id, and then the sync
                    // service is asked to queue the email sync.
                    AMScrapbook.saveQueuedEmail(email, AMScrapbook.currentScrapbook().getPublicId());
                    AMScrapbookSyncService.getInstance().queueEmailSync(this);
                }
            }
        }
    }

    @Override
    public void onFavoriteChanged(VersionedModel model, boolean favorite) {
        // An added favourite is cast to Stop and added as a stop item; a removed one is removed
        // from the grid only if it is a Stop. Either way the scrapbook is saved and rebuilt.
        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        if (favorite) {
            scrapbook.addStopItem((Stop)model);
        } else {
            if (model instanceof Stop) {
                scrapbook.removeGridItem((Stop)model);
            }
        }

        save(scrapbook);
        update();
    }
}
