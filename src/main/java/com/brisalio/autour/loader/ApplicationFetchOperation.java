/*
 * Requests the application record and pack list from the Autour server and stores the answer. run
 * describes the device in the query string (screen size class, density, OS, tablet or handset, app
 * name and version, plus any extra parameters from the loader mediator) and hands the URL to
 * fetchURL. The parsed JSON reply arrives in handleJsonResponse, which saves the application, each
 * pack and its bundles, then notifies the loader mediator and finally the delegate.
 */
package com.brisalio.autour.loader;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Pack;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * This is the initial request to the Autour server for the application
 * configuration as well as the pack list.
 */
public class ApplicationFetchOperation extends JsonNetworkOperation {
    public interface Delegate extends NetworkOperation.Delegate {
        void success(Application app);
    }
    
    protected boolean continueWithFullProcess;
    
    protected boolean applicationResumed;

    public ApplicationFetchOperation(boolean continueWithFullProcess, boolean applicationResumed) {
        super(null);
        this.continueWithFullProcess = continueWithFullProcess;
        this.applicationResumed = applicationResumed;
    }

    /**
     * Saves the application record, its packs and their bundles.
     */
    @Override
    protected FailureCode handleJsonResponse(JsonNode json) {
        Application application;
        try {
            // The whole reply is mapped onto Application; a mapping failure is logged and reported
            // as a format error before anything is saved.
            application = Model.objectmapper.readValue(json, Application.class);
        } catch (IOException e) {
            TristanLogger.error(e);
            return FailureCode.ResponseFormatError;
        }
        
        // The same JSON also becomes the current application record; if that is rejected, no packs
        // or bundles are saved.
        if(!Application.setCurrent(json)) {
            return FailureCode.ResponseFormatError;
        }

        JsonNode packs_json = json.get("packs");

        for(JsonNode packnode : packs_json) {
            Pack pack = Pack.savePack(packnode);

            String bundle_url = pack.bundle_url;

            // Required and downloadable bundles share the pack's URL template and differ only in
            // the required flag stored with them.
            saveBundles(pack.required_bundles, pack.getPackID(), true, bundle_url);
            saveBundles(pack.downloadable_bundles, pack.getPackID(), false, bundle_url);
        }
        
        // The mediator hears of the new record before the delegate does, and only after all packs
        // and bundles are stored.
        LoaderMediator.get().applicationRecordWasUpdated(application);

        // The delegate is typed as the base NetworkOperation delegate; only one implementing this
        // class's Delegate receives the parsed application.
        if (this.delegate instanceof Delegate) {
            ((Delegate)this.delegate).success(application);
        }

        return FailureCode.OK;
    }
    
    protected static void saveBundles(Iterable<JsonNode> bundles_json, long pack_id, boolean is_required, String bundleTemplateURL) {
        for(JsonNode bundle_json : bundles_json) {
            // Each bundle gets its own URL by replacing every <bundle_hash> in the template with
            // that bundle's "hash" text.
            Bundle.saveBundle(bundle_json, pack_id, is_required, bundleTemplateURL.replace("<bundle_hash>", bundle_json.get("hash").getTextValue()));
        }
    }

    @Override
    public void run() {
        DisplayMetrics dm = Autour.getAndroidApplication().getResources().getDisplayMetrics();
        Configuration config = Autour.getAndroidApplication().getResources().getConfiguration();

        int sdk = android.os.Build.VERSION.SDK_INT;

        // Only three buckets are sent: 480 dpi and up is xxhdpi, 320 to 479 is xhdpi, and anything
        // lower, such as 240, is mdpi.
        String density_string = dm.densityDpi >= 480 ? "xxhdpi" : dm.densityDpi >= 320 ? "xhdpi" : "mdpi";

        // Only the extra-large layout size is distinguished; small, normal and large screens all
        // report "normal".
        String vclass_webstring = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? "xlarge" : "normal";

        // screenWidthDp/screenHeightDp need API 13; derive them from the pixel size before that
        float dipOffset = 160f / (float)dm.densityDpi;
        // Pixels times 160/dpi gives dp: at 320 dpi, 800 pixels wide is 800 * 0.5 = 400 dp.
        int total_width_nexus7_dp = sdk >= 13 ? config.screenWidthDp : (int)((float)dm.widthPixels * dipOffset);
        int total_height_nexus7_dp = sdk >= 13 ? config.screenHeightDp : (int) ((float)dm.heightPixels * dipOffset);
        String width_nexus7 = "w" + total_width_nexus7_dp + "dp";
        String height_nexus7 = "h" + total_height_nexus7_dp + "dp";

        // For example w400dp-h640dp-normal-xhdpi.
        String vclass_full_nexus7 = width_nexus7 + "-" + height_nexus7 + "-" + vclass_webstring + "-" + density_string;

        String device_id = Platform.getDeviceID();
        String url = String.format(Locale.US, "%s/api/3.0/application/%d/packlist.json", AutourActivityBase.getConfig().getServerAddress(), AutourActivityBase.getConfig().getApplicationId());
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("async", "1")
                .appendQueryParameter("device_name", device_id)
                .appendQueryParameter("device_type", Platform.isTabletDevice(Autour.getAndroidApplication()) ? "tablet" : "handset")
                .appendQueryParameter("screen", vclass_full_nexus7)
                .appendQueryParameter("device_os", "Android " + android.os.Build.VERSION.RELEASE)
                .appendQueryParameter("client_application_name", Platform.getApplicationName())
                .appendQueryParameter("client_application_version", Platform.getApplicationVersion())
                .appendQueryParameter("bundle_format", "snapshotv3");

        for (Map.Entry<String, String> param : LoaderMediator.get().loaderExtraPacklistRequestParameters().entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }

        url = builder.build().toString();

        TristanLogger.log(StringUtils.strf("DEVICE_ID: %s -- URL: %s", device_id, url));
        
        fetchURL(url);
    }

}
