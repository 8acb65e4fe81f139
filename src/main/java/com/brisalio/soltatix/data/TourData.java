/*
 * Static helpers that turn tour, stop and map tags (read through TagParser) into feature flags,
 * and that decide whether a tour can be used by checking its download, purchase and unlock state.
 * They also count quiz and stop items, parse map corner coordinates, build a beacon-to-reference
 * index and apply theme colours and images to views by their tags. Stop-visited and auto-trigger
 * flags persist through two Preferences-backed interfaces, keyed per stop and device locale.
 * Shared static state is the two preference objects, the visited-listener list, the current quiz
 * id and one regex Matcher that getBeacon guards with synchronized.
 */
package com.brisalio.soltatix.data;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.AutourBeacon;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.GeoUtil;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Preferences;
import com.brisalio.util.TagParser;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.type.TypeReference;

public class TourData {

    /**
     * Called by setStopVisitState only when a stop first becomes visited under the current locale
     * key; later calls for the same stop and locale do not fire it.
     */
    public interface VisitedListener {
        void onStopVisited(long stopId);
    }

    /**
     * Plain mutable static with no synchronization; 0 is also what getFirstQuizId returns when it
     * finds no usable quiz.
     */
    public static long currentQuizId = 0;
    /**
     * Built once when the class loads, from the application context; every key passed to it comes
     * from getLocaleKey, so visited state is kept separately per locale.
     */
    private static StopVisitStatePref pref = Preferences.create(StopVisitStatePref.class, Autour.getAndroidApplication());
    private static AutoTriggerStatePref autoTriggerStatePref = Preferences.create(AutoTriggerStatePref.class, Autour.getAndroidApplication());

    /**
     * The list is not synchronized, and the same listener may be added more than once;
     * setStopVisitState iterates over a copy of it.
     */
    private static final List<VisitedListener> visitedListeners = new ArrayList<VisitedListener>();

    /**
     * A single Matcher for the 8-4-4-4-12 hex UUID form is reused across calls; Matcher instances
     * are not thread safe, which is why getBeacon locks on it.
     */
    private static final Matcher uuidMatcher = Pattern.compile("([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}").matcher("");

    public static int tourColorByTour(final Tour tour) {
        try {
            // Strips any "0x" and "#" and then prepends one "#", so "0xFF8800" and "#FF8800" both
            // become "#FF8800"; any exception during lookup or parsing yields black.
            return Color.parseColor("#" + new TagParser().valueForTag(tour.tags, "color", null, null, null).replace("0x", "").replace("#", ""));
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * Looks up every tour whose "stops" field holds this stop uid. The preferred tour wins as soon
     * as it is met; otherwise the lowest "ordinal" tag wins, and ties keep the earlier tour
     * because the test is strict. Example: ordinals 3, 1, 1 pick the second tour. A null stop or
     * no matching tours gives null.
     */
    public static Tour tourByStop(final Stop stop, final Tour preferredTour) {
        Tour bestTour = null;
        int bestTourOrdinal = 0;
        if (stop != null) {
            List<Tour> tours = LookupHandler.fetch_field("stops", stop.uid + "", Tour.class);
            for (Tour tour : tours) {
                if (preferredTour != null && preferredTour.uid == tour.uid) {
                    bestTour = tour;
                    break;
                }
                int ordinal = new TagParser().intValueForTag(tour.tags, "ordinal");
                // The bestTour == null test makes the first tour win regardless of the initial 0,
                // so negative and positive ordinals compare correctly.
                if (bestTour == null || ordinal < bestTourOrdinal) {
                    bestTour = tour;
                    bestTourOrdinal = ordinal;
                }
            }
        }
        return bestTour;
    }

    public static boolean isQuizStop(Stop stop) {
        // The comparison is exact and case sensitive, and a null stop or an empty type returns
        // false.
        if(stop != null && !TextUtils.isEmpty(stop.stop_type)) {
            if(stop.stop_type.equals("quiz")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isQuestionStop(Stop stop) {
        // Same rules as isQuizStop, but matching "quiz_question".
        if(stop != null && !TextUtils.isEmpty(stop.stop_type)) {
            if(stop.stop_type.equals("quiz_question")) {
                return true;
            }
        }
        return false;
    }

    public static Tour tourByStop(final Stop stop) {
        return tourByStop(stop, null);
    }

    public static void setStopTriggerState(final long stopId, final long tourId) {
        // The key combines stop, tour and locale, so the same stop can be triggered independently
        // within different tours; deleteAutoTriggerPref is what resets these flags.
        autoTriggerStatePref.setStopTriggered(true, getAutoTriggerLocaleKey(stopId, tourId));
    }

    public static boolean wasStopTriggered(final long stopId, final long tourId) {
        return autoTriggerStatePref.isStopTriggered(false, getAutoTriggerLocaleKey(stopId, tourId));
    }

    public static void setStopVisitState(final long stopId) {
        // Checking first makes this idempotent: a repeat call for an already visited stop neither
        // writes nor notifies.
        if (!pref.isVisited(false, getLocaleKey(stopId))) {
            pref.setVisited(true, getLocaleKey(stopId));
            // Copy the list since a visited listener may need to sub/unsub
            for (final VisitedListener listener : new ArrayList<VisitedListener>(visitedListeners)) {
                listener.onStopVisited(stopId);
            }
        }
    }

    public static boolean wasStopVisited(final long stopId) {
        return pref.isVisited(false, getLocaleKey(stopId));
    }

    public static void addStopVisitedListener(final VisitedListener listener) {
        // No duplicate check, so a listener added twice is called twice per visit.
        visitedListeners.add(listener);
    }

    public static void removeStopVisitedListener(final VisitedListener listener) {
        // ArrayList.remove drops only the first matching entry, so a twice-added listener needs
        // two removals.
        visitedListeners.remove(listener);
    }

    public static boolean tourIsShowOnMap(final Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "show_on_map", true, true);
    }

    public static boolean isGPSMap(final SiteMap map) {
        // The runtime permission is checked first and short-circuits, so without location
        // permission a map tagged "gps" is still treated as non-GPS.
        return PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.OnlineMapOrGPS)
                && new TagParser().boolValueForTag(map.tags, "gps");
    }

    public static boolean isGPSTour(final Tour tour) {
        // Same as isGPSMap: both the location permission and the tour's "gps" tag are required.
        return PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.OnlineMapOrGPS)
                && new TagParser().boolValueForTag(tour.tags, "gps");
    }

    public static boolean isLinear(final Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "linear", true, false);
    }

    public static boolean isBeaconifiedTour(final Tour tour) {
        // Needs both the beacon permission and the "beacons" tag; either one missing yields false.
        return PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.Beacons)
            && new TagParser().boolValueForTag(tour.tags, "beacons");
    }

    public static boolean isAllowStreamingTour(final Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "allow_streaming", true, true);
    }

    public static boolean isMandatoryTour(final Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "mandatory", true, true);
    }

    public static boolean isAutoTriggerTour(final Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "gps_trigger");
    }

    public static boolean isBeaconAutoTriggerTour(final Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "beacon_trigger");
    }

    public static boolean isShareEnabled(final Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "share", true, true);
    }

    public static boolean isSharePhotoEnabled(final Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "photo_share", true, true);
    }

    public static boolean isIAPFreeOnAndroid(final Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "free_iap_android", true, false);
    }

    public static boolean isIAPFreeOnGoogle(final Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "free_iap_google", true, false);
    }

    public static boolean isIAPFreeOnWeb(final Tour tour){
        return new TagParser().boolValueForTag(tour.tags, "free_iap_web", true, false);
    }

    public static boolean hasTour(long tourId) {
        // Returns true when any ordered item of the tour has type "tour" (case-insensitive); a
        // missing tour or null items yields false.
        Tour tour = Datastore.getVersionById(tourId, Tour.class);
        if(tour != null
                && tour.items != null) {
            for(Tour.ItemRef item : tour.items) {
                if(item.type.equalsIgnoreCase("tour")) {
                    return true;
                }
            }
        }

        return false;
    }

    public static int getTourAutoTriggerRadiusInDistanceUnit(final Tour tour) {
        int defaultTriggerRadiusInDistanceUnit = AMConfig.getTourTriggerRadiusInDistanceUnit();

        // The configured default is passed for both fallback arguments, so the result is expressed
        // in the app's distance unit: feet when imperial, metres otherwise.
        return new TagParser().intValueForTag(tour.tags, "gps_trigger_radius", defaultTriggerRadiusInDistanceUnit, defaultTriggerRadiusInDistanceUnit);
    }

    public static double getTourAutoTriggerRadius(final Tour tour) {
        // get value in global unit from tour
        double triggerRadiusInDistanceUnit = getTourAutoTriggerRadiusInDistanceUnit(tour);
        // Converts feet to metres with 0.3048, e.g. a tag value of 100 gives 30.48 m; metric
        // values are returned unchanged.
        if (AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.IMPERIAL) {
            // convert to meters first if imperial
            return triggerRadiusInDistanceUnit * 0.3048;
        }

        return triggerRadiusInDistanceUnit;
    }

    public static boolean isStopShareEnabled(final Stop stop) {
        return new TagParser().boolValueForTag(stop.tags, "share", true, true);
    }

    public static boolean isStopSharePhotoEnabled(final Stop stop) {
        return new TagParser().boolValueForTag(stop.tags, "photo_share", true, true);
    }

    public static boolean isOfflineMapEnabled(final Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "offline_map");
    }

    public static String getTourProductID(Tour t) {
        return new TagParser().valueForTag(t.tags, "product_id", "");
    }

    public static ArrayList<Long> getTourStopID(Tour tour) {
        ArrayList<Long> list = new ArrayList<Long>();

        // Keeps the order of tour.stops and drops ids that no longer resolve to a stop or that
        // lack content in the current language.
        for(long id : tour.stops) {
            Stop stop = Datastore.getStopById(id);

            if(stop != null && stop.hasLanguage()) {
                list.add(stop.uid);
            }
        }

        return list;
    }

    public static boolean isTourAvailable(final Tour tour) {
        // The null check comes first and short-circuits, because the helpers below dereference
        // tour.
        return tour != null
                && !isTourNeedDownload(tour)
                && !isTourNeedPurchase(tour)
                && !isTourNeedUnlock(tour)
                ;
    }

    public static boolean isTourNeedDownload(final Tour tour) {
        // A tour needs a download only when a download set exists for the current language and is
        // not finished; no set at all means nothing to download.
        final DownloadSet prodSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
        return prodSet != null && !prodSet.isDownloaded();
    }

    public static boolean isTourCurrentlyDownloading(Tour tour){
        final DownloadSet prodSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
        // Any positive progress counts as downloading.
        return prodSet != null && prodSet.getDownloadProgress() > 0;
    }

    public static boolean isTourNeedUnlock(final Tour tour) {
        return !ContentLock.get().isUnlocked(tour);
    }

    public static boolean isTourNeedPurchase(final Tour tour) {
        // in unlock-all-only mode a priced tour is bought through the unlock-all product
        String productID;
        // In unlock-all-only mode a priced tour is checked against the unlock-all product instead
        // of its own; a tour with no product_id stays free either way.
        if(AMConfig.isUnlockAllToursOnly() && !TextUtils.isEmpty(getTourProductID(tour))) {
            productID = AMInAppProduct.unlockAllProductID;
        } else {
            productID = getTourProductID(tour);
        }

        // "free_iap_android" frees the tour for every provider; otherwise the web or Google flag
        // is consulted depending on which in-app product provider the build uses.
        boolean tourSetViaTagFree = tour != null &&
                (
                        isIAPFreeOnAndroid(tour)
                        || (BuildConfigUtil.getInAppProductProvider(Autour.getAndroidApplication()) == BuildConfigUtil.InAppProductProvider.WEB && isIAPFreeOnWeb(tour))
                        || (BuildConfigUtil.getInAppProductProvider(Autour.getAndroidApplication()) != BuildConfigUtil.InAppProductProvider.WEB && isIAPFreeOnGoogle(tour))
                );

        if (!TextUtils.isEmpty(productID)) {
            final InAppProduct prod = InAppProduct.fromID(productID);
            // A purchase is required only when no unlock-all is owned, the product id resolves to
            // a product, no free tag applies and that product is not yet bought. Example: product
            // "x" unpurchased and untagged gives true; the same tour tagged free_iap_google on a
            // non-web build gives false.
            return !AMInAppProduct.hasUnlockAll() &&
                    prod != null && !tourSetViaTagFree && !prod.isPurchased();

        } else {
            return false;
        }
    }

    public static ArrayList<String> allProductIDs() {
        final ArrayList<String> ids = new ArrayList<String>();
        // Only home items of type Tour that carry a non-empty product_id contribute; two tours
        // sharing a product id add it twice.
        for (AMHomeModel.AMHomeItem item : AMHomeModel.get().allItems()) {
            if (item.getType().equals(AMHomeModel.Type.Tour)) {
                final Tour tour = item.getTour();
                if (tour != null) {
                    final String prodID = new TagParser().valueForTag(tour.tags, "product_id", "");
                    if (!TextUtils.isEmpty(prodID)) {
                        ids.add(prodID);
                    }
                }
            }
        }
        return ids;
    }

    public static Map<Tour, String> allToursToProductIDMap() {
        final Map<Tour, String> tourMap = new HashMap<Tour, String>();
        // Same filtering as allProductIDs, but pairing each tour with its product id.
        for (AMHomeModel.AMHomeItem item : AMHomeModel.get().allItems()) {
            if (item.getType().equals(AMHomeModel.Type.Tour)) {
                final Tour tour = item.getTour();
                if (tour != null) {
                    final String prodID = new TagParser().valueForTag(tour.tags, "product_id", "");
                    if (!TextUtils.isEmpty(prodID)) {
                        tourMap.put(tour, prodID);
                    }
                }
            }
        }
        return tourMap;
    }

    public static int getNumberOfItems(Long tourID) {
        int numberOfItems = 0;

        Tour tour = Datastore.getVersionById(tourID, Tour.class);

        QuizModel decachedModel;

        // Ordered items take priority; tour.quizzes is used only when items is null or empty.
        if (tour != null && (tour.quizzes != null || tour.items != null))
        {
            if(tour.items != null && tour.items.size() > 0) {
                for(Tour.ItemRef item : tour.items) {
                    String type = item.type;
                    boolean addTitle = false;
                    // Only "stop" and "quiz" items can be counted, and only when their localized
                    // title is non-empty; any other type is skipped. Example: a titled stop, an
                    // untitled quiz and a "poi" item give 1.
                    switch(type) {
                        case "stop":
                            Stop stop = Datastore.getVersionById(item.object_id, Stop.class);
                            if(stop != null
                                    && stop.hasLanguage()
                                    && !TextUtils.isEmpty(stop.byLanguage().title)) {
                                addTitle = true;
                            }
                            break;
                        case "quiz":
                            QuizModel quiz = Datastore.getVersionById(item.object_id, QuizModel.class);
                            if(quiz != null && Util.byLanguage(quiz.i18n) != null && !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)) {
                                addTitle = true;
                            }
                            break;
                    }

                    if(addTitle) {
                        ++numberOfItems;
                    }
                }
            } else {
                // Fallback for tours without ordered items: counts each quiz id whose model has a
                // non-empty localized title.
                for (Long quiz : tour.quizzes) {
                    decachedModel = Datastore.getVersionById(quiz, QuizModel.class);
                    if(decachedModel != null && Util.byLanguage(decachedModel.i18n) != null && !TextUtils.isEmpty(Util.byLanguage(decachedModel.i18n).title)) {
                        ++numberOfItems;
                    }
                }
            }
        }

        return numberOfItems;
    }

    public static long getFirstQuizId(Long tourID)
    {
        Tour tour = Datastore.getVersionById(tourID, Tour.class);

        QuizModel decachedModel;
        if (tour != null && (tour.quizzes != null || tour.items != null))
        {
            // Only the first quiz is examined in either branch: if it lacks a localized title the
            // method returns 0 without looking at later quizzes.
            if(tour.items != null && tour.items.size() > 0) {
                // If orderd items, then return first quiz.
                for (Tour.ItemRef item : tour.items) {
                    if(item.type.equals("quiz")) {
                        QuizModel quiz = Datastore.getVersionById(item.object_id, QuizModel.class);

                        if (quiz != null && Util.byLanguage(quiz.i18n) != null && !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)) {
                            return quiz.uid;
                        } else {
                            return 0;
                        }
                    }
                }
            } else {
                for (long quiz : tour.quizzes)
                {
                    decachedModel = Datastore.getVersionById(quiz, QuizModel.class);
                    if (decachedModel != null && Util.byLanguage(decachedModel.i18n) != null && !TextUtils.isEmpty(Util.byLanguage(decachedModel.i18n).title))
                    {
                        return decachedModel.uid;
                    }
                    else
                    {
                        return 0;
                    }
                }
            }
        }

        return 0;
    }

    public static void setCurrentQuiz(long quiz)
    {
        // Stores the id in the shared static currentQuizId; nothing here checks that the id
        // exists.
        currentQuizId = quiz;
    }

    public static long getCurrentQuizId()
    {
        return currentQuizId;
    }

    public static GeoUtil.Coordinate getMapTopLeftCoordiante(SiteMap map) {
        // returns guaranteed non-null
        String coordString = new TagParser().valueForTag(map.tags, "map_top_left_coordinate", null, null, null);

        // The tag is expected as "<lat>x<lon>", e.g. "52.5x13.4" gives (52.5, 13.4); a missing tag
        // or one without an "x" logs a warning and yields (0, 0).
        if(coordString == null || !coordString.contains("x")) {
            Debug.print("WARNING: Invalid top-left map coordinate: "+coordString);

            return new GeoUtil.Coordinate(0.0, 0.0);
        }

        // Parts after the second are ignored, so "1x2x3" gives (1, 2).
        String[] pieces = coordString.split("x");

        try {
            double lat = Double.valueOf(pieces[0]);
            double lon = Double.valueOf(pieces[1]);

            return new GeoUtil.Coordinate(lat, lon);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
            Debug.print("WARNING: Invalid top-left map coordinate: " + coordString);
        }

        return new GeoUtil.Coordinate(0.0, 0.0);
    }

    public static GeoUtil.Coordinate getMapBottomRightCoordiante(SiteMap map) {
        // returns guaranteed non-null
        String coordString = new TagParser().valueForTag(map.tags, "map_bottom_right_coordinate", null, null, null);

        // Same "<lat>x<lon>" format and (0, 0) fallback as the top-left coordinate.
        if(coordString == null || !coordString.contains("x")) {
            Debug.print("WARNING: Invalid bottom-right map coordinate: "+coordString);

            return new GeoUtil.Coordinate(0.0, 0.0);
        }

        // As with the top-left parse, only the first two parts are used.
        String[] pieces = coordString.split("x");

        try {
            double lat = Double.valueOf(pieces[0]);
            double lon = Double.valueOf(pieces[1]);

            return new GeoUtil.Coordinate(lat, lon);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
            Debug.print("WARNING: Invalid bottom-right map coordinate: " + coordString);
        }

        return new GeoUtil.Coordinate(0.0, 0.0);
    }

    public static Tour mapTourForStopId(long stopId) {
        final Iterable<Tour> tours = Datastore.toursFromStopId(stopId);
        // Returns the first tour, in Datastore order, whose show_on_map check passes; the null
        // third argument makes this return null rather than throw when none match.
        return Iterables.find(tours, new Predicate<Tour>() {
            @Override
            public boolean apply(Tour tour) {
                return tourIsShowOnMap(tour);
            }
        }, null);
    }

    /**
     * Generates a map of beacon refs (stops, pois, etc) to all the beacons that reference them.
     *
     * @return a {@link Map}
     */
    public static Map<VersionedModel, Collection<AutourBeacon>> createStopToBeaconMap() {
        final Iterable<AutourBeacon> beacons = AutourBeacon.allBeacons();
        Map<VersionedModel, Collection<AutourBeacon>> stopBeaconIDMap = new HashMap<VersionedModel, Collection<AutourBeacon>>();
        for (AutourBeacon beacon : beacons) {
            if (beacon != null) {
                // A beacon referencing several models is added under each one, and null beacons
                // are skipped.
                for (VersionedModel stop : beacon.getRefs()) {
                    Collection<AutourBeacon> existingList = stopBeaconIDMap.get(stop);
                    // The list for a reference is created on first sight, so every key maps to a
                    // non-empty collection.
                    if (existingList == null) {
                        existingList = new ArrayList<AutourBeacon>();
                        stopBeaconIDMap.put(stop, existingList);
                    }
                    existingList.add(beacon);
                }
            }
        }
        return stopBeaconIDMap;
    }

    public static AutourBeacon getBeacon(long beaconID)
    {
        AutourBeacon decachedModel = Datastore.getVersionById(beaconID, AutourBeacon.class);
        if(decachedModel != null && decachedModel.getUUID() != null) {
            boolean beaconIsValid = false;
            // Holds the lock for the whole reset, match and reset sequence, so concurrent callers
            // cannot interleave on the shared matcher.
            synchronized (uuidMatcher) {
                uuidMatcher.reset(decachedModel.getUUID());
                // matches() requires the whole UUID to fit the pattern, so a UUID without dashes
                // or with extra text is rejected and the method returns null.
                beaconIsValid = uuidMatcher.matches();
                uuidMatcher.reset();
            }

            return beaconIsValid ? decachedModel : null;
        } else {
            return null;
        }
    }

    public static void updateViewsTheme(ViewGroup currentView) {
        // Depth first: each child is themed before its own children are visited; the root passed
        // in is never themed itself.
        for(int i = 0; i<currentView.getChildCount(); ++i) {
            View v = currentView.getChildAt(i);
            updateViewTheme(v);
            if(v instanceof ViewGroup) {
                updateViewsTheme((ViewGroup)v);
            }
        }
    }

    private static void updateViewTheme(View v) {
        // Every tagged view must carry a String tag or none, since the cast fails on any other tag
        // type.
        String tag = (String)v.getTag();
        if(tag != null && tag.startsWith("theme-")) {
            // Expects "theme-<kind>-<name>", e.g. "theme-textcolor-primary" sets the text colour
            // from AMConfig.getThemeColor("primary"); a name containing a dash is cut at it, and a
            // tag without a third part throws.
            String[] themeItem = tag.split("-");
            if(themeItem[1].equalsIgnoreCase("color")) {
                // Kinds compare case-insensitively; "textcolor" requires a TextView and "image" an
                // ImageView, or the casts below throw.
                v.setBackgroundColor(AMConfig.getThemeColor(themeItem[2]));
            } else if(themeItem[1].equalsIgnoreCase("textcolor")) {
                ((TextView)v).setTextColor(AMConfig.getThemeColor(themeItem[2]));
            } else if(themeItem[1].equalsIgnoreCase("image")) {
                Debug.print("ImageResourcesID="+AMConfig.getThemeImageId(themeItem[2]));
                ((ImageView)v).setImageResource(AMConfig.getThemeImageId(themeItem[2]));
            }
        }
    }

    /**
     * Delete the stop visiting status from Shared Preference
     */
    public static void deleteVisitStatusPref(final Context context) {
        // Clears the SharedPreferences file named after StopVisitStatePref's canonical name;
        // commit() writes synchronously and its result is ignored.
        context.getSharedPreferences(StopVisitStatePref.class.getCanonicalName(), Context.MODE_PRIVATE).edit().clear().commit();
    }
    /**
     * Delete the auto trigger status from Shared Preference
     */
    public static void deleteAutoTriggerPref(final Context context) {
        // Same as deleteVisitStatusPref, for the file named after AutoTriggerStatePref.
        context.getSharedPreferences(AutoTriggerStatePref.class.getCanonicalName(), Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static String getLocaleKey(long stopId) {
        Context context = Autour.getAndroidApplication();
        Locale locale = context.getResources().getConfiguration().locale;
        // Example: stop 42 under locale en_US gives "42_en_US"; switching the device language
        // yields a new key, so the stop reads as unvisited again.
        return String.valueOf(stopId) + "_" + locale.toString();
    }

    private static String getAutoTriggerLocaleKey(final long stopId, final long tourId) {
        Context context = Autour.getAndroidApplication();
        Locale locale = context.getResources().getConfiguration().locale;
        // Example: stop 42 in tour 7 under en_US gives "42_7_en_US".
        return String.valueOf(stopId) + "_" + String.valueOf(tourId) + "_" + locale.toString();
    }

    /**
     * Implemented through Preferences.create; despite the parameter names, both methods receive
     * the full key from getAutoTriggerLocaleKey, with the default or new value passed first.
     */
    interface AutoTriggerStatePref {
        boolean isStopTriggered(boolean defValue, String stopId);
        void setStopTriggered(boolean triggered, String localeKey);
    }

    /**
     * Also implemented through Preferences.create; both methods take the key built by getLocaleKey
     * rather than a bare stop id.
     */
    interface StopVisitStatePref {
        boolean isVisited(final boolean defValue, final String stopId);
        void setVisited(boolean visited, String stopId);
    }

    public static List<Tour> getDownloadableTours() {
        final String lang = Datastore.get_language();
        final List<Tour> tours =  new ArrayList<Tour>();
        for (final Tour tour : Datastore.iterate(new TypeReference<Tour>() {})) {
            // Keeps only tours that have at least one download bundle for the current language.
            if (TourDownloader.bundlesForTour(tour, lang).size() > 0) {
                tours.add(tour);
            }
        }
        // Uses the same comparator as sortedTours, so both lists order tours consistently.
        Collections.sort(tours, new Datastore.TaggedOrdinalComparator());
        return tours;
    }

    public static List<Tour> sortedTours() {
        final List<Tour> tours = new ArrayList<Tour>();
        for (Long id : Datastore.getTourIds()) {
            final Tour tour = Datastore.getTour(id);
            // Skips ids that no longer resolve to a tour and tours lacking content in the current
            // language.
            if (tour != null && tour.hasLanguage()) {
                tours.add(tour);
            }
        }
        Collections.sort(tours, new Datastore.TaggedOrdinalComparator());
        return tours;
    }
}
