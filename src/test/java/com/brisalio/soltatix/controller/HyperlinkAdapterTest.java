/*
 * Checks how HyperlinkAdapter routes three kinds of link from a plain activity. A Datastore
 * holding one tour with one stop is loaded before the test and stopped after it. A site stop link
 * must start StopActivity with the stop's id and the tour's id. A web link must start the in-app
 * browser with the url, and a mailto link must give a view intent carrying that uri.
 */
package com.brisalio.soltatix.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.AutourConfig;
import com.brisalio.autour.db.BinarySnapshotV3Test;
import com.brisalio.autour.db.Datastore;
import com.brisalio.soltatix.activity.InAppBrowser;
import com.brisalio.soltatix.activity.StopActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Datastore is set up as in DatastoreTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AutourApplication.class)
public class HyperlinkAdapterTest {

    /**
     * Starts the store, sets its language, loads snapshot 5 built for ids 1001 and 2001, and makes
     * it active. Only then does it put a version for each. The tour's stops list naming 2001 is
     * the only tie in the data between the stop and tour 1001, whose id the stop intent must
     * carry.
     */
    @Before
    public void storeTourWithStop() throws Exception {
        Datastore.start();
        Datastore.set_language("en");
        assertTrue(Datastore.load_snapshot_entries(5, BinarySnapshotV3Test.snapshot(1001, 2001)));
        Datastore.set_active_snapshot(Datastore.get_snapshot(5));
        Datastore store = new Datastore();
        assertTrue(store.put_version(new JSONObject("{id:1001, version_id:1, type:'tour', name:'t', tags:'', stops:[2001], i18n:{en:{title:'Tour'}}}")));
        assertTrue(store.put_version(new JSONObject("{id:2001, version_id:1, type:'stop', name:'s1', tags:'', code:'1', i18n:{en:{title:'Amphora'}}}")));
        store.finish();
    }

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void stopWebAndMailLinksOpenTheirScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HyperlinkAdapter adapter = new HyperlinkAdapter(activity);

        // The scheme is built from a new AutourConfig's site identifier, so the link carries
        // whatever identifier the app's own configuration reports.
        adapter.onHyperlinkClicked("x-autour-" + new AutourConfig().getSiteIdentifier() + "://stop/2001");
        Intent stop = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(2001L, stop.getLongExtra("StopId", 0));
        assertEquals(1001L, stop.getLongExtra("TourId", 0));

        adapter.onHyperlinkClicked("https://example.org/visit");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/visit", web.getStringExtra("url"));

        adapter.onHyperlinkClicked("mailto:info@example.org");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@example.org"), mail.getData());
    }
}
