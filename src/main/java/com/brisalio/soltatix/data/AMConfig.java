package com.brisalio.soltatix.data;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.activity.DeveloperActivity;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.util.TristanLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AMConfig {

    public final static String GRID_ENABLED = "tour_grid_enabled";
    public final static String LIST_ENABLED = "tour_list_enabled";
    public final static String MAP_ENABLED = "navigate_map_enabled";
    public final static String KEYPAD_ENABLED = "navigate_keypad_enabled";
    public final static String CAMERA_ENABLED = "navigate_camera_enabled";
    public final static String DISTANCE_UNIT = "distance_unit";
    public final static String PARALLEL_NUMBERING = "navigate_parallel_numbering";
    public final static String FAVOURITES_ENABLED = "navigate_favourites_enabled";
    public final static String ONLINE_MAP_ENABLED = "online_map_enabled";
    public static final String ONLINE_MAP_PROVIDER = "online_map_provider";
    public final static String SCRAPBOOK_ENABLED = "navigate_scrapbook_enabled";
    public final static String KEYPAD_MAX_CODE_LENGTH = "keypad_max_code_length";
    public final static String MAP_TYPE = "map_type";

    public static final String SHARE_ENABLED = "stop_share_enabled";
    public static final String SHARE_TYPE = "stop_share_type";
    public static final String SHOW_SECTION_TITLE = "stop_show_section_title";

    public static final String PHOTO_SHARE_ENABLED = "stop_share_allow_photo";
    public static final String SEARCH_ENABLED = "navigate_search_enabled";
    public final static String MAP_MAX_ZOOM_VALUE = "map_max_zoom_multiple_of_min";

    public static final String ABOUT_THIS_APP_ENABLED = "menu_about_this_app_enabled";
    public static final String REGISTER_ENABLED = "menu_register_enabled";

    public static final String IMAGE_ZOOM = "stop_zoom_enabled";
    public static final String ZOOM_AUDIO_ENABLED = "zoom_audio_enabled";
    public static final String STOP_AUDIO_AUTO_PLAY_ENABLED = "stop_audio_auto_play_enabled";
    public static final String MAP_ANNOTATION_STOP_CODE_ENABLED = "map_info_window_stop_code_enabled";
    public static final String MAP_MARKER_STOP_CODE_ENABLED = "map_marker_stop_code_enabled";
    public static final String FILTER_KEYPAD_RESULTS = "filter_keypad_results_enabled";
    public static final String SCRAPBOOK_SCOREKEEPING_ENABLED = "scrapbook_scorekeeping_enabled";
    public static final String SHOW_TRIGGER_RADIUS_ON_MAP = "show_trigger_radius_on_map_enabled";
    public static final String STOP_NUMBERING_SCHEME = "stop_numbering_scheme";
    public static final String STOP_NAVBAR_EXPANDED_MODE_ENABLED = "stop_navbar_expanded_mode_enabled";

    public static final String TOUR_CARD_TYPE = "tour_card";
    public static final String TOUR_DEFAULT_VIEW = "tour_default_view";
    public static final String TOUR_MAP_ENABLED = "tour_map_enabled";
    public static final String NEAR_ME_GRID_ENABLED = "tour_near_me_grid_enabled";

    public static final String TOUR_TRIGGER_RADIUS = "tour_trigger_radius";
    public static final String UNLOCK_ALL_TOURS_ONLY = "unlock_all_tours_only";

    public static final String BLE_BEACON_ACCURACY_THRESHOLD = "ble_beacon_accuracy_threshold";
    public static final String BLE_BEACON_UI_CLEANUP_TIME = "ble_beacon_ui_cleanup_time";
    public static final String BLE_BEACON_UI_REFRESH_TIME = "ble_beacon_ui_refresh_time";

    public static final String GOOGLE_MAP_STATE_COMPASS_ON = "compass_on";
    public static final String GOOGLE_MAP_STATE_DEFAULT = "default";
    public static final String GOOGLE_MAP_STATE_FIND_ME_ON = "find_me";
    public static final String GOOGLE_MAP_STATE_MAP_EXPAND_OFF = "expand_off";
    public static final String GOOGLE_MAP_STATE_MAP_EXPAND_ON = "expand_on";
    public static final String GOOGLE_MAP_STATE_VISIT_MARKER_TAG = "visit_marker";

    public static final String STOP_NUMBERING_SCHEME_NONE = "none";
    public static final String STOP_NUMBERING_SCHEME_CODE = "code";
    public static final String STOP_NUMBERING_SCHEME_TOUR_POSITION = "tour_position";

    public static final String TOUR_CARD_TYPE_FULL_SCREEN = "full_screen";
    public static final String TOUR_CARD_TYPE_FULL_SCREEN_WITH_BANNER = "full_screen_with_banner";
    public static final String TOUR_CARD_TYPE_POSTER_WITH_BANNER = "poster_with_banner";
    public static final String TOUR_CARD_TYPE_POSTER_WITHOUT_BANNER = "poster_without_banner";
    public static final String TOUR_CARD_TYPE_NO_CARD = "no_card";

    public static final String TOUR_DEFAULT_VIEW_GRID = "grid";
    public static final String TOUR_DEFAULT_VIEW_LIST = "list";
    public static final String TOUR_DEFAULT_VIEW_MAP = "map";
    public static final String TOUR_DEFAULT_VIEW_NEAR_ME = "near_me";

    public static final String DISTANCE_UNIT_METRIC = "metric";
    public static final String DISTANCE_UNIT_IMPERIAL = "imperial";

    public static final String ONLINE_MAP_PROVIDER_GOOGLE = "google";

    public static final String SHARE_TYPE_BASIC = "basic";
    public static final String SHARE_TYPE_ENHANCED = "enhanced";

    public static final String DEFAULT_TEXT_SIZE = "default_text_size";
    public static final String DEFAULT_TEXT_SIZE_SMALL = "small";
    public static final String DEFAULT_TEXT_SIZE_MEDIUM = "medium";
    public static final String DEFAULT_TEXT_SIZE_LARGE = "large";
    public static final String TEXT_SIZE_SMALL_ENABLED = "menu_text_size_small_enabled";
    public static final String TEXT_SIZE_MEDIUM_ENABLED = "menu_text_size_medium_enabled";
    public static final String TEXT_SIZE_LARGE_ENABLED = "menu_text_size_large_enabled";

    public static final String MAP_TYPE_MAP = "map";
    public static final String MAP_TYPE_SATELLITE = "satellite";
    public static final String MAP_TYPE_HYBRID = "hybrid";

    private static JSONObject config;
    private static JSONObject theme;
    private static Map<String, Object> overrides = new HashMap<>();
    private static JSONObject sharing;

    /**
     * Class to represent a metric/imperial distance unit
     */
    public static enum DistanceUnit implements IAMConfigEnum<DistanceUnit> {
        METRIC(DISTANCE_UNIT_METRIC),
        IMPERIAL(DISTANCE_UNIT_IMPERIAL);

        private final String name;
        DistanceUnit(String name) { this.name = name; }
        public String getName() { return name; }
        public DistanceUnit getDefault() { return METRIC; }
        public static DistanceUnit fromString(String str) { return enumFromString(DistanceUnit.class, str); }
    }

    /**
     * Class to represent an online map provider. For example, Google Maps
     */
    public static enum OnlineMapProvider implements IAMConfigEnum<OnlineMapProvider> {
        GOOGLE(ONLINE_MAP_PROVIDER_GOOGLE);
        private final String name;
        OnlineMapProvider(String name) { this.name = name; }
        public String getName() { return name; }
        public OnlineMapProvider getDefault() { return GOOGLE; }
        public static OnlineMapProvider fromString(String str) { return enumFromString(OnlineMapProvider.class, str); }
    }

    /**
     * Class to represent the type of share button configured.
     */
    public static enum StopShareType implements IAMConfigEnum<StopShareType> {
        BASIC(SHARE_TYPE_BASIC),
        ENHANCED(SHARE_TYPE_ENHANCED);
        private final String name;
        StopShareType(String name) { this.name = name; }
        public String getName() { return name; }
        public StopShareType getDefault() { return BASIC; }
        public static StopShareType fromString(String str) { return enumFromString(StopShareType.class, str); }
    }

    public static enum FontSizes implements IAMConfigEnum<FontSizes> {
        SMALL(DEFAULT_TEXT_SIZE_SMALL, 1.0f) ,
        MEDIUM(DEFAULT_TEXT_SIZE_MEDIUM, 1.125f),
        LARGE(DEFAULT_TEXT_SIZE_LARGE, 1.25f);
        private final String name;
        private final float scale;
        FontSizes(String name, float scale) { this.name = name; this.scale = scale; }
        public String getName() { return name; }
        /**
         * The default follows the configured default_text_size, so calling getDefault() reads the
         * config each time; an unknown size name gives SMALL.
         */
        public FontSizes getDefault() { for (FontSizes f : values()) { if (f.name.equalsIgnoreCase(getDefaultTextSize())) { return f; } } return SMALL; }
        public float getScale() { return scale; }
        public static FontSizes fromString(String str) { return enumFromString(FontSizes.class, str); }
    }

    /**
     * Class to represent the default tours view.
     */
    public static enum TourDefaultViews implements IAMConfigEnum<TourDefaultViews> {
        GRID(TOUR_DEFAULT_VIEW_GRID),
        LIST(TOUR_DEFAULT_VIEW_LIST),
        MAP(TOUR_DEFAULT_VIEW_MAP),
        NEAR_ME(TOUR_DEFAULT_VIEW_NEAR_ME);
        private final String name;
        TourDefaultViews(String name) { this.name = name; }
        public String getName() { return name; }
        public TourDefaultViews getDefault() { return GRID; }
        public static TourDefaultViews fromString(String str) { return enumFromString(TourDefaultViews.class, str); }
    }

    /**
     * Class to represent the type of Google Map.
     */
    public static enum MapTypes implements IAMConfigEnum<MapTypes> {
        // Google Maps map type values: normal, satellite, hybrid
        MAP(MAP_TYPE_MAP, 1),
        SATELLITE(MAP_TYPE_SATELLITE, 2),
        HYBRID(MAP_TYPE_HYBRID, 4);
        private final String name;
        private final int googleType;
        MapTypes(String name, int googleType) { this.name = name; this.googleType = googleType; }
        public String getName() { return name; }
        public int getGoogleType() { return googleType; }
        public MapTypes getDefault() { return MAP; }
        public static MapTypes fromString(String str) { return enumFromString(MapTypes.class, str); }
    }

    /**
     * Class to represent the tour card type configured.
     */
    public static enum TourCardTypes implements IAMConfigEnum<TourCardTypes> {
        FULL_SCREEN(TOUR_CARD_TYPE_FULL_SCREEN),
        FULL_SCREEN_WITH_BANNER(TOUR_CARD_TYPE_FULL_SCREEN_WITH_BANNER),
        POSTER_WITH_BANNER(TOUR_CARD_TYPE_POSTER_WITH_BANNER),
        POSTER_WITHOUT_BANNER(TOUR_CARD_TYPE_POSTER_WITHOUT_BANNER),
        NO_CARD(TOUR_CARD_TYPE_NO_CARD);
        private final String name;
        TourCardTypes(String name) { this.name = name; }
        public String getName() { return name; }
        public TourCardTypes getDefault() { return FULL_SCREEN_WITH_BANNER; }
        public static TourCardTypes fromString(String str) { return enumFromString(TourCardTypes.class, str); }
    }

    /**
     * Class to represent Stop Numbering Scheme
     */
    public static enum StopNumberingScheme implements IAMConfigEnum<StopNumberingScheme> {
        NONE(STOP_NUMBERING_SCHEME_NONE),
        CODE(STOP_NUMBERING_SCHEME_CODE),
        TOUR_POSITION(STOP_NUMBERING_SCHEME_TOUR_POSITION);
        private final String name;
        StopNumberingScheme(String name) { this.name = name; }
        public String getName() { return name; }
        public StopNumberingScheme getDefault() { return CODE; }
        public static StopNumberingScheme fromString(String str) { return enumFromString(StopNumberingScheme.class, str); }
    }

    /**
     * Defines an interface that helps configure the library enums
     * using the json keys
      * @param <T> the config enum (subclass of enum as well).
     */
    public static interface IAMConfigEnum<T> {
        String getName();
        T getDefault();
    }

    /**
     * Converts any enum that implements the IAMConfigEnum interface to a valid
     * enum using the expected name
     * @param cls something derived from an enum - Class<T extends IAMConfigEnum>
     * @param name the enum name to match with
     * @param <T> the enum type.
     * @return the enum that matches the name or a default value
     */
    public static <T extends Enum<T> & IAMConfigEnum<T>> T enumFromString(Class<T> cls, String name) {
        // A null or unmatched name gives the enum's default rather than null, so callers never see
        // null here. Matching ignores case.
        if (name != null) {
            for (T t : cls.getEnumConstants()) {
                if (name.equalsIgnoreCase(t.getName())) {
                    return t;
                }
            }
        }
        return defaultEnumValue(cls);
    }

    /**
     * Retrieves the enum associated to an ordinal value
     * @param cls the enum class
     * @param ordinal the enum ordinal
     * @param <T> IAMConfigEnum<T> derived enum type
     * @return the enum object
     */
    public static <T extends Enum<T> & IAMConfigEnum<T>> T enumFromOrdinal(Class<T> cls, int ordinal) {
        T[] values = cls.getEnumConstants();
        // Out-of-range ordinals, including negatives, fall back to the default instead of
        // throwing.
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }

        return defaultEnumValue(cls);
    }

    /**
     * Retrieves the default value for the enum class given its type
     * @param cls the enum class
     * @param <T> IAMConfigEnum<T> derived enum type
     * @return the value of the default configuration for the enum type.
     */
    public static <T extends Enum<T> & IAMConfigEnum<T>> T defaultEnumValue(Class<T> cls) {
        // Uses the first constant only as a receiver for getDefault(), so every constant must
        // return the same default; the result need not be the first constant.
        return cls.getEnumConstants()[0].getDefault();
    }

    /**
     * Loads the app configuration from config.json.
     */
    public static void loadAppConfigFile()
    {
        try
        {
            String strJSON = loadJSONFile("config.json");
            // When the file is missing the previous config is kept, and if none was ever loaded
            // every getter returns its caller's default.
            if(strJSON != null) {
                config = new JSONObject(strJSON);
            }
        }
        catch(Exception ex)
        {
            TristanLogger.error(ex);
        }
    }
    /**
     * Loads the app theme from theme.json.
     */
    public static void loadAppThemeFile()
    {
        try
        {
            String strJSON = loadJSONFile("theme.json");
            if(strJSON != null) {
                // A parse failure keeps any previously loaded theme.
                theme = new JSONObject(strJSON);
            }
        }
        catch(Exception ex)
        {
            TristanLogger.error(ex);
        }
    }

    /**
     * Loads a JSON file to a string format from the assets folder
     * @param filename the JSON file name to retrieve
     * @return the file contents in a string
     */
    public static String loadJSONFile(String filename)
    {
        String path = String.format("assets/json/%s", filename);
        // Datastore.getFile may return null for a missing file, in which case null is returned
        // instead of throwing.
        File imgFile = Datastore.getFile(path);
        if(imgFile != null)
        {
            try {
                return getStringFromFile(imgFile.getAbsolutePath());
            } catch (Exception ex) {
                TristanLogger.error(ex);
            }
        }
        return null;
    }

    /**
     * Loads the sharing messages from sharing.json
     */
    public static void loadShareMessageFile()
    {
        String path = "assets/json/sharing.json";
        // A missing file makes getAbsolutePath throw; the exception is logged and sharing keeps
        // its previous value.
        File imgFile = Datastore.getFile(path);
        try
        {
            String value = getStringFromFile(imgFile.getAbsolutePath());
            sharing = new JSONObject(value);
        }
        catch(Exception ex)
        {
            TristanLogger.error(ex);
        }

    }

    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Each line gets a trailing newline, so the result always ends with one when the input
            // was not empty.
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Read a file inside a String
     */
    private static String getStringFromFile(String filePath) throws Exception
    {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);

        fin.close();
        return ret;
    }

    /**
     * Is AMConfig property overridden
     * @param key the property name
     * @return True if the property is overridden, false otherwise.
     */
    public static boolean isPropertyOverridden(String key)
    {
        return overrides.containsKey(key);
    }

    /**
     * Sets or removes a property override
     * @param key  the property name to override
     * @param override the override value: Object value - null removes the override
     */
    public static void overrideProperty(String key, Object override) {
        // Passing null removes the key, so an override can never hold null and containsKey implies
        // a non-null value.
        if (override == null) {
            overrides.remove(key);
        } else {
            overrides.put(key, override);
        }
    }

    /**
     * Gets a colour from the theme, or the default colour if it cannot be read
     */
    private static int getThemeColour(String code,int defaultColor)
    {
        int ret_color= defaultColor;
        if( theme != null)
        {
            try {
                // Theme colours may be written as 0x-prefixed hex; they are rewritten to the #
                // form Color.parseColor accepts. Any failure returns the default colour.
                ret_color = Color.parseColor(theme.getString(code).replace("0x", "#"));
            }
            catch(Exception ex)
            {
                TristanLogger.error(ex);
            }

        }
        return ret_color;

    }
    /**
     * Gets a theme image name without its file extension, or the default if it cannot be read
     */
    private static String getThemeImage(String code, String default_image)
    {
        String ret_content= default_image;
        if( theme != null) {
            try {
                String value = theme.getString(code);
                // Strips the extension at the last dot, e.g. "icon.v2.png" gives "icon.v2". A name
                // without a dot makes lastIndexOf return -1, substring throws, and the default is
                // used.
                ret_content = value.substring(0, value.lastIndexOf("."));
            }
            catch (Exception ex)
            {
                TristanLogger.error(ex);
            }
        }
        return ret_content;
    }

    private static int getThemeImageId(String code,int default_id)
    {
        int ret_content= default_id;
        try {
            // getIdentifier returns 0 when no drawable has that name, and 0 replaces the default
            // id; the default id is only kept if an exception is thrown.
            int content_id = Autour.getAndroidApplication().getResources().getIdentifier(getThemeImage(code, "favorites_clear"), "drawable", Autour.getAndroidApplication().getPackageName());
            ret_content = content_id;
        }catch(Exception ex)
        {
            TristanLogger.error(ex);
        }
        return ret_content;
    }

    /**
     * Gets the boolean value from the config file.
     *
     * @param key the property key
     * @param default_val the default value
     * @return the property value or the default value if the property does not exist
     */
    public static boolean getBool(String key, boolean default_val)
    {
        try {
            // Overrides win over config.json; a stored value of the wrong type fails the cast, is
            // logged, and the lookup falls through to the config file.
            if(overrides.containsKey(key))
                return (boolean)overrides.get(key);
        }
        catch(Exception ex) {
            TristanLogger.error(ex);
        }

        try
        {
            // A key that is present but not a boolean makes getBoolean throw; that is logged and
            // the default is returned.
            if(config != null && config.has(key))
            {
                return config.getBoolean(key);
            }
        }
        catch(Exception ex)
        {
            TristanLogger.error(ex);
        }
        return default_val;
    }

    /**
     * Gets the string value from the config file.
     *
     * @param key the property key.
     * @param default_val The default value.
     * @return the property value or the default value if the property does not exist.
     */
    public static String getString(String key, String default_val)
    {
        try {
            // A stored override that is not a String fails the cast and falls through to the
            // config file.
            if(overrides.containsKey(key))
                return (String)overrides.get(key);
        }
        catch(Exception ex) {
            TristanLogger.error(ex);
        }

        try
        {
            if(config != null && config.has(key))
            {
                return config.getString(key);
            }
        }
        catch(Exception ex)
        {
            TristanLogger.error(ex);
        }
        return default_val;
    }

    /**
     * Gets the integer value from the config file.
     *
     * @param key the property key
     * @param default_val the default value
     * @return the property value
     */
    public static int getInt(String key, int default_val)
    {
        try {
            // The cast unboxes an Integer; an override of another numeric type throws and is
            // ignored.
            if(overrides.containsKey(key))
                return (int) overrides.get(key);
        }
        catch(Exception ex) {
            TristanLogger.error(ex);
        }

        try
        {
            if(config != null && config.has(key))
            {
                return config.getInt(key);
            }
        }
        catch(Exception ex)
        {
            TristanLogger.error(ex);
        }
        return default_val;
    }

    /**
     * Gets the double value from the config file.
     *
     * @param key the property key
     * @param default_val the default value
     * @return the property value
     */
    public static double getDouble(String key, double default_val)
    {
        try {
            // The cast needs a Double; an Integer override throws and falls through to the config
            // value.
            if(overrides.containsKey(key))
                return (double)overrides.get(key);
        }
        catch(Exception ex) {
            TristanLogger.error(ex);
        }

        try
        {
            if(config != null && config.has(key))
            {
                return config.getDouble(key);
            }
        }
        catch(Exception ex)
        {
            TristanLogger.error(ex);
        }
        return default_val;
    }

    /**
     * Are the favourites enabled.
     *
     * @return true if all favourite-related UIs are shown, false otherwise.
     */
    public static boolean areFavouritesEnabled()
    {
        return getBool(FAVOURITES_ENABLED, true);
    }

    public static String getTourCardType() {
        return getString(TOUR_CARD_TYPE, TourCardTypes.FULL_SCREEN_WITH_BANNER.getName());
    }

    /**
     * An empty string never matches, so an absent map_type gives MapTypes' default, MAP.
     */
    public static MapTypes getMapType() { return MapTypes.fromString(getString(MAP_TYPE, "")); }

    /**
     * Get the default tour view
     * @return the name of the default tour view
     */
    public static String getTourDefaultView()
    {
        return getString(TOUR_DEFAULT_VIEW, TourDefaultViews.GRID.getName());
    }

    /**
     * Gets the tour trigger radius for flag the zone's triggering on tour.
     *
     * @return the trigger radius in the configured distance unit.
     */
    public static int getTourTriggerRadiusInDistanceUnit()
    {
        // Default radius depends on the unit: 200 for metric, 656 for imperial.
        return getInt(TOUR_TRIGGER_RADIUS, (getDistanceUnit() == DistanceUnit.METRIC) ? 200 : 656);
    }

    public static boolean isDebugTriggerRadiusEnabled() {
        Device dev = Datastore.get_active_device();
        // A device flagged "trigger" shows the radius regardless of config. get_active_device()
        // returning null would throw here.
        if ("trigger".equals(dev.get_dev_flag())) {
            return true;
        }

        return DeveloperActivity.isDeveloperDevice() && isShowTriggerRadiusOnMapEnabled();
    }

    /**
     * Tells if QR scanning app navigation is enabled.
     * @return true or false
     */
    public static boolean isQREnabled() {
        return getBool(CAMERA_ENABLED, true);
    }

    /**
     * Tells if Keypad app navigation is enabled.
     * @return true or false
     */
    public static boolean isKeypadEnabled() {
        return getBool(KEYPAD_ENABLED, true);
    }

    /**
     * Tells if Map app navigation is enabled.
     * @return true or false
     */
    public static boolean isMapEnabled() {
        return getBool(MAP_ENABLED, true);
    }

    /**
     * Tells if Scrapbook is enabled.
     * @return true if scrapbook is enabled
     */
    public static boolean isScrapbookEnabled() {
        // The application-level switch can only disable the scrapbook; with no current
        // application, config alone decides.
        return (Application.getCurrent() == null || Application.getCurrent().enableScrapbook()) &&
            getBool(SCRAPBOOK_ENABLED, false);
    }

    public static boolean isScrapbookScorekeepingEnabled() {
        return getBool(SCRAPBOOK_SCOREKEEPING_ENABLED, true);
    }

    public static boolean isOnlineMapEnabled() {
        // Requires config, Google as the provider and the map permission all at once.
        return getBool(ONLINE_MAP_ENABLED, false) &&
            (getOnlineMapProvider() == OnlineMapProvider.GOOGLE) && PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.GoogleMap);
    }

    /**
     * Gets the active online map provider
     * @return OnlineMapProvider enum
     */
    public static OnlineMapProvider getOnlineMapProvider() {
        return OnlineMapProvider.fromString(getString(ONLINE_MAP_PROVIDER, ""));
    }

    /**
     * Gets the active distance unit: m/ft
     * @return  DistanceUnit enum
     */
    public static DistanceUnit getDistanceUnit() {
        return DistanceUnit.fromString(getString(DISTANCE_UNIT, ""));
    }

    public static StopShareType getStopShareType() {
        return StopShareType.fromString(getString(SHARE_TYPE, ""));
    }

    /**
     * Search is also off for every language in unsearchable_languages, whatever the config says.
     */
    public static boolean isSearchEnabled() { return getBool(SEARCH_ENABLED, true) && !unsearchable_languages.contains(Datastore.get_language());}

    public static boolean isAboutEnabled() { return getBool(ABOUT_THIS_APP_ENABLED, true); }
    public static boolean isRegisterEnabled() { return getBool(REGISTER_ENABLED, false); }

    public static String getDefaultTextSize() { return getString(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_SIZE_SMALL ); }

    /**
     * The configured default size is always enabled, whatever its own _enabled flag says.
     */
    public static boolean isSmallTextEnabled() { if (DEFAULT_TEXT_SIZE_SMALL.equals(getDefaultTextSize())) { return true; } else { return getBool(TEXT_SIZE_SMALL_ENABLED, true); } }
    public static boolean isMedTextEnabled() { if (DEFAULT_TEXT_SIZE_MEDIUM.equals(getDefaultTextSize())) { return true; } else { return getBool(TEXT_SIZE_MEDIUM_ENABLED, false); } }
    public static boolean isLargeTextEnabled() { if (DEFAULT_TEXT_SIZE_LARGE.equals(getDefaultTextSize())) { return true; } else { return getBool(TEXT_SIZE_LARGE_ENABLED, false); } }
    /**
     * Text size can be changed only when at least two sizes are enabled.
     */
    public static boolean allowTextSizeChange() { int numSizes = (isSmallTextEnabled()) ? 1 : 0; numSizes += (isMedTextEnabled()) ? 1 : 0; numSizes += (isLargeTextEnabled()) ? 1 : 0;  return (numSizes > 1); }

    public static boolean isImageZoomEnabled() { return getBool(IMAGE_ZOOM, true); }
    public static boolean isSharePhotoEnabled() { return getBool(PHOTO_SHARE_ENABLED, true); }

    public static boolean isShareEnabled() { return getBool(SHARE_ENABLED, true); }

    public static boolean isStopNavbarExpandedModeEnabled() { return getBool(STOP_NAVBAR_EXPANDED_MODE_ENABLED, true); }

    public static boolean isShowSectionTitleEnabled() { return getBool(SHOW_SECTION_TITLE, true); }

    public static boolean isSharingEnabled() {
        Device device = Datastore.get_active_device();
        // With no active device, sharing depends on config alone.
        return (device != null ? device.enabled_sharing() : true) && isShareEnabled();
    }

    public static boolean isSharingPhotoEnabled() {
        Device device = Datastore.get_active_device();
        return (device != null ? device.enabled_sharing() : true) && isSharePhotoEnabled();
    }

    private static String getSharePropertyForProvider(String property, String provider) {
        String retval = null;
        // The sharing file is re-read on every lookup, so edits are picked up without a restart.
        loadShareMessageFile();
        if (sharing == null) {
            return retval;
        }

        JSONObject jso = sharing.optJSONObject("i18n");
        if (jso == null) {
            return retval;
        }
        // Looks up i18n → current language → property, returning null if any level is missing.
        jso = jso.optJSONObject(Datastore.get_language());
        if (jso == null) {
            return retval;
        }
        jso = jso.optJSONObject(property);
        if (jso == null) {
            return retval;
        }

        // Provider keys are lowercased before lookup; when no provider entry exists, the "default"
        // entry is used.
        retval = jso.optString(provider.toLowerCase(), null);
        if (retval == null) {
            retval = jso.optString("default", null);
        }

        return retval;
    }

    public static String getShareMessageForProvider(String provider) {
        return getSharePropertyForProvider("messageTextView", provider);
    }

    public static String getShareTitleForProvider(String provider) {
        return getSharePropertyForProvider("titleTextView", provider);
    }

    public static Uri getShareLinkForProvider(String provider) {
        Uri retval;
        try {
            // Uri.parse throws on a null string, so a missing link gives null instead.
            retval = Uri.parse(getSharePropertyForProvider("link", provider));
        } catch (Exception e) {
            retval = null;
        }
        return retval;
    }

    /*
     * Gets the format string to use for the post text
     */
    public static String getPostTextFormatStringByProvider(String provider) {

        String retval;
        String tmpVal;

        tmpVal = getShareMessageForProvider(provider);
        // A message from sharing.json wins over every built-in string.
        if (tmpVal != null) {
            return tmpVal;
        }
        else {
            retval = S.SHARING_DEFAULT_TEXT();
        }

        Resources r = Autour.getAndroidApplication().getResources();

        // Built-in per-provider strings are used only when translated; the literal "TBD" means no
        // text yet and keeps the generic default.
        if(provider.equalsIgnoreCase("Facebook") && !r.getString(R.string.SHARING_DEFAULT_TEXT_FACEBOOK).equalsIgnoreCase("TBD")) {
            retval = r.getString(R.string.SHARING_DEFAULT_TEXT_FACEBOOK);
        }

        if(provider.equalsIgnoreCase("Twitter") && !r.getString(R.string.SHARING_DEFAULT_TEXT_TWITTER).equalsIgnoreCase("TBD")) {
            retval = r.getString(R.string.SHARING_DEFAULT_TEXT_TWITTER);
        }

        if(provider.equalsIgnoreCase("Email") && !r.getString(R.string.SHARING_DEFAULT_TEXT_EMAIL).equalsIgnoreCase("TBD")) {
            retval = r.getString(R.string.SHARING_DEFAULT_TEXT_EMAIL);
        }

        return retval;

    }

    public static boolean isTourGridEnabled() {
        return getBool(GRID_ENABLED, true);
    }

    public static boolean isTourNearMeGridEnabled() { return getBool(NEAR_ME_GRID_ENABLED, false); }

    public static boolean isTourListEnabled() {
        return getBool(LIST_ENABLED, true);
    }

    public static boolean isTourMapEnabled() { return getBool(TOUR_MAP_ENABLED, false); }

    public static boolean isParallelNumberingEnabled() {
        return getBool(PARALLEL_NUMBERING, false);
    }

    public static boolean isContinuePlayOnZoomEnabled() {
        // Whether the audio keeps playing when the user zooms.
        return getBool(ZOOM_AUDIO_ENABLED, true);
    }

    public static boolean isStopAudioAutoPlayEnabled() {
        // The option to auto play a stops audio when the user lands on that stop.
        return getBool(STOP_AUDIO_AUTO_PLAY_ENABLED, false);
    }

    public static boolean isMapInfoWindowStopCodeEnabled() {
        // Whether the stop code is shown on the map info window.
        return getBool(MAP_ANNOTATION_STOP_CODE_ENABLED, true);
    }

    public static boolean isMapMarkerStopCodeEnabled() {
        // Whether the stop code is shown on the map marker.
        return getBool(MAP_MARKER_STOP_CODE_ENABLED, true);
    }

    public static boolean isFilterKeypadResultsEnabled() { return getBool(FILTER_KEYPAD_RESULTS, false); }

    public static boolean isShowTriggerRadiusOnMapEnabled() { return getBool(SHOW_TRIGGER_RADIUS_ON_MAP, false); }

    public static StopNumberingScheme getStopNumberingScheme() {
        // Unknown values map to the enum default, which is also CODE.
        return StopNumberingScheme.fromString(getString(STOP_NUMBERING_SCHEME, STOP_NUMBERING_SCHEME_CODE));
    }

    public static float getMaxMapZoomFactor() {
        // Clamped so the max zoom is never below the min zoom, e.g. 0.5 becomes 1.0.
        return (float)Math.max(1.0, AMConfig.getDouble(AMConfig.MAP_MAX_ZOOM_VALUE, 4.0));
    }

    // Languages for which search is disabled.
    public static final ImmutableList<String> unsearchable_languages = ImmutableList.of("hk", "zh", "zt", "ko", "ja");

    /**
     * Get a font resource.  Provide the correct R.string.xxx identifier for the font
     * @param resId font
     * @return appropriate proxima font by last config parameter
     */
    private static Typeface getFont(int resId) {
        return AssetTypeface.getTypeface(Autour.getAndroidApplication(), resId);
    }

    /**
     * Get the proxima nova typeface to use instead of default
     * @param style use Typeface.XXX to retrieve the font style you want, one of: Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC
     * @return appropriate proxima font by last config parameter
     */
    public static Typeface getFontRegular(int style) {
        int resId = R.string.font_proxima_nova_regular;
        switch (style) {
            case Typeface.ITALIC:
                resId = R.string.font_proxima_nova_regular_italic; break;
            case Typeface.BOLD:
                resId = R.string.font_proxima_nova_bold; break;
            case Typeface.BOLD_ITALIC:
                resId = R.string.font_proxima_nova_bold_italic; break;
        }
        return getFont(resId);
    }

    public static Typeface getFontRegularSemibold(int style) {
        int resId = R.string.font_proxima_nova_regular;
        switch (style) {
            case Typeface.ITALIC:
                resId = R.string.font_proxima_nova_regular_italic; break;
            case Typeface.BOLD:
                resId = R.string.font_proxima_nova_s_bold; break;
            case Typeface.BOLD_ITALIC:
                resId = R.string.font_proxima_nova_s_bold_italic; break;
        }
        return getFont(resId);
    }

    /**
     * Get the proxima nova typeface to use instead of default
     * @param style use Typeface.XXX to retrieve the font style you want, one of: Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC
     * @return appropriate proxima font by last config parameter
     */
    public static Typeface getFontLight(int style) {
        int resId = R.string.font_proxima_nova_light;
        switch (style) {
            case Typeface.ITALIC:
                resId = R.string.font_proxima_nova_light_italic; break;
            case Typeface.BOLD:
                resId = R.string.font_proxima_nova_s_bold; break;
            case Typeface.BOLD_ITALIC:
                resId = R.string.font_proxima_nova_s_bold_italic; break;
        }
        return getFont(resId);
    }

    /**
     * Get a font styler using the bold, italic and bold italic proxima nova fonts
     * @return FontStyler object, can be provided to many methods to set arbitrary secondary fonts
     */
    public static RichTextUtil.FontStyler getFontStylerRegular() { return new RichTextUtil.FontStyler(getFontRegular(Typeface.BOLD), getFontRegular(Typeface.ITALIC), getFontRegular(Typeface.BOLD_ITALIC)); }
    public static RichTextUtil.FontStyler getFontStylerLight() { return new RichTextUtil.FontStyler(getFontLight(Typeface.BOLD), getFontLight(Typeface.ITALIC), getFontLight(Typeface.BOLD_ITALIC)); }

    /**
     *
     * @param text the text you wish to parse as html
     * @param linkColor the color for the link
     * @param linkClickListener the click listener for the link
     * @return the CharSequence containing the html formatted text
     */
    public static CharSequence htmlRegularWithLink(String text, final int linkColor, RichTextUtil.HyperlinkClickListener linkClickListener) {
        return getFontStylerRegular().setTypefaceLink(getFontRegular(Typeface.NORMAL)).setHyperlinkColor(linkColor).fromHTML(RichTextUtil.convertHtmlNewlines(text), linkClickListener);
    }

    public static CharSequence htmlRegular(String text) {
        return getFontStylerRegular().fromHTML(RichTextUtil.convertHtmlNewlines(text));
    }

    public static CharSequence htmlLight(String text) {
        return getFontStylerLight().fromHTML(RichTextUtil.convertHtmlNewlines(text));
    }

    public static String stopNumberMap(Tour tour, Stop stop, boolean alwaysShowLabel) {
        if (AMConfig.getStopNumberingScheme() == AMConfig.StopNumberingScheme.TOUR_POSITION) {
            // Positions are 1-based; a stop not in the tour falls through to an empty string.
            int tourCount = 1;
            for (long item : TourData.getTourStopID(tour))
            {
                if (stop.uid == item) { return Integer.toString(tourCount); }
                tourCount++;
            }
        }
        else if (AMConfig.getStopNumberingScheme() == AMConfig.StopNumberingScheme.CODE) {
            if (!TextUtils.isEmpty(stop.code)) {
                // An empty or null code gives an empty string even when alwaysShowLabel is set.
                return alwaysShowLabel ? S.LABEL_KEYCODE() + " " + stop.code : stop.code;
            }
        }

        return "";
    }

    public static boolean isUnlockAllToursOnly() {
        return getBool(UNLOCK_ALL_TOURS_ONLY, false);
    }

    /*
    * Downloadable tours are always enabled.
    */
    public static boolean isDownloadableToursEnabled() {
        return true;
    }

    public static int getKeypadMaxCodeLength()
    {
        return AMConfig.getInt(KEYPAD_MAX_CODE_LENGTH,3);
    }

    public static double getBLEBeaconAccuracyThreshold()
    {
        return AMConfig.getDouble("ble_beacon_accuracy_threshold",0.0);
    }


    public static int getThemeColor(String code)
    {
        return getThemeColour(code,0xFFFFFF);
    }

    public static int getThemeImageId(String code)
    {
        return getThemeImageId(code,0xFFFFFF);
    }


    public static double getBLEUIRefreshTime() { return AMConfig.getDouble("ble_beacon_ui_refresh_time", 2.0f); }

    /**
     * Five seconds are always added to the configured cleanup time, e.g. the default 5.0 gives
     * 10.0.
     */
    public static double getBLECleanupTime() { return getDouble("ble_beacon_ui_cleanup_time", 5.0) + 5.0; }

}
