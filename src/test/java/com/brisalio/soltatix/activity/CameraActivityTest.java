package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brisalio.autour.TestAutourApplication;
import com.brisalio.autour.db.BinarySnapshotV3Test;
import com.brisalio.autour.db.Datastore;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.data.AMCameraConfig;
import com.brisalio.soltatix.data.AMScrapbook;
import com.google.common.io.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera started from a share button, on a device without a camera: the photo comes from the
 * library, gets the config's gold frame and goes into the scrapbook.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutourApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    @After
    public void forgetTheConfig() {
        AMCameraConfig.reset();
    }

    @Test
    public void aPickedPhotoIsFramedAndSavedIntoTheScrapbook() throws Exception {
        Datastore.set_language("en");
        assertTrue(Datastore.load_snapshot_entries(5, BinarySnapshotV3Test.snapshot(4001)));
        Datastore.set_active_snapshot(Datastore.get_snapshot(5));
        Datastore store = new Datastore();
        assertTrue(store.put_version(new JSONObject("{id:4001, version_id:1, type:'am_camera_config', name:'camera', tags:'',"
                + " filters:[{filter_id:'warm'}], frames:[{frame_id:'gold'}], stickers:[{sticker_id:'heart'}]}")));
        store.finish();
        File picked = File.createTempFile("picked", ".png");
        Bitmap grey = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Activity stop = Robolectric.buildActivity(Activity.class).setup().get();
        CameraActivity.start(stop, true);
        ShadowActivity.IntentForResult started = shadowOf(stop).getNextStartedActivityForResult();
        assertEquals(9, started.requestCode);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        CameraActivity camera = controller.get();

        View sheet = null;
        for (int i = 0; i < 500 && sheet == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v4.app.Fragment fragment = camera.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
            sheet = fragment == null ? null : fragment.getView();
        }
        assertNotNull(sheet);
        // No camera: the library is the one source listed.
        ListView sources = (ListView) ((ViewGroup) sheet.findViewById(com.brisalio.autour.R.id.bottom_sheet_dialog_content_view_container)).getChildAt(0);
        assertEquals(1, sources.getAdapter().getCount());
        sources.getAdapter().getView(0, null, sources).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent library = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, library.getAction());
        shadowOf(camera).receiveResult(library, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        camera.findViewById(R.id.camera_tab_frames).performClick();
        ViewGroup frames = (ViewGroup) camera.findViewById(R.id.camera_options);
        assertEquals(2, frames.getChildCount()); // none, gold
        frames.getChildAt(1).performClick();
        camera.onSave(null);

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File saved = new File(Uri.parse(shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.EXTRA_PHOTO_URI)).getPath());
        byte[] jpeg = Files.toByteArray(saved);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(photo.getWidth(), 2 * photo.getHeight());
        assertNear(0xD4AF37, photo.getPixel(2, 2));
        assertNear(Color.GRAY, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
        AMScrapbook.PhotoItem item = (AMScrapbook.PhotoItem) AMScrapbook.currentScrapbook().getGridItems().get(0);
        assertEquals(saved, item.getFile());
        controller.pause().stop().destroy();
    }

    /** Within what JPEG keeps of a colour. */
    private static void assertNear(int expected, int actual) {
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual), off < 30);
    }
}
