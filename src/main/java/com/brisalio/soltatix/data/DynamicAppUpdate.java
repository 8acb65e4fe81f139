/*
 * Keeps a static list of featured applications, seeded with defaults, and refreshes it on a Timer.
 * Each refresh downloads a JSON list from the services endpoint, then downloads every icon in it.
 * The list is replaced only when parsing succeeds and every icon future returns a non-null file;
 * otherwise the previous list stays. Readers get the current list reference through
 * getFeaturedApplicationList.
 */
package com.brisalio.soltatix.data;

import android.content.Context;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.codehaus.jackson.map.type.CollectionType;
import org.codehaus.jackson.map.type.TypeFactory;

public class DynamicAppUpdate {

    /**
     * Filled in order with the services base URL, application id, language and package name,
     * formatted with Locale.US.
     */
    private static final String REQUEST_URL = "%s/tristan/1.0/featured?application_id=%s&language=%s&platform=android&bundle_id=%s";

    /**
     * Captured from the context so the task can send it as bundle_id.
     */
    private String packageName;

    /**
     * Replaced as a whole by the task rather than changed in place, so a reader keeps the list it
     * already fetched.
     */
    private static List<FeaturedApplication> featuredApplicationList = new ArrayList<FeaturedApplication>();

    public static List<FeaturedApplication> getFeaturedApplicationList(){
        return featuredApplicationList;
    }

    public DynamicAppUpdate(Context context){
        packageName = context.getPackageName();
    }

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final int DEFAULT_UPDATE_TIME_INTERVAL = 1000 * 60 * 60 * 24;

    // Default featured applications, used until an update has been downloaded
    static {
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.brisalio.guggenheim&hl=en", "Guggenheim"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.brisalio.louvre.sainte_anne&hl=en", "Louvre"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=edu.si.portraitcompetition&hl=en", "NPG"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.brisalio.autour.ago&hl=en", "AGO"));

    }

    public class UpdateFeaturedAppsTask extends java.util.TimerTask {

        @Override
        public void run() {
            // A try-catch block for getting GET response from the server
            List<FeaturedApplication> tmpList = null;
            try {
                String url = String.format(Locale.US, REQUEST_URL, AutourActivityBase.getConfig().getServicesURLBase(), AutourActivityBase.getConfig().getApplicationId(), Datastore.get_language(), packageName);
                Debug.print("Start Download Featured App Update: " + url);

                Future<File> future = Autour.getFileCache().downloadFile(url, 0, 0);
                // Blocks this timer thread until the JSON download finishes.
                File jsonFile = future.get();

                TypeFactory tf = Model.objectmapper.getTypeFactory();
                CollectionType type = tf.constructCollectionType(List.class, FeaturedApplication.class);

                tmpList = Model.objectmapper.readValue(jsonFile, type);
            } catch (Exception e) {
                // Any failure from formatting the URL through parsing leaves tmpList null, so this
                // run changes nothing.
                TristanLogger.error(e);
            }
            if (tmpList != null) {

                // Start download icons for the featured app list
                List<Future<File>> downloadedFiles = new ArrayList<Future<File>>(tmpList.size());
                String debugInfo = "";
                for (FeaturedApplication item : tmpList) {
                    downloadedFiles.add(Autour.getFileCache().downloadFile(item.icon, 0, 0));
                    debugInfo += item.title + ",";
                }

                // Validate all the icons downloaded successfully
                int curIconIndex = 0;
                // Counts futures that give a non-null file, and stops at the first exception. For
                // example, 4 items with one null icon give 3, which does not equal 4, so the old
                // list is kept.
                for (Future<File> curFuture : downloadedFiles) {
                    try {
                        if (curFuture.get() != null) {
                            curIconIndex++;
                        }
                    } catch (Exception e) {
                        TristanLogger.error(e);
                        break;
                    }
                }

                // Update the home page featured apps with new featured info
                if (curIconIndex == downloadedFiles.size()) {
                    featuredApplicationList = tmpList;
                }
                Debug.print("Downloaded Featured Apps Names: " + debugInfo + "Number of icons Downlaod: " + curIconIndex);
            }


        }
    }


    public static void startUpdateTask(int intervalMillis) {
        DynamicAppUpdate dynamicAppUpdate = new DynamicAppUpdate(Autour.getAndroidApplication());
        DynamicAppUpdate.UpdateFeaturedAppsTask updateFeaturedAppsTask = dynamicAppUpdate.new UpdateFeaturedAppsTask();
        java.util.Timer timer = new java.util.Timer();
        // Runs at once, then every intervalMillis on a new non-daemon Timer thread; each call
        // creates one more timer.
        timer.schedule(updateFeaturedAppsTask, 0, intervalMillis);
    }

    public static void startUpdateTask() {
        // Refreshes once a day by default.
        startUpdateTask(DEFAULT_UPDATE_TIME_INTERVAL);
    }
}
