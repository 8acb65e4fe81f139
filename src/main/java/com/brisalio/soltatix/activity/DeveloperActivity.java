/*
 * Developer-only settings screen that lets AMConfig properties be overridden at runtime, plus two
 * administration actions. Each add call inflates a row, appends it to the configuration section in
 * call order, and tints it if its key is already overridden. Changing a toggle or an enum choice
 * calls AMConfig.overrideProperty, tints the row and sets restartOnClose. Closing by back or
 * onBack then returns RESULT_RESTART so the caller can restart. onCreate throws unless
 * isDeveloperDevice reports the current Application's dev flag as "dev".
 */
package com.brisalio.soltatix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.AMConfig;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.theme.ThemedTextView;
import com.brisalio.autour.db.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeveloperActivity extends ActivityBase {
    /**
     * Request code for callers that start this screen for a result.
     */
    public static final int REQUEST_CODE = 90;
    /**
     * Result code sent by close when any override changed; it differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_RESTART = 3;

	/**
	 * Background applied to every row whose key carries an override, both at creation and right
	 * after a change.
	 */
	private static final int overrideBackgroundColor = 0xFFFFCCCC;
	/**
	 * Set by any toggle or enum change and never cleared; close reads it to pick the result code.
	 */
	private boolean restartOnClose;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The unchecked exception aborts onCreate, so no rows are built unless the dev flag check
        // passes.
        if( !isDeveloperDevice() ) {
        	throw new RuntimeException();
        }
        
        setContentView(R.layout.layout_developer);
        
        // Configuration options
        addEnumOption(AMConfig.TourCardTypes.class, "Tour Card Style", "tour_card");
        // Each boolean row starts from the effective value AMConfig reports now, and its key
        // string is the property name later passed to overrideProperty.
        addBoolOption("About This App", "menu_about_this_app_enabled", AMConfig.isAboutEnabled());
        addBoolOption("Camera", "navigate_camera_enabled", AMConfig.isQREnabled());
        addBoolOption("Favourites", "navigate_favourites_enabled", AMConfig.areFavouritesEnabled());
        addBoolOption("Scrapbook", "navigate_scrapbook_enabled", AMConfig.isScrapbookEnabled()); 
        addBoolOption("Scorekeeping In Scrapbook", "scrapbook_scorekeeping_enabled", AMConfig.isScrapbookScorekeepingEnabled()); 
        addBoolOption("Keypad", "navigate_keypad_enabled", AMConfig.isKeypadEnabled());
        addBoolOption("Map", "navigate_map_enabled",  AMConfig.isMapEnabled());
        addBoolOption("Online Map", "online_map_enabled", AMConfig.isOnlineMapEnabled());
        addEnumOption(AMConfig.OnlineMapProvider.class, "Online Map Provider", "online_map_provider");
        addEnumOption(AMConfig.MapTypes.class, "Map PermissionType", "map_type");
        addEnumOption(AMConfig.DistanceUnit.class, "Distance Unit", "distance_unit");
        addBoolOption("Register", "menu_register_enabled", AMConfig.isRegisterEnabled());
        addBoolOption("Search", "navigate_search_enabled", AMConfig.isSearchEnabled()); 
        addBoolOption("Share", "stop_share_enabled",  AMConfig.isShareEnabled());
        addBoolOption("Share Photo", "stop_share_allow_photo",   AMConfig.isSharePhotoEnabled());
        addEnumOption(AMConfig.StopShareType.class, "Share PermissionType", "stop_share_type");
        addBoolOption("Stop Navbar Expanded Mode", "stop_navbar_expanded_mode_enabled", AMConfig.isStopNavbarExpandedModeEnabled());
        addEnumOption(AMConfig.StopNumberingScheme.class, "Stop Numbering Scheme", "stop_numbering_scheme");        
        addBoolOption("Stop Number In Map Popups", "map_info_window_stop_code_enabled", AMConfig.isMapInfoWindowStopCodeEnabled());
        addBoolOption("Stop Number On Map Pins", "map_marker_stop_code_enabled", AMConfig.isMapMarkerStopCodeEnabled());
        addBoolOption("Stop Audio Auto Play", "stop_audio_auto_play_enabled", AMConfig.isStopAudioAutoPlayEnabled());
        addBoolOption("Text Size Large", "menu_text_size_large_enabled", AMConfig.isLargeTextEnabled());
        addBoolOption("Text Size Medium", "menu_text_size_medium_enabled", AMConfig.isMedTextEnabled());
        addBoolOption("Tour Grid View", "tour_grid_enabled", AMConfig.isTourGridEnabled());
        addBoolOption("Tour Near Me Grid View", "tour_near_me_grid_enabled", AMConfig.isTourNearMeGridEnabled());
        addBoolOption("Tour List View", "tour_list_enabled", AMConfig.isTourListEnabled());
        addBoolOption("Tour Map View", "tour_map_enabled", AMConfig.isTourMapEnabled());
        // NEAR_ME is removed from the choices, so it cannot be picked as the default tour view
        // here.
        addEnumOption(AMConfig.TourDefaultViews.class, "Tour Default View", "tour_default_view", Arrays.asList(AMConfig.TourDefaultViews.NEAR_ME));
        addBoolOption("Zoom Audio", "zoom_audio_enabled", AMConfig.isContinuePlayOnZoomEnabled());
        addBoolOption("Zoom Image", "stop_zoom_enabled", AMConfig.isImageZoomEnabled()); 
        addBoolOption("Parallel Numbering", "navigate_parallel_numbering", AMConfig.isParallelNumberingEnabled());
        addBoolOption("Show Section Title", "stop_show_section_title", AMConfig.isShowSectionTitleEnabled());
        addBoolOption("Filter Keypad Results", "filter_keypad_results_enabled", AMConfig.isFilterKeypadResultsEnabled());
        addBoolOption("Show Trigger Radius On Map", "show_trigger_radius_on_map_enabled", AMConfig.isShowTriggerRadiusOnMapEnabled());
        addBoolOption("Unlock All Tours Only", "unlock_all_tours_only", AMConfig.isUnlockAllToursOnly());        
        addEnumOption(AMConfig.FontSizes.class, "Default font size", "default_text_size");

        // Administration options
        {
        	// Finishes this activity and then kills the app's own process; no result is set on
        	// this path.
        	createAdminItem("Restart Process").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
        	
        	createAdminItem("Reset Scrapbook").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Takes effect immediately and does not set restartOnClose, so closing
					// afterwards still uses the default result.
					AMScrapbook.resetScrapbook();
				}
			});
        }
    }
    
    private void close() {
    	// Without a change no result is set, so the caller gets the default RESULT_CANCELED.
    	if (restartOnClose) {
    		setResult(RESULT_RESTART, new Intent());
    	}
    	
    	finish();
    }
    
    /**
     * Takes the same close path as the system back key, so the restart result is not lost when
     * leaving through this handler.
     */
    public void onBack( View v ) {
        close();
    }
    
    @Override
    public void onBackPressed() {
    	close();
    }
    
    public static boolean isDeveloperDevice() {
    	Application app = Application.getCurrent();
    	// Returns false when there is no current Application as well as when the flag is anything
    	// other than "dev".
    	return app != null && "dev".equals(app.getDevFlag());
    }
    
    /**
     * Only inflates the shared row layout and sets its title; the two callers below decide which
     * section it joins.
     */
    private View createItem(String title) {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	View item = inflater.inflate(R.layout.developer_menu_item,null);
    	((TextView)item.findViewById(R.id.title)).setText(title);
    	return item;
    }
    
    private View createConfigItem(String title, String key) {
    	View item = createItem(title);
    	
    	LinearLayout bar = (LinearLayout) findViewById(R.id.configuration);
    	bar.addView(item);
    	
    	// Rows start tinted when the key was overridden earlier, so past overrides stay visible
    	// across visits.
    	if (AMConfig.isPropertyOverridden(key)) {
    		item.setBackgroundColor(overrideBackgroundColor);
    	}
    	
    	return item;
    }
    
    private View createAdminItem(String title) {
    	View item = createItem(title);
    	
    	LinearLayout bar = (LinearLayout) findViewById(R.id.administration);
    	bar.addView(item);
    	
    	return item;
    }
    
    private void addBoolOption(final String label, final String key, boolean defValue) {
        final View item = createConfigItem(label, key);
        
        ToggleButton value = new ToggleButton(this);
        // The key travels in the tag, and the listener reads it back from there rather than from
        // the captured parameter.
        value.setTag(key);
        value.setChecked(defValue);
        value.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToggleButton toggle = (ToggleButton)v;
				AMConfig.overrideProperty((String)toggle.getTag(), new Boolean(toggle.isChecked()));
				((View)toggle.getParent().getParent()).setBackgroundColor(overrideBackgroundColor);
				restartOnClose = true;
			}
		});
        
        LinearLayout hlay = (LinearLayout) item.findViewById(R.id.horizontal);
        hlay.addView(value);
    }
    
    private <T extends Enum<T> & AMConfig.IAMConfigEnum<T>> void addEnumOption(Class<T> enumClass, final String label, final String key) {
		// Same as the four-argument form with an empty exclusion list, so every constant is
		// offered.
		addEnumOption(enumClass, label, key, new ArrayList<T>());
    }
    
    /**
     * Builds the choices from the enum constants minus the excluded ones, shows names with
     * underscores as spaces, and appends "Cancel" as the last entry. For example, constants A_B, C
     * and D with C excluded give ["A B", "D", "Cancel"]. The row label shows the current value,
     * and tapping the row opens a list dialog over these items.
     */
    private <T extends Enum<T> & AMConfig.IAMConfigEnum<T>> void addEnumOption(final Class<T> enumClass, final String label, final String key, List<T> exclude) {
        final View item = createConfigItem(label, key);
        
        List<T> iter = new ArrayList<T>(Arrays.asList(enumClass.getEnumConstants()));
        iter.removeAll(exclude);
        
        final CharSequence[] items = new CharSequence[iter.size()+1]; 
        for (int i = 0 ; i < iter.size() ; i ++) {
        	items[i] = iter.get(i).name().replace('_', ' ');
        }
        items[iter.size()] = "Cancel";
        
        final ThemedTextView labelView = new ThemedTextView(this, "developer", "menu_item_alt", false, false);
        // Reads the current string for key, maps it to a constant with enumFromString, and uses
        // that constant's ordinal as the index into items for the label.
        labelView.setText(items[AMConfig.enumFromString(enumClass, AMConfig.getString(key, null)).ordinal()]);
        
        LinearLayout hlay = (LinearLayout) item.findViewById(R.id.horizontal);
        hlay.addView(labelView);
        
        item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeveloperActivity.this);
				builder.setTitle(label);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The last entry is the appended "Cancel", so choosing it changes nothing
						// and leaves the tint and restartOnClose as they were.
						if (which == items.length - 1) {
							return;
						}
						labelView.setText(items[which]);
						// The stored override is the getName() of the constant that
						// enumFromOrdinal returns for the tapped position.
						AMConfig.overrideProperty(key, AMConfig.enumFromOrdinal(enumClass, which).getName());
						item.setBackgroundColor(overrideBackgroundColor);
						restartOnClose = true;
					}}).create().show();
			}
		});
    }
}
