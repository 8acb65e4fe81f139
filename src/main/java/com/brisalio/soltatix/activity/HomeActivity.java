/*
 * Builds and runs the app's home screen: a carousel of tour and ad cards with paging dots (or a
 * scrolling list when the card type is NO_CARD), a slide-out menu built from config flags and a
 * JSON menu file, bottom navigation buttons and a floating camera button. onCreate calls
 * rebuildView, which applies the saved font scale, inflates the layout and then fills the menu,
 * the content and the camera button. The menu loaded there is also walked by launchAutoplay to
 * start one flagged item a single time. The items list is shared by the spinner callbacks and the
 * pager dots, which must stay index-aligned. Static helpers send a stop to the screen for its
 * type, assign navigation buttons and start screens by tag, and other activities can call them
 * too.
 */
package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Consumer;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.controller.AGMLoaderMediatorDelegate;
import com.brisalio.soltatix.data.AMAdModel;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMConfig.FontSizes;
import com.brisalio.soltatix.data.AMHomeModel;
import com.brisalio.soltatix.data.Flurry;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.soltatix.theme.ThemedImageView;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.soltatix.views.HomeScrollView;
import com.brisalio.soltatix.views.NavMapView;
import com.brisalio.soltatix.views.PagerView;
import com.brisalio.soltatix.views.TourCardCoverView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.LocalizedModel;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Animations;
import com.brisalio.util.Preferences;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanTextView;
import com.brisalio.widget.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own carousel data source, carousel accessibility source and loader-mediator
 * delegate. The spinner reads items through getSpinnerItemCount and getSpinnerItemView, so items
 * must be filled before setDelegate(this) is called.
 */
public class HomeActivity
    extends MainActivity
    implements InfiniteSpinner.Delegate, InfiniteSpinner.SpinnerAccessibilityDelegate, AGMLoaderMediatorDelegate {

    /**
     * Static, so the seen-autoplay flag is shared by every instance and outlives the activity.
     * Preferences.create builds the Autoplay implementation against the application object, and
     * clearAutoplay resets the flag.
     */
    private static Autoplay autoplay = Preferences.create(Autoplay.class, Autour.getAndroidApplication());

    ThemedImageView imageMenuButton;
    /**
     * The four bottom navigation buttons in layout order. configureNavigationButtons fills this
     * array, and the tag it sets on each button decides whether showNavigationButtons makes that
     * button visible.
     */
    ImageView[] navigationButtons;

    /**
     * True when the menu button should open the slide-out menu; when false, onMenu opens the About
     * screen and the button uses the info icon. rebuildMenu only ever sets it to true.
     */
    protected boolean menuHasItems;
    /**
     * Null when the card type is NO_CARD, because rebuildContent fills it only for card layouts.
     * Index i here matches spinner index i and pager dot i.
     */
    protected List<Object> items; // AMHomeModel.AMHomeItem or AMAdModel
    /**
     * Row of paging dots with one child per entry in items; each dot is selected and deselected in
     * step with the carousel.
     */
    private PagerView pager;
    /**
     * Set by initMenuItems, which falls back to an empty Menu, so it is never null once that
     * method has run.
     */
    private Menu menu;

    String navigationTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Requests the camera permissions under the camera request code as soon as the screen is
        // created.
        PermissionUtil.getPermissions(this, PermissionUtil.PermissionType.Camera.getPermissions(), PermissionUtil.REQUEST_CODE_CAMERA_PERMISSION);

        // Must run before the autoplay check, because rebuildView reaches initMenuItems, which
        // loads the menu that launchAutoplay walks.
        rebuildView();

        // Autoplay happens only on a fresh start, not when the activity is recreated from saved
        // state, and only until an autoplay item has actually run once.
        if (savedInstanceState == null) {
            if (!autoplay.hasSeenHomeAutoplayItem()) {
                launchAutoplay(menu);
            }
        }
    }

    /**
     * Launches the first home screen menu item (searching submenus too) whose startup_autoplay
     * property is set, if any. The item is only run if it does not need the network or a network
     * connection is available.
     * @param menu the menu
     * @return true if an autoplay item was found in the menu or one of its submenus, false
     * otherwise
     */
    protected boolean launchAutoplay(Menu menu) {
        if (menu == null || menu.items == null) {
            return false;
        } else {
            // The search is depth first: each item is checked, then its submenu, before the next
            // sibling. Example: for items [A, B with submenu [C*], D*], where * marks
            // startup_autoplay, C is launched and D is not.
            for (MenuItem item : menu.items) {
                // An item counts only if it has an entry for the current language, which matches
                // the rows that initMenuItems displays.
                if (Util.byLanguage(item.i18n) != null && item.startup_autoplay) {
                    MenuAction action = getMenuAction(item);
                    if (action != null) {
                        if (!action.requiresNetwork()
                                || WebConnectionManager.hasNetworkConnection()) {
                            action.runAction();
                            // The seen flag is set only when the action really runs, so an item
                            // that was skipped for lack of network is tried again on the next
                            // fresh start.
                            autoplay.setHasSeenHomeAutoplayItem(true);
                        }
                    }
                    // Returns true even when no action could be built or the network was missing,
                    // so the search stops at the first flagged item either way.
                    return true;
                }
                if (launchAutoplay(item.submenu)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the state of the app so that the autoplay feature will be activated again
     */
    public static void clearAutoplay() {
        autoplay.setHasSeenHomeAutoplayItem(false);
    }

    private void rebuildView() {
        // apply the chosen font scale to the configuration
        Configuration adjustedConfig = getResources().getConfiguration();

        // The font scale must be set before setContentView so that the views inflated next measure
        // their text at the size saved through setFontSize.
        if (adjustedConfig != null) {
            adjustedConfig.fontScale = getFontSize().getScale();
            getResources().updateConfiguration(adjustedConfig, getResources().getDisplayMetrics());
        }

        setContentView(R.layout.layout_home);

        // The order matters: rebuildMenu sets menu and menuHasItems, rebuildContent fills items
        // and the pager, and both look up views in the layout set just above.
        rebuildMenu();
        rebuildContent();
        rebuildCameraButton(this);

        // On rental devices a long press on the menu button brings up a yes/no dialog, and only a
        // positive answer resets the rental app.
        if (Datastore.get_active_device().is_rental()) {
            this.findViewById(R.id.menuBtn).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AGDialogController.presentDialog(new AGChoiceDialog(S.RENTAL_RESET_DIALOG_TITLE(),
                                S.RENTAL_RESET_DIALOG(), null, AGChoiceDialog.Preset.YesNo, new Consumer<AGChoiceDialog.Decision>() {
                                    @Override
                                    public void accept(AGChoiceDialog.Decision decision) {
                                        if (decision == AGChoiceDialog.Decision.Positive) {
                                            AutourApp.resetRentalApp();
                                        }
                                    }
                                }));
                        return true;
                    }
            });
        }
    }

    /**
     * Sets up every row of the slide-out menu in display order, decides menuHasItems and then
     * assigns the navigation buttons for the new layout.
     */
    private void rebuildMenu() {
        TextView menuTitle = (TextView) findViewById(R.id.navbar_text);
        // Upper-cased menu label for the navbar; showMenu makes it visible and hideMenu hides it.
        menuTitle.setText(S.LABEL_MENU().toUpperCase());

        TristanTextView item;

        imageMenuButton = (ThemedImageView)findViewById(R.id.menuBtn);

        // The developer and app-info rows come first. Each row that is shown marks menuHasItems
        // and is right-aligned for right-to-left locales.
        if (DeveloperActivity.isDeveloperDevice()) {
            menuHasItems = true;
            item = (TristanTextView)findViewById(R.id.Developer);
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Started for a result so that onActivityResult can restart this screen when
                    // the developer screen returns RESULT_RESTART.
                    startActivityForResult(new Intent(HomeActivity.this, DeveloperActivity.class), DeveloperActivity.REQUEST_CODE);
                }
            });

            if (StringUtils.isLocaleRightToLeft()) {
                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            findViewById(R.id.developerDivider).setVisibility(View.VISIBLE);
        }

        // Shown when the active device's dev flag equals "dev", ignoring case.
        if (Datastore.get_active_device().get_dev_flag().equalsIgnoreCase("dev")) {
            item = (TristanTextView) findViewById(R.id.appInfo);
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(HomeActivity.this, AppInfoActivity.class));
                }
            });

            if (StringUtils.isLocaleRightToLeft()) {
                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            findViewById(R.id.appInfoDivider).setVisibility(View.VISIBLE);
            menuHasItems = true;
        }

        // Downloadable tours and packs can be managed from the menu.
        if(TourData.getDownloadableTours().size() > 0){
            // The manage-downloads row appears only when at least one downloadable tour exists.
            menuHasItems = true;
            ThemedTextView manageDownloads = (ThemedTextView)findViewById(R.id.manageDownloads);
            manageDownloads.setVisibility(View.VISIBLE);
            manageDownloads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(HomeActivity.this, ManageToursActivity.class));
                }
            });

            if (StringUtils.isLocaleRightToLeft()) {
                manageDownloads.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            findViewById(R.id.manageDownloadsDivider).setVisibility(View.VISIBLE);
        }

        //New menu home screen items.
        initMenuItems();

        // initMenuItems has just rebuilt this list from the JSON menu file, so its child count is
        // the number of custom rows shown for the current language.
        ViewGroup menuList = findViewById(R.id.menu_list);
        // Custom menu rows count alongside the developer, app-info or downloads entries above and
        // the items below in deciding whether the button opens a menu or the About screen.
        menuHasItems = menuHasItems || menuList.getChildCount() > 0;

        // The divider of the last custom menu item is hidden and shown again if more items follow
        View lastDivider;
        // Each inflated home_menu_item row is treated as a group whose second child (index 1) is
        // its divider. The last row's divider is hidden so the list does not end with a line.
        if (menuList.getChildCount() > 0) {
            lastDivider = ((ViewGroup) menuList.getChildAt(menuList.getChildCount() - 1)).getChildAt(1);
        } else {
            lastDivider = null;
        }
        if (lastDivider != null) {
            lastDivider.setVisibility(View.GONE);
        }

        // From here on, lastDivider tracks the divider under the latest visible row. Each newly
        // shown row reveals that divider and then becomes the new lastDivider, so the bottom row
        // keeps no divider. Example: with custom rows, favourites on, register off and about on,
        // the last custom divider and the favourites divider appear, and the about divider is not
        // revealed. Favourites are listed here only when the scrapbook is off.
        if (AMConfig.areFavouritesEnabled() && !AMConfig.isScrapbookEnabled()) {
            menuHasItems = true;
            item = (TristanTextView)findViewById(R.id.Favourites);
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.this.onFavourites(view);
                }
            });

            if (StringUtils.isLocaleRightToLeft()) {
                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            if (lastDivider != null) {
                lastDivider.setVisibility(View.VISIBLE);
            }

            lastDivider = findViewById(R.id.favouritesDivider);
        }


        // The Register and About rows extend the same divider chain as Favourites.
        if (AMConfig.isRegisterEnabled()) {
            menuHasItems = true;
            item = (TristanTextView)findViewById(R.id.Register);
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeActivity.this.onRegister(view);
                }

            });

            if (StringUtils.isLocaleRightToLeft()) {
                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            if (lastDivider != null) {
                lastDivider.setVisibility(View.VISIBLE);
            }

            lastDivider = findViewById(R.id.registerDivider);
        }

        if (AMConfig.isAboutEnabled()) {
            menuHasItems = true;
            item = (TristanTextView)findViewById(R.id.About);
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeActivity.this.onAbout(view);
                }

            });

            if (StringUtils.isLocaleRightToLeft()) {
                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            if (lastDivider != null) {
                lastDivider.setVisibility(View.VISIBLE);
            }

            lastDivider = findViewById(R.id.aboutDivider);
        }

        // Once any row above exists, the major divider becomes the one to reveal, so it appears
        // only if a language or text-size row follows it.
        if (menuHasItems) {
            lastDivider = findViewById(R.id.majorDivider);
        }

        // The language row appears only when the active pack and the app share at least two
        // languages; supportedLanguages returns that shared list.
        if (supportedLanguages().size() > 1) {
            menuHasItems = true;
            item = (TristanTextView)findViewById(R.id.changeLanguage);
            item.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeActivity.this.changeLanguage(view);
                }

            });

            if (StringUtils.isLocaleRightToLeft()) {
                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            if (lastDivider != null) {
                lastDivider.setVisibility(View.VISIBLE);
            }

            lastDivider = findViewById(R.id.languageDivider);
        }

        if (AMConfig.allowTextSizeChange()) {
            menuHasItems = true;
            LinearLayout textSize = (LinearLayout) findViewById(R.id.textSize);
            textSize.setVisibility(View.VISIBLE);
            // Buttons for sizes that the config disables are removed. onChangeTextSizePressed
            // skips the same sizes when it cycles.
            if(!AMConfig.isSmallTextEnabled()){
                findViewById(R.id.small_text_size_button).setVisibility(View.GONE);
            }
            if(!AMConfig.isMedTextEnabled()){
                findViewById(R.id.medium_text_size_button).setVisibility(View.GONE);
            }
            if(!AMConfig.isLargeTextEnabled()){
                findViewById(R.id.large_text_size_button).setVisibility(View.GONE);
            }
            // Highlights the button of the font size currently saved.
            setTextSizeLabelColors();

            ((TristanTextView)findViewById(R.id.textSizeLabel)).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            if (lastDivider != null) {
                lastDivider.setVisibility(View.VISIBLE);
            }
            lastDivider = findViewById(R.id.textSizeDivider);
        }

        // The icon follows menuHasItems: a menu icon when the button opens the menu, and an info
        // icon when it opens About (see onMenu).
        if (menuHasItems) {
            imageMenuButton.getThemer().setId("header_button_menu");
        } else {
            imageMenuButton.getThemer().setId("header_button_info");
        }
        // Rebuilt here because setContentView created new button views; the returned array
        // replaces the old one.
        navigationButtons = configureNavigationButtons(this, getResources(),
                findViewById(R.id.navigationBtn0), findViewById(R.id.navigationBtn1),
                findViewById(R.id.navigationBtn2), findViewById(R.id.navigationBtn3));
        showNavigationButtons();
    }

    /**
     * Initializes the camera button for HomeActivity and subclasses. The button will only be shown
     * if the scrapbook and camera are both available on the device.
     * @param context the activity that contains the camera button
     */
    public static void rebuildCameraButton(final Activity context) {
        rebuildCameraButton(context, false);
    }

    /**
     * Initializes the camera button for HomeActivity and subclasses. The button will only be shown
     * if the scrapbook and camera are both available on the device.
     * @param context the activity that contains the camera button
     * @param navOptionsExist true if the navigation options are displayed at the bottom of the
     *                        screen
     */
    public static void rebuildCameraButton(final Activity context, boolean navOptionsExist) {
        // Looked up in the given activity's layout, so any activity whose layout has these ids can
        // use this method.
        final FrameLayout wrapper = context.findViewById(R.id.cameraButtonWrapper);
        // The button is shown only when the scrapbook is enabled and the device reports any
        // camera; otherwise the wrapper is hidden.
        if (isEnhancedCameraEnabled(context)) {
            // When a navigation footer is on screen, the bottom margin is raised by the footer
            // height so the button sits above it.
            if (navOptionsExist) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)wrapper.getLayoutParams();
                params.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.tour_footer_height));
                wrapper.setLayoutParams(params);
            }
            ThemedImageView cricleButton = context.findViewById(R.id.cameraButton);
            // Each theme colour is optional, and a missing one keeps the layout's default. For a
            // background colour, the background is swapped for the camera button shape and its
            // GradientDrawable is then recoloured.
            if (cricleButton.getThemeBackgroundColor() != null) {
                cricleButton.setBackgroundResource(R.drawable.camera_button_background);
                GradientDrawable bgShape = (GradientDrawable) cricleButton.getBackground();
                bgShape.setColor(cricleButton.getThemeBackgroundColor());
            }
            FrameLayout circleShadow = context.findViewById(R.id.cameraButtonShadow);
            if (cricleButton.getThemeShadowColor() != null) {
                int shadowColor = cricleButton.getThemeShadowColor();
                // The shadow fades from the theme shadow colour to the same RGB at alpha 1 of 255.
                // Example: a shadow of 0xFF336699 ends at 0x01336699.
                int endTransColor = Color.argb(1, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
                GradientDrawable gradient = (GradientDrawable) circleShadow.getBackground();
                int[] colors = {shadowColor, endTransColor};
                // GradientDrawable.setColors exists only from API 16 (Jelly Bean). Older versions
                // get one flat colour, the near-transparent end colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gradient.setColors(colors);
                } else {
                    gradient.setColor(endTransColor);
                }
            }
            if (cricleButton.getThemeTintColor() != null) {
                // MULTIPLY tints the icon's pixels by the theme tint colour.
                cricleButton.setColorFilter(cricleButton.getThemeTintColor(), PorterDuff.Mode.MULTIPLY);
            }
            cricleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The captured activity is passed on, so the camera screen starts from
                    // whichever activity built the button.
                    CameraActivity.start(context);
                }
            });
            wrapper.setVisibility(View.VISIBLE);
        } else {
            wrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the home content area in one of two modes, chosen by the configured card type.
     */
    private void rebuildContent() {
        // Card type configured for the home screen
        AMConfig.TourCardTypes cardType = AMConfig.TourCardTypes.fromString(
                AMConfig.getTourCardType());

        InfiniteSpinner spinner = findViewById(R.id.spinner);
        HomeScrollView scroller = findViewById(R.id.scroller);
        pager = findViewById(R.id.pager);

        // With NO_CARD the carousel and dots are hidden and the scroller loads its own items.
        // items is left untouched, and the spinner's delegate is cleared so it no longer calls
        // back into this activity.
        if(cardType.equals(AMConfig.TourCardTypes.NO_CARD)) {
            spinner.setVisibility(View.GONE);
            spinner.setDelegate(null);
            pager.setVisibility(View.GONE);

            scroller.setVisibility(View.VISIBLE);
            scroller.loadItems();

        } else {
            spinner.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            scroller.setVisibility(View.GONE);

            // Get all the tours
            items = new ArrayList<Object>(AMHomeModel.get().allItems());

            // Insert ads
            List<AMAdModel>
                adModels =
                AMAdModel.findAds(AMAdModel.Place.HOME, 0L);

            // Ads for the home place are merged into the home items; each ad's HOME item is cast
            // to HomeItem to read its target index.
            for (AMAdModel model : adModels) {
                AMAdModel.HomeItem homeItem = (AMAdModel.HomeItem) model.getItem(AMAdModel.Place.HOME);
                // Each ad is inserted at its own index in the order returned, so an index beyond
                // the current list size places the ad at the end, and later inserts shift
                // earlier ones. Example: with 3 home items, ads at index 1 and 2 give [item, ad1,
                // ad2, item, item].
                items.add(Math.min(homeItem.index, items.size()), model);
            }

            // Base size spacing
            int bottomSpace = 0;

            // The pager's bottom margin comes from a dimension for each card type; a type not
            // listed here keeps 0.
            switch (cardType) {
                case FULL_SCREEN:
                case FULL_SCREEN_WITH_BANNER:
                    bottomSpace = (int) getResources().getDimension(R.dimen.tour_card_full_screen_pager_bottom_margin);
                    break;
                case POSTER_WITH_BANNER:
                    bottomSpace = (int) getResources().getDimension(R.dimen.tour_card_poster_with_banner_pager_bottom_margin);
                    break;
                case POSTER_WITHOUT_BANNER:
                    bottomSpace = (int) getResources().getDimension(R.dimen.tour_card_poster_without_banner_pager_bottom_margin);
                    break;
            }

            // Apply view bounds
            ((RelativeLayout.LayoutParams) pager.getLayoutParams()).bottomMargin = bottomSpace;

            // Pager styles
            if (cardType == AMConfig.TourCardTypes.FULL_SCREEN || cardType==AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER) {
                pager.setBackgroundResource(R.drawable.tour_full_screen_pagination_bg);
            }

            // Build the pager
            pager.removeAllViews();

            int padding = getResources().getDimensionPixelSize(R.dimen.pagination_padding);

            // One dot per item, in item order, so the selection callbacks can address dot i for
            // item i.
            for (int i = 0; i < items.size(); i++) {
                ThemedImageView dot = new ThemedImageView(this, "tour_list", "paging_dot", false);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                dot.setLayoutParams(layoutParams);

                if (cardType == AMConfig.TourCardTypes.FULL_SCREEN || cardType== AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER) {
                    dot.setImageResource(R.drawable.selector_tour_card_full_screen_pagination);
                } else {
                    dot.setImageResource(R.drawable.selector_pagination);
                }

                dot.setScaleType(ImageView.ScaleType.CENTER);
                // The first dot gets double padding at its start and the last dot double padding
                // at its end. Example: with 3 items and padding p the dots get (2p, p), (p, p) and
                // (p, 2p); a single item gets 2p on both sides. Relative padding flips in
                // right-to-left layouts.
                dot.setPaddingRelative(
                        (i == 0) ? (padding * 2) : (padding),
                        0,
                        (i == items.size() - 1) ? (padding * 2) : (padding),
                        0);

                //If not a fullscreen card type, update the theme
                if (cardType != AMConfig.TourCardTypes.FULL_SCREEN
                        && cardType != AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER) {
                    // Full-screen types use their own fixed dot selector, so the theme is applied
                    // only for poster types.
                    dot.getThemer().updateTheme();
                }

                pager.addView(dot);
            }

            // Scrolling, repetition and item width of the spinner
            spinner.setConfig(new InfiniteSpinner.Config() {
                // Chooses by the captured cardType: full-screen types keep 1.0, and poster types
                // read a scale fraction from resources.
                private float getRatioByCoverType(AMConfig.TourCardTypes type) {
                    // Width ratio of the cover relative to the spinner for poster card types
                    float ratio = 1.0f; // Default scale is 1.0
                    switch (cardType) {
                        case FULL_SCREEN:
                        case FULL_SCREEN_WITH_BANNER:
                            break;
                        case POSTER_WITH_BANNER:
                            ratio = getResources().getFraction(R.fraction.poster_with_banner_cover_scale_ratio, 1, 1);
                            break;
                        case POSTER_WITHOUT_BANNER:
                            ratio = getResources().getFraction(R.fraction.poster_without_banner_cover_scale_ratio, 1, 1);
                            break;
                    }
                    return ratio;
                }

                @Override
                public boolean shouldScroll(InfiniteSpinner infiniteSpinner) {
                    // With a single item the carousel neither scrolls nor repeats; with two or
                    // more it scrolls and repeats its items.
                    return items.size() > 1;
                }

                @Override
                public boolean shouldRepeatItems(InfiniteSpinner infiniteSpinner) {
                    return items.size() > 1;
                }

                // Each card is limited to totalWidth times the cover ratio, as an AT_MOST spec.
                // Example: a totalWidth of 1080 with ratio 0.8 gives at most 864 pixels, while
                // full-screen cards may use all 1080.
                @Override
                public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int totalWidth, int paddingX, View child) {
                    // Depending on the poster type this view may be narrower or wider than the parent layout

                    return View.MeasureSpec.makeMeasureSpec(((int)(totalWidth * getRatioByCoverType(cardType))), View.MeasureSpec.AT_MOST);
                }

                @Override
                public int extraViewsToPreload(InfiniteSpinner infiniteSpinner) {
                    // Asks the spinner to preload one view beyond those it shows.
                    return 1;
                }
            });
            // Set only after setConfig, items and the dots are ready, because the delegate
            // callbacks read items and pager.
            spinner.setDelegate(this);
            spinner.setSpinnerAccessibilityDelegate(this);
        }
    }

    /**
     * True from the start of hideMenu until the retract animation's callback runs.
     */
    private boolean startHideMenu = false;
    @Override
    protected void onPause() {
        // If the activity pauses mid-retract, the menu and its dismiss overlay are hidden at once,
        // so the screen does not come back with a half-closed menu.
        if (startHideMenu) {
            findViewById(R.id.menu_layout).setVisibility(View.GONE);
            findViewById(R.id.menu_dismiss).setVisibility(View.GONE);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The back button is ignored in rental mode.
     */
    @Override
    public void onBackPressed() {
        // A missing active device is treated as non-rental, so back works normally.
        Device device = Datastore.get_active_device();
        if (device==null || !device.is_rental()) {
            super.onBackPressed();
        }
    }
    protected Menu loadMenu(String menu_file) {
        // Returns null when the file is absent or cannot be parsed into a Menu; parse errors are
        // logged rather than thrown.
        File menuFile = Datastore.getFile(menu_file);
        if (menuFile != null) {
            try {
                return Model.objectmapper.readValue(menuFile, Menu.class);
            } catch (Exception e) {
                TristanLogger.error(e);
                return null;
            }
        } else {
            return null;
        }
    }

    protected void initMenuItems() {
        // Cleared first so that a rental menu that fails to load falls back to menu.json, and an
        // empty Menu is used when neither file loads.
        menu = null;
        if (Datastore.get_active_device().is_rental()) {
            menu = loadMenu("assets/json/menu_rental.json");
        }
        if (menu==null) {
            menu = loadMenu("assets/json/menu.json");
        }
        if (menu==null) {
            menu = new Menu();
        }

        ViewGroup menuList = findViewById(R.id.menu_list);
        // Rows from an earlier build are removed, so calling this again does not duplicate them.
        menuList.removeAllViews();

        if (menu.items != null) {
            for(MenuItem menuItem : menu.items) {
                MenuByLanguage byLanguage = Util.byLanguage(menuItem.i18n);
                // Items with no entry for the current language are skipped entirely.
                if (byLanguage!=null) {
                    String menuText = byLanguage.label;
                    String menuIcon = menuItem.icon;
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent; menuList.addView below attaches the row.
                    View view = inflater.inflate(R.layout.home_menu_item, null);

                    ThemedTextView titleView = view.findViewById(R.id.home_menu_title);

                    FileImageView iconView = view.findViewById(R.id.home_menu_icon);

                    titleView.setText(menuText);
                    if (StringUtils.isLocaleRightToLeft()) {
                        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }

                    if (!TextUtils.isEmpty(menuIcon)) {
                        File iconFile = Datastore.getFile(menuIcon);
                        if (iconFile!=null) {
                            iconView.setFile(iconFile);
                            // The icon is tinted with the title's theme colour, or with its
                            // current text colour if the theme sets none, so the icon matches the
                            // label.
                            int menuTextColor = (titleView.getThemeColor() !=null
                                ? titleView.getThemeColor()
                                : titleView.getCurrentTextColor());
                            iconView.setColorFilter(menuTextColor, PorterDuff.Mode.MULTIPLY);
                            iconView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Rows whose action cannot be built stay in the list but do nothing when
                    // tapped.
                    MenuAction menuAction = getMenuAction(menuItem);
                    if (menuAction!=null) {
                        view.setOnClickListener(menuAction);
                    }

                    menuList.addView(view);
                }
            }
        }
    }

    /**
     * Wraps a menu item's behaviour so it can run from a tap or from launchAutoplay.
     * requiresNetwork lets autoplay skip items that need a connection when there is none.
     */
    abstract public class MenuAction implements View.OnClickListener {
        public abstract boolean requiresNetwork();

        public void runAction() {
            try {
                // Any exception from the action is logged and swallowed, so it does not propagate
                // out of the click handler or out of launchAutoplay.
                doAction();
            } catch (Exception e) {
                TristanLogger.error(e);
            }
        }

        @Override
        public void onClick(View view) {
            runAction();
        }

        protected abstract void doAction() throws Exception;
    }

    public MenuAction getMenuAction(final MenuItem menuItem) {
        try {
            // The per-language action, when present, takes the place of the item's own action (see
            // MenuItem.getAction). Any exception while building the action, such as a non-numeric
            // stop id, a missing stop or a missing label, is logged and null is returned.
            final Uri uri = Uri.parse(menuItem.getAction());

            // The path's leading slash is dropped. Example: an action with host "stop" and path
            // "/42" yields "42", which is read below as stop id 42.
            final String path = TextUtils.isEmpty(uri.getPath()) ? "" : uri.getPath().substring(1);
            final String title = Util.byLanguage(menuItem.i18n).label;
            final Map<String, HtmlActivity.Style> uriActions = HtmlActivity.getUriActions();

            // Branches are tried in order: the stop host, then any scheme starting with "http" (so
            // https too), then a host known to HtmlActivity, then the video host. Anything else
            // gives null.
            if ("stop".equals(uri.getHost())) {
                final Stop stop = Datastore.getStopById(Long.valueOf(path));
                // Only html and link stops get an action; other stop types give null.
                if (!TextUtils.isEmpty(stop.stop_type)&&(stop.stop_type.equals("html")||(stop.stop_type.equals("link")))) {
                    return new MenuAction() {
                        @Override
                        protected void doAction() {
                            goToStop(HomeActivity.this, stop.uid, null);
                        }

                        @Override
                        public boolean requiresNetwork() {
                            // Link stops open a web page, so only they need the network.
                            return stop.stop_type.equals("link");
                        }
                    };
                }
            } else if (uri.getScheme().startsWith("http")) {
                return new MenuAction() {

                    @Override
                    protected void doAction() {
                        InAppBrowser.start(HomeActivity.this, uri.toString());
                    }

                    @Override
                    public boolean requiresNetwork() {
                        return true;
                    }

                };
            } else if (uriActions.containsKey(uri.getHost())) {
                return new MenuAction() {

                    @Override
                    protected void doAction() {
                        HtmlActivity.start(HomeActivity.this, title, path, uriActions.get(uri.getHost()), null, null);
                    }

                    @Override
                    public boolean requiresNetwork() {
                        return false;
                    }

                };
            } else if ("video".equals(uri.getHost())) {
                // The video file is looked up by path. When no playable URI results, no action is
                // built.
                final Uri videoUri = StopActivity.getVideoUri(Datastore.get_file(path));
                if (videoUri != null) {
                    return new MenuAction() {

                        @Override
                        public boolean requiresNetwork() {
                            // Streamed http or https video needs the network, while a local file
                            // does not.
                            return videoUri.getScheme().startsWith("http");
                        }

                        @Override
                        protected void doAction() {
                            onVideo(videoUri);
                        }

                    };
                }
            }
        } catch (Exception e) {
            TristanLogger.error(e);
        }

        return null;
    }
    public void onVideo(Uri videoUri) {
        Intent videoIntent = new Intent(HomeActivity.this, VideoPlayerActivity.class);
        videoIntent.setData(videoUri);
        startActivity(videoIntent);
    }

    /**
     * Toggles the slide-out menu by the visibility of its layout. When there are no menu rows, the
     * button opens About instead.
     */
    public void onMenu(View view) {
        if (menuHasItems) {
            View menuLayout = findViewById(R.id.menu_layout);
            if (menuLayout.getVisibility()==View.VISIBLE) {
                hideMenu();
            } else {
                showMenu(true);
            }
        } else {
            startActivity(new Intent(this, AboutActivity.class));
        }
    }

    /**
     * animated is false when the menu is reopened right after a rebuild (onChangeTextSizePressed).
     * In that case there is no announcement, slide or fade, and the slideout is sized at once
     * through setRetractSize.
     */
    protected void showMenu(boolean animated) {
        if (animated) {
            Accessibility.makeAnnouncement(imageMenuButton, S.LABEL_MENU());
        }
        // The menu button becomes a close button while the menu is open, and hideMenu swaps it
        // back.
        imageMenuButton.getThemer().setId("header_button_close");
        imageMenuButton.setContentDescription(S.LABEL_CLOSE());

        View menuTitle = findViewById(R.id.navbar_text);
        menuTitle.setVisibility(View.VISIBLE);
        // The title and the dismiss overlay are made visible but kept out of accessibility focus.
        ViewCompat.setImportantForAccessibility(menuTitle, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Navigation buttons are hidden while the menu is open and shown again by hideMenu.
        hideNavigationButtons();

        View menuDismiss = findViewById(R.id.menu_dismiss);
        menuDismiss.setVisibility(View.VISIBLE);
        menuDismiss.setContentDescription(S.LABEL_CLOSE());
        ViewCompat.setImportantForAccessibility(menuDismiss, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        SlideoutLayout slideout = (SlideoutLayout) findViewById(R.id.menu);
        findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
        if (animated) {
            slideout.triggerExpand();
        } else {
            slideout.setRetractSize();
        }
        if (animated) {
            Animations.fadeIn().durationMillis(slideout.getDuration()).start(menuDismiss);
        }

        View content = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType()).equals(AMConfig.TourCardTypes.NO_CARD)
                ? findViewById(R.id.scroller)
                : findViewById(R.id.spinner);
        // The carousel is kept out of accessibility while the menu is open; hideMenu sets it back
        // to auto.
        ViewCompat.setImportantForAccessibility(findViewById(R.id.spinner), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void hideMenu(View view) {
        hideMenu();
    }

    /**
     * The menu layout stays visible until the retract animation ends, and startHideMenu marks that
     * window for onPause.
     */
    protected void hideMenu() {
        imageMenuButton.getThemer().setId("header_button_menu");
        imageMenuButton.setContentDescription(S.LABEL_MENU());
        findViewById(R.id.navbar_text).setVisibility(View.GONE);
        showNavigationButtons();

        SlideoutLayout slideout = (SlideoutLayout) findViewById(R.id.menu);
        View menuDismiss = findViewById(R.id.menu_dismiss);
        startHideMenu = true;
        Animations.fadeOut(View.GONE).durationMillis(slideout.getDuration()).start(menuDismiss);
        slideout.triggerRetract(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.menu_layout).setVisibility(View.GONE);
                startHideMenu = false;
            }
        });

        ViewCompat.setImportantForAccessibility((InfiniteSpinner) findViewById(R.id.spinner), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // Announces the activity title as the menu closes.
        Accessibility.makeAnnouncement(findViewById(android.R.id.content), getTitle());
    }


    public void onRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void onFavourites(View view) {
        startActivity(new Intent(this, FavouritesActivity.class));
    }

    public void onQuiz(View view) {
        startActivity(new Intent(this, QuizActivity.class));
    }


    /**
     * Static, so other screens can ask which languages may be chosen.
     */
    public static List<String> supportedLanguages() {
        List<String> supportedLanguages = Arrays.asList(AutourActivityBase.getConfig().getSupportedLanguages());
        ArrayList<String> availableLanguages = new ArrayList<String>();

        // Keep the active pack's languages that the app supports.
        Pack activePack = Pack.activePack();
        // Without an active pack the list is empty, which hides the language row. Languages keep
        // the pack's order. Example: app [en, fr, de] and pack [fr, es, en] give [fr, en].
        if (activePack != null) {
            List<String> packLanguages = new ArrayList<>(activePack.availableLanguages());
            for (String item : packLanguages){
                if(supportedLanguages.contains(item)){
                    availableLanguages.add(item);
                }
            }
        }

        return availableLanguages;
    }

    public void changeLanguage(View view) {
        // The language choice is handed to the loader mediator, whose delegate this activity
        // implements.
        LoaderMediator.get().chooseLanguage();
    }

    public void onChangeTextSizePressed(View view) {
        if(!AMConfig.allowTextSizeChange()){
            return;
        }

        FontSizes fontSize = getFontSize();

        // Cycles small, medium, large and back to small, skipping disabled sizes. Example: with
        // medium disabled, small goes to large and large goes back to small. Any stored size other
        // than small or medium is treated as large.
        setFontSize( FontSizes.SMALL.equals(fontSize)
                     ? (AMConfig.isMedTextEnabled() ? FontSizes.MEDIUM : FontSizes.LARGE)
                     : FontSizes.MEDIUM.equals(fontSize)
                       ? (AMConfig.isLargeTextEnabled() ? FontSizes.LARGE : FontSizes.SMALL)
                       : (AMConfig.isSmallTextEnabled() ? FontSizes.SMALL : FontSizes.MEDIUM));

        // The carousel position is saved before rebuildView replaces the layout and its spinner,
        // and it is restored on the new spinner so the same card stays in view.
        boolean usingTourCards = !AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType()).equals(AMConfig.TourCardTypes.NO_CARD);
        int selectionIndex = 0;

        if (usingTourCards) {
            InfiniteSpinner spinner = findViewById(R.id.spinner);
            selectionIndex = spinner.getSelectedIndex();
        }

        rebuildView();

        // Restored only when there are cards; items is filled by rebuildContent only for card
        // layouts, which usingTourCards guarantees here.
        if (usingTourCards && items.size()>0) {
            ((InfiniteSpinner) findViewById(R.id.spinner)).selectIndex(selectionIndex);
        }

        // The size control sits inside the menu, so the menu is shown again at once after the
        // rebuild.
        showMenu(false);
    }

    private void setTextSizeLabelColors() {
        ThemedTextView smallButton = (ThemedTextView)findViewById(R.id.small_text_size_button);
        ThemedTextView medButton = (ThemedTextView)findViewById(R.id.medium_text_size_button);
        ThemedTextView largeButton = (ThemedTextView)findViewById(R.id.large_text_size_button);

        // Each button falls back to translucent grey when the theme gives no colour, and to plain
        // grey for its "on" colour. Only the current size's button uses its on colour.
        int smallColor = smallButton.getThemeColor() != null
            ? smallButton.getThemeColor()
            : getResources().getColor(R.color.am_grey_66_transparent);
        int smallOnColor = smallButton.getThemeOnColor() != null
            ? smallButton.getThemeOnColor()
            : getResources().getColor(R.color.am_grey);

        int medColor = medButton.getThemeColor() != null
            ? medButton.getThemeColor()
            : getResources().getColor(R.color.am_grey_66_transparent);
        int medOnColor = medButton.getThemeOnColor() != null
            ? medButton.getThemeOnColor()
            : getResources().getColor(R.color.am_grey);

        int largeColor = largeButton.getThemeColor() != null
            ? largeButton.getThemeColor()
            : getResources().getColor(R.color.am_grey_66_transparent);
        int largeOnColor = largeButton.getThemeOnColor() != null
            ? largeButton.getThemeOnColor()
            : getResources().getColor(R.color.am_grey);

        FontSizes fontSize = getFontSize();

        smallButton.setTextColor(FontSizes.SMALL.equals(fontSize) ? (smallOnColor) : smallColor);
        medButton.setTextColor(FontSizes.MEDIUM.equals(fontSize) ? medOnColor : medColor);
        largeButton.setTextColor(FontSizes.LARGE.equals(fontSize) ? largeOnColor : largeColor);
    }


    private void setFontSize(FontSizes fontSize){
        setFontSize(this, fontSize);
    }

    public static void setFontSize(Context context, FontSizes fontSize){
        // commit() writes synchronously, so getFontSize, which rebuildView calls right after,
        // already sees the new value.
        context.getSharedPreferences("app", Context.MODE_PRIVATE)
                .edit().putString("font_size", fontSize.getName()).commit();
    }

    public FontSizes getFontSize(){
        // Falls back to the config's default size when nothing has been stored.
        return FontSizes.fromString(getSharedPreferences("app", Context.MODE_PRIVATE).getString("font_size", AMConfig.getDefaultTextSize()));
    }

    /**
     * Finishes this activity and starts it again with the same intent
     * @param withoutAnimation If true the transition is not animated
     */
    public void restart(boolean withoutAnimation) {
        // The new instance starts with the same intent. overridePendingTransition(0, 0), called
        // right after the start, suppresses the transition animations.
        finish();
        startActivity(getIntent());
        if (withoutAnimation) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Starts activity of class {@link AboutActivity}
     */
    public void onAbout(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    @Override
    public int getSpinnerItemCount(InfiniteSpinner infiniteSpinner) {
        // Called only in card layouts, because the spinner's delegate is set only then, when items
        // has been filled.
        return items.size();
    }

    @Override
    public View getSpinnerItemView(InfiniteSpinner infiniteSpinner, int index) {
        // Ads and home items both become cover cards; anything that is not an ad is cast to a home
        // item.
        Object model = items.get(index);

        if(model instanceof AMAdModel) {
            return new TourCardCoverView(this, (AMAdModel)model);
        } else {
            return new TourCardCoverView(this, (AMHomeModel.AMHomeItem)model);
        }
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner infiniteSpinner, int i, View view) {
        // Dot i mirrors item i. For tour items, the timed carousel-viewed event started on
        // selection ends here.
        pager.getChildAt(i).setSelected(false);
        Object item = items.get(i);
        if (item instanceof AMHomeModel.AMHomeItem) {
            AMHomeModel.AMHomeItem homeItem = (AMHomeModel.AMHomeItem)item;
            LocalizedModel tour = homeItem.getTour();
            if (homeItem.getType().equals(AMHomeModel.Type.Tour) && tour != null) {
                TristanLogger.endTimedEvent(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED);
            }
        }
    }

    @Override
    public void onSpinnerItemSelected(InfiniteSpinner infiniteSpinner, int i, View view) {
        pager.getChildAt(i).setSelected(true);
        Object item = items.get(i);
        if (item instanceof AMHomeModel.AMHomeItem)
        {
            AMHomeModel.AMHomeItem homeItem = (AMHomeModel.AMHomeItem)item;

            // For tour items, a timed carousel-viewed event is logged with the tour id, title and
            // current language. The title comes from the home item's own title first, then from
            // the tour's title in the current language, and is otherwise an empty string.
            Tour tour = homeItem.getTour();
            if (homeItem.getType().equals(AMHomeModel.Type.Tour) && tour != null) {
                String tour_title = null;
                if (homeItem.byLanguage().getTitle() != null) {
                    tour_title = homeItem.byLanguage().getTitle();
                } else if (tour.hasLanguage()) {
                    tour_title = ((Tour.TourByLanguage)((LocalizedModel)tour).byLanguage()).title;
                }
                ImmutableMap.Builder<String, String> paramsBuilder = new ImmutableMap.Builder<String, String>();
                paramsBuilder.put(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_ID, String.valueOf(tour.uid));
                paramsBuilder.put(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_NAME, TextUtils.isEmpty(tour_title)? "" : tour_title);
                paramsBuilder.put(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_LANGUAGE, Datastore.get_language());
                Map<String, String> params = paramsBuilder.build();
                // The final true makes the event timed, and onSpinnerItemDeselected ends it.
                TristanLogger.logEvent(
                        Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED,
                        params, true);
            }
        }
    }

    @Override
    public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index) {
        Object spinnerItemObject = items.get(index);
        if (spinnerItemObject instanceof AMHomeModel.AMHomeItem){
            AMHomeModel.AMHomeItem item = (AMHomeModel.AMHomeItem)spinnerItemObject;
            LocalizedModel tour = item.getTour();
            // Here the tour's localized title wins over the home item's title, the reverse of the
            // order used for logging. Ads have no description and give null.
            return (tour != null && tour.hasLanguage())
                    ? ((Tour.TourByLanguage)tour.byLanguage()).title
                    : item.byLanguage().getTitle();
        }
        return null;
    }

    @Override
    public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
        return S.LABEL_X_OF_Y();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For RESULT_OK only the tour intro's download request is handled; the developer restart
        // is matched only when the result is not RESULT_OK.
        if(resultCode == Activity.RESULT_OK) {
            // The tour intro's download request returns a download result. A result of 1 means
            // the tour is ready and the tour screen opens with the returned tour id.
            if(requestCode == TourIntroActivity.GET_DOWNLOAD_REQUEST_CODE) {
                // Check if tour is downloaded, then redirect to tour screen with tour UID
                int result = data.getIntExtra(TourIntroActivity.DOWNLOAD_RESULT, 0);

                if(result == 1) {
                    Intent intent = new Intent(HomeActivity.this, TourActivity.class);
                    // The tour id defaults to 0 when the result carries none.
                    intent.putExtra("tourid", data.getLongExtra("tourid", 0));
                    startActivity(intent);
                }
            }
        } else if (requestCode==DeveloperActivity.REQUEST_CODE && resultCode==DeveloperActivity.RESULT_RESTART) {
            restart(true);
        }
    }

    public static void goToStop(Context context, long stop_id, Long tour_id) {
        // The overloads fill in defaults: no forced autoplay, no playing audio and no clear-top
        // flag.
        goToStop(context, stop_id, tour_id, false, null, false);
    }

    public static void goToStopWithoutHistory(Context context, long stop_id, Long tour_id,
                                              boolean clearTopActivity) {
        goToStop(context, stop_id, tour_id, false, null, clearTopActivity);
    }

    public static void goToStop(Context context, long stop_id, Long tour_id, boolean forceAutoPlay) {
        goToStop(context, stop_id, tour_id, forceAutoPlay, null, false);
    }

    public static void goToStop(Context context, long stop_id, Long tour_id, boolean forceAutoPlay, Long playingAudioID) {
        goToStop(context, stop_id, tour_id, forceAutoPlay, playingAudioID, false);
    }

    public static void goToStop(Context context, long stop_id, Long tour_id, boolean forceAutoPlay,
                                Long playingAudioID, boolean clearTopActivity) {
        // Routes by stop type in order: missing stop, link, html, question, quiz, and then any
        // other type to StopActivity.
        Stop stop = Datastore.getStopById(stop_id);

        if (stop == null) {
            // An unknown stop id still opens StopActivity, with StopId 0.
            Intent intent = new Intent();

            intent.setClass(context, StopActivity.class);
            intent.putExtra("StopId", 0);
            if(clearTopActivity) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            Stop.StopByLanguage stopByLanguage = stop.byLanguage();
            if (!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("link")) {
                // Routed stops are marked visited before their screen opens, except in the
                // missing-stop case and the default StopActivity case.
                TourData.setStopVisitState(stop_id);

                // The link and html branches pass the tour and stop ids straight on and ignore
                // forceAutoPlay, playingAudioID and clearTopActivity.
                InAppBrowser.start(context, stopByLanguage.url, tour_id, Long.valueOf(stop_id));
            } else if (!TextUtils.isEmpty(stop.stop_type)
                    && stop.stop_type.equals("html")) {
                VersionedModel sourceFile = null;
                // No file is looked up when html_id is 0 or less. Without a file nothing opens and
                // the stop is not marked visited.
                if (stopByLanguage.html_id>0) {
                    sourceFile = Datastore.get_file(stopByLanguage.html_id);
                }

                if (sourceFile != null) {
                    TourData.setStopVisitState(stop_id);

                    Map<String, HtmlActivity.Style> uriActions = HtmlActivity.getUriActions();

                    // The stop's html_style picks a style from HtmlActivity's table, and a style
                    // not in the table gives InfoPage.
                    HtmlActivity.Style htmlStyle =
                            (uriActions.containsKey(stop.html_style))
                                    ? uriActions.get(stop.html_style)
                                    : HtmlActivity.Style.InfoPage;
                    // The stored title may hold HTML markup, and Html.fromHtml turns it into plain
                    // text for the screen title.
                    HtmlActivity.start(context, Html.fromHtml(stopByLanguage.title).toString(),
                            sourceFile.name, htmlStyle, tour_id, stop_id);
                }
            } else if (TourData.isQuestionStop(stop)) {
                TourData.setStopVisitState(stop_id);
                // A single question resets the current quiz to 0, while a quiz stop sets the
                // current quiz to its own quiz id below.
                TourData.setCurrentQuiz(0l);
                Intent intent = new Intent(context, QuizQuestionDetailsActivity.class);
                intent.putExtra("questionId", stop.quiz_question_id);
                intent.putExtra("StopId", stop_id);
                if (tour_id != null) {
                    intent.putExtra("tourid", tour_id);
                }
                if (clearTopActivity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                context.startActivity(intent);
            } else if (TourData.isQuizStop(stop)) {
                TourData.setStopVisitState(stop_id);
                TourData.setCurrentQuiz(stop.quiz_id);
                Intent intent = new Intent(context, QuizActivity.class);
                if (tour_id != null) {
                    intent.putExtra("tourid", tour_id);
                }
                intent.putExtra("StopId", stop_id);
                intent.putExtra("quiz_id", stop.quiz_id);
                if (clearTopActivity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                context.startActivity(intent);
            } else {
                Intent intent = new Intent();

                intent.setClass(context, StopActivity.class);
                intent.putExtra("StopId", stop.uid);
                if (tour_id != null) {
                    // StopActivity receives the tour under "TourId", while the quiz screens above
                    // receive it under "tourid".
                    intent.putExtra("TourId", tour_id);
                }
                if (forceAutoPlay) {
                    intent.putExtra("ForceAutoPlay", true);
                }
                if (playingAudioID != null) {
                    intent.putExtra("PlayingAudioID", playingAudioID);
                }
                if (clearTopActivity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                context.startActivity(intent);
            }
        }
    }

    /**
     * Sets the 4 nav-option buttons in the given layout up as follows:
     * <ul>
     *   <li>Keypad, Map, Camera, and Scrapbook buttons are assigned automatically to the
     *   contiguous sequence of buttons starting at the first button, in that order. They all get
     *   a string as a tag that indicates what option is appropriate for that button ("keypad",
     *   "map", "camera", or "scrapbook").</li>
     *   <li>If fewer than 4 navigation buttons should exist, then the selected ones appear at the
     *   beginning of the button sequence and the remaining ones at the end are set to GONE and
     *   given a null tag.</li>
     * </ul>
     *
     * @param context context used to check whether a camera is available
     * @param resources resources used to set the content descriptions for the buttons
     * @param navigationButton0 navigation button at position 0
     * @param navigationButton1 navigation button at position 1
     * @param navigationButton2 navigation button at position 2
     * @param navigationButton3 navigation button at position 3
     * @return filled-in array of navigation buttons
     */
    public static ImageView[] configureNavigationButtons(Context context, Resources resources,
            View navigationButton0, View navigationButton1,
            View navigationButton2, View navigationButton3){
        // Buttons are taken in layout order and filled from index 0, and buttonIndex counts the
        // options assigned. Example: keypad off, map on with tour maps off, QR on with a camera,
        // and scrapbook off put the map on button 0 and the camera on button 1, and leave buttons
        // 2 and 3 gone with null tags.
        ImageView[] navigationButtons = new ImageView[4];

        navigationButtons[0] = (ImageView)navigationButton0;
        navigationButtons[1] = (ImageView)navigationButton1;
        navigationButtons[2] = (ImageView)navigationButton2;
        navigationButtons[3] = (ImageView)navigationButton3;

        int buttonIndex = 0;

        if (AMConfig.isKeypadEnabled()) {
            setupNavButton(resources, navigationButtons[buttonIndex++], "keypad");
        }

        // The map option is placed here only when tour-level maps are off.
        if (AMConfig.isMapEnabled() && !AMConfig.isTourMapEnabled()) {
            setupNavButton(resources, navigationButtons[buttonIndex++], "map");
        }

        // QR needs both the config flag and a camera on the device.
        if (AMConfig.isQREnabled() && isCameraAvailable(context)) {
            setupNavButton(resources, navigationButtons[buttonIndex++], "camera");
        }

        if (AMConfig.isScrapbookEnabled()) {
            setupNavButton(resources, navigationButtons[buttonIndex++], "scrapbook");
        }

        for (int i = buttonIndex; i < navigationButtons.length; ++i) {
            navigationButtons[i].setVisibility(View.GONE);
            navigationButtons[i].setTag(null);
        }

        return navigationButtons;
    }

    /**
     * Determines whether the camera button can be shown on the Home and Tour Home screens
     * @param context the activity that contains the camera button
     * @return true if the scrapbook and camera are both available on the device
     */
    public static boolean isEnhancedCameraEnabled(Context context) {
        return AMConfig.isScrapbookEnabled() && isCameraAvailable(context);
    }

    /**
     * Determines whether the camera is available by checking package manager system variables
     * @param context the current context
     * @return true if a camera is available on the device
     */
    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     *
     * @param navOption an identifier for the navigation option that you want to retrieve the icon
     *                  for
     * @return drawable icon that can be used to display an icon on this navigation option
     */
    public static int iconForNavOption(String navOption){
        // Only keypad, map and scrapbook have a drawable; any other value, "camera" included,
        // gives 0.
        int icon = 0;

        if ("keypad".equals(navOption)) {
            icon = R.drawable.selector_keypad_button;
        }
        else if ("map".equals(navOption)) {
            icon = R.drawable.selector_map_button;
        }
        else if ("scrapbook".equals(navOption)) {
            icon = R.drawable.selector_scrapbook_button;
        }

        return icon;
    }

    /**
     * Gets a themable ID for the given nav-option identifier.
     * @param navOption nav option identifier ("keypad", "map", "camera", or "scrapbook")
     * @return themable ID to be used to obtain an icon for the option, or null if navOption is not
     * a recognized identifier
     */
    public static String themableIdForNavOption(String navOption) {
        if ("keypad".equals(navOption)) {
            return "header_button_keypad";
        } else if ("map".equals(navOption)) {
            return "header_button_map";
        } else if ("camera".equals(navOption)) {
            return "header_button_qr";
        } else if ("scrapbook".equals(navOption)) {
            return "header_button_scrapbook";
        } else {
            return null;
        }
    }

    public static String contentDescriptionForNavOption(Resources resources, String navOption){
        // An unrecognised option gets an empty description.
        String contentDescription = "";

        if ("keypad".equals(navOption)) {
            contentDescription = resources.getString(R.string.KEYPAD_TITLE);
        }
        else if ("map".equals(navOption)) {
            contentDescription = resources.getString(R.string.MAP_TITLE);
        }
        else if ("camera".equals(navOption)) {
            contentDescription = resources.getString(R.string.CAMERA_TITLE);
        }
        else if ("scrapbook".equals(navOption)) {
            contentDescription = resources.getString(R.string.SCRAPBOOK_TITLE);
        }

        return contentDescription;
    }

    /**
     * Assigns a navigation option to a button. This method sets the button tag to navOption. It
     * also sets the icon (a themable icon for a ThemedImageView, a drawable resource otherwise)
     * and content description of the button based on navOption.
     */
    private static void setupNavButton(Resources resources, ImageView button, String navOption) {
        // The tag set here is what showNavigationButtons, onNavigate and startActivityWithTag read
        // back.
        button.setTag(navOption);
        if (button instanceof ThemedImageView) {
            ((ThemedImageView)button).getThemer().setId(themableIdForNavOption(navOption));
        } else {
            button.setImageResource(iconForNavOption(navOption));
        }
        button.setContentDescription(contentDescriptionForNavOption(resources, navOption));
    }

    /**
     * Sets all navigation option buttons with a non-null tag to VISIBLE; the map button is only
     * shown if there are maps to display.
     */
    protected void showNavigationButtons() {
        for (int i = 0; i < navigationButtons.length; ++i) {
            String tag = (String)navigationButtons[i].getTag();
            // && binds tighter than ||, so a button is hidden when it has no tag, or when it is
            // the map button and NavMapView.getMaps(-1L) returns no maps.
            boolean hidden = tag == null
                    || "map".equals(tag) && NavMapView.getMaps(-1L).size() == 0;
            navigationButtons[i].setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets all navigation option buttons to GONE.
     */
    protected void hideNavigationButtons() {
        for (int i = 0; i < navigationButtons.length; ++i){
            navigationButtons[i].setVisibility(View.GONE);
        }
    }

    public void onNavigate(View view){
        // The tapped button's tag, set by setupNavButton, chooses the screen.
        startActivityWithTag(this, (String)view.getTag(), null);
    }

    public static void startActivityWithTag(Activity activity, String activityTag, Bundle data) {
        Intent activityIntent = null;
        // -1 means no result is needed. Only the map screen keeps it and is started with
        // startActivity, and an unknown or null tag starts nothing.
        int requestCode = -1;

        if ("keypad".equals(activityTag)){
            activityIntent = new Intent(activity, KeypadActivity.class);
            requestCode = KeypadActivity.REQUEST_CODE;
        }
        if ("map".equals(activityTag)) {
            // The config chooses between the online and the offline map screen.
            if (AMConfig.isOnlineMapEnabled()) {
                activityIntent = new Intent(activity, OnlineMapActivity.class);
            } else {
                activityIntent = new Intent(activity, MapActivity.class);
            }

        }
        if ("camera".equals(activityTag)) {
            activityIntent = new Intent(activity, QRCodeActivity.class);
            requestCode = QRCodeActivity.REQUEST_CODE;
        }
        if ("scrapbook".equals(activityTag)) {
            activityIntent = new Intent(activity, ScrapbookActivity.class);
            requestCode = ScrapbookActivity.REQUEST_CODE;
        }

        if (activityIntent != null) {
            if (data != null) {
                // Optional extras are copied onto the intent.
                activityIntent.putExtras(data);
            }
            if (requestCode == -1) {
                activity.startActivity(activityIntent);
            } else {
                activity.startActivityForResult(activityIntent, requestCode);
            }
        }
    }

    /**
     * Read from the menu JSON by Model.objectmapper in loadMenu, and its public field names match
     * the JSON keys.
     */
    protected static class Menu {

        public Map<String, MenuByLanguage> i18n;
        public List<MenuItem> items;

    }
    protected static class MenuItem {

        public Map<String, MenuByLanguage> i18n;
        public String type;
        public String action;
        public String icon;
        public boolean startup_autoplay;
        public Menu submenu;

        /**
         * The entry for the current language may override the action; otherwise the item-level
         * action is used, which may be null.
         */
        public String getAction() {
            MenuByLanguage lang = Util.byLanguage(i18n);
            return lang != null && lang.action != null ? lang.action : action;
        }

    }

    protected static class MenuByLanguage {
        public String label;
        public String action;
    }

    /**
     * A boolean setting implemented through Preferences.create. onCreate reads it, and
     * launchAutoplay sets it once an autoplay item has run.
     */
    interface Autoplay {

        boolean hasSeenHomeAutoplayItem();
        void setHasSeenHomeAutoplayItem(boolean value);
    }

    @Override
    public void applicationRecordWasUpdated() {
        // Reapplies the button assignment and the camera button from the current config without
        // inflating the layout again.
        navigationButtons = configureNavigationButtons(this, getResources(),
                findViewById(R.id.navigationBtn0), findViewById(R.id.navigationBtn1),
                findViewById(R.id.navigationBtn2), findViewById(R.id.navigationBtn3));
        showNavigationButtons();
        rebuildCameraButton(this);
    }
}
