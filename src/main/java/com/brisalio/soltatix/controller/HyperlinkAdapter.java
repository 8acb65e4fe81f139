package com.brisalio.soltatix.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.RichTextUtil;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.util.TristanLogger;

import java.util.List;

/**
 * Opens the links tapped in stop text: x-autour-&lt;site&gt;:// links open their stop, web links
 * open in the in-app browser, and other links (mail, phone) go to the app that handles them. Web
 * and outside links open only when there is no active device or its links are enabled.
 */
public class HyperlinkAdapter implements RichTextUtil.HyperlinkClickListener {

    /**
     * Used to start the stop screen, the browser or the outside app.
     */
    private final Context context;

    public HyperlinkAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onHyperlinkClicked(String url) {
        String scheme = Uri.parse(url).getScheme();
        // A link without a scheme names nothing that can be opened.
        if (scheme == null) {
            return;
        }

        // Stop links skip the device's link setting below, unlike web and outside links.
        if (scheme.startsWith("x-autour-")) {
            List<Stop> stops = AutourApp.getStopsForUri(url);
            // With several matches (parallel numbering) the first stop is opened.
            if (!stops.isEmpty()) {
                Stop stop = stops.get(0);
                Tour tour = TourData.tourByStop(stop);
                // A stop without a known tour opens with a null tour uid.
                HomeActivity.goToStop(context, stop.uid, tour == null ? null : tour.uid);
            }
            return;
        }

        Device currentDevice = Datastore.get_active_device();
        // With no active device, links are allowed.
        if (currentDevice != null && !currentDevice.enabled_links()) {
            return;
        }

        // Any scheme starting with "http", https included, goes to the in-app browser.
        if (scheme.startsWith("http")) {
            AutourApp.launchUri(context, url);
        } else {
            try {
                // startActivity throws when no app handles the intent; that case is caught below.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ex) {
                // No app on the device handles the link.
                TristanLogger.error(ex);
            }
        }
    }
}
