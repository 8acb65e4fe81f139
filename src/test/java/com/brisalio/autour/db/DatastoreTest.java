/*
 * Checks the datastore's lookups, its stop search index and its start-up patches against one pack.
 * Before each test the store is started again, set to English and given a pack snapshot listing a
 * tour and two stops, which becomes the active snapshot. The models are then written through one
 * Datastore writer. Each test reads back through the static lookups, and the store is stopped
 * after it.
 */
package com.brisalio.autour.db;

import android.content.Context;

import com.brisalio.autour.TestAutourApplication;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.google.common.io.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's start (TestAutourApplication) has started the Datastore; Datastore.start is called
 * again here, as a second start of the app would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutourApplication.class)
public class DatastoreTest {
    /**
     * Id of the pack whose snapshot each test loads and queries.
     */
    private static final long PACK = 5;

    /**
     * Fails setup at once if the store rejects a model, instead of leaving a later lookup to fail
     * without a reason.
     */
    private static void put(Datastore store, String json) throws Exception {
        assertTrue(store.put_version(new JSONObject(json)));
    }

    @Before
    public void storePackAndModels() throws Exception {
        Datastore.start();
        Datastore.set_language("en");
        assertTrue(Datastore.load_snapshot_entries(PACK, BinarySnapshotV3Test.snapshot(1001, 2001, 2002)));
        // Makes this pack's snapshot the one the static lookups below answer from.
        Datastore.set_active_snapshot(Datastore.get_snapshot(PACK));
        Datastore store = new Datastore();
        put(store, "{id:1001, version_id:1, type:'tour', name:'t', tags:'', stops:[2001, 2002], i18n:{en:{title:'Tour'}}}");
        // Stop 2001 carries text in its title, in a section title with markup and in an image
        // title, which the search test queries.
        put(store, "{id:2001, version_id:1, type:'stop', name:'s1', tags:'', code:'1', keywords:'pottery',"
            + " i18n:{en:{title:'Roman Café', sections:[{type:1, title:'<b>Amphora</b> jars', images:[{title:'Lamp'}]}]}}}");
        put(store, "{id:2002, version_id:1, type:'stop', name:'s2', tags:'', code:'2', i18n:{en:{title:'Bronze age'}}}");
        // Stop 2003 gets a model but no entry in the snapshot loaded above.
        put(store, "{id:2003, version_id:1, type:'stop', name:'s3', tags:'', code:'3', i18n:{en:{title:'Unlisted'}}}");
        put(store, "{id:3001, version_id:1, type:'file', name:'a.b.png', tags:'', content_language:''}");
        // Ends the writer's batch of puts; the tests read models only after this.
        store.finish();
    }

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void modelsOfTheActivePackAreFoundByIdCodeAndTour() {
        assertEquals(4, Datastore.get_active_snapshot().item_count);
        assertEquals("Roman Café", Datastore.getStopById(2001).byLanguage().title);
        // The code "002" finds the stop stored with code '2'.
        assertEquals(2002, Datastore.lookupStopByCode("002").uid);
        assertEquals(1001, Datastore.tourFromStopId(2002).uid);
        assertEquals("a.b.png", Datastore.get_file(3001).name);
        // Stored, but not listed in the pack's snapshot.
        assertNull(Datastore.getStopById(2003));
        assertNull(Datastore.lookupStopByCode("3"));
        // After the put above, stop 2001's snapshot entry reports itself cached.
        assertTrue(Datastore.get_snapshot_item(PACK, 2001).cached);
    }

    @Test
    public void searchIndexAnswersKeywordsAndPrefixesFromItsCacheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gets the stop index that lazyTextQuery searches.
        FullTextSearch fts = SearchDb.ensureStopFts0(context);
        // "Cafe" matches the title "Roman Café", so accents do not block a match.
        assertEquals(Collections.singletonList(2001L), Datastore.lazyTextQuery("Cafe", fts));
        // Both words are prefixes: "amph" of Amphora inside the section title's bold tags, and
        // "lamp" of the image title; both hit the same stop.
        assertEquals(Collections.singletonList(2001L), Datastore.lazyTextQuery("amph lamp", fts));
        assertEquals(Collections.singletonList(2002L), Datastore.lazyTextQuery("bronze", fts));
        // The words must all hit one stop: "roman" finds 2001 and "bronze" finds 2002, so no stop
        // has both.
        assertEquals(Collections.emptyList(), Datastore.lazyTextQuery("roman bronze", fts));

        // The index is kept for the pack and language: a stop added since is not in it.
        assertTrue(Datastore.load_snapshot_entries(PACK, BinarySnapshotV3Test.snapshot(2004)));
        Datastore store = new Datastore();
        put(store, "{id:2004, version_id:1, type:'stop', name:'s4', tags:'', code:'4', i18n:{en:{title:'Bronze zebra'}}}");
        store.finish();
        fts = SearchDb.ensureStopFts0(context);
        // The new stop's title also holds "Bronze", yet only 2002 comes back.
        assertEquals(Collections.singletonList(2002L), Datastore.lazyTextQuery("bronze", fts));
    }

    @Test
    public void patchesRunOnceAcrossStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The patch moves a file from this older path to the path the model now gives.
        File old_file = Platform.getFile("files/3001_1.b.png");
        File new_file = Platform.getFile(Datastore.get_file(3001).get_path());
        // Stopped so that the next start, with the patch record wiped, runs the patches again.
        Datastore.stop();
        // As on the first start with this patch in PATCHES.
        Preferences.wipe(DatastorePatch.Prefs.class, context, null);
        // A one-byte file gives the patch something to move.
        Files.write(new byte[]{1}, old_file);
        Datastore.start();
        assertTrue(new_file.exists());
        assertFalse(old_file.exists());

        // A file put back at the old path stays there across a restart, because the patch is
        // recorded as done.
        Files.write(new byte[]{1}, old_file);
        Datastore.stop();
        Datastore.start();
        assertTrue(old_file.exists());
    }
}
