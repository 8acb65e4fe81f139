package com.brisalio.widget;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A file image view shows the file last set on it, and lets list containers recycle it once the file is read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileImageViewTest {
    private Activity activity;
    private FileImageView view;

    @Before
    public void show() {
        activity = Robolectric.setupActivity(Activity.class);
        view = new FileImageView(activity);
        view.setLoadWhenVisible(false);
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
    }

    private File image(String name, int size) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Measures and lays the view out, as a layout pass does. */
    private void layOut() {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
    }

    private void idleFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aFileThatNeverComesOrIsReplacedLeavesNoTransientState() throws Exception {
        view.setFileFuture(SettableFuture.<File>create());
        view.setFile(image("second.png", 20));
        layOut();
        assertFalse(view.hasTransientState());

        SettableFuture<File> never = SettableFuture.create();
        view.setFileFuture(never);
        never.cancel(true);
        idleFor(500);
        assertFalse(view.hasTransientState());
    }

    @Test
    public void whatComesForAnEarlierFileIsNotShownForTheNextOne() throws Exception {
        // a download still running when a file on disk is set
        view.setFileFuture(SettableFuture.<File>create());
        ListenableFuture<Bitmap> shown = view.setFile(image("on-disk.png", 20));
        layOut();
        idleFor(1000);
        assertEquals(20, shown.get().getWidth());

        // the earlier file's bitmap loads in the background while the main thread waits
        view.setFile(image("earlier.png", 10));
        layOut();
        Thread.sleep(500);
        shown = view.setFile(image("next.png", 20));
        layOut();
        idleFor(1000);
        assertEquals(20, shown.get().getWidth());
    }

    @Test
    public void theSameFileSetAgainAfterItsLoadWasCancelledLoadsAgain() throws Exception {
        File file = image("again.png", 10);
        view.setFile(file);
        layOut();
        Thread.sleep(500);
        // cleared while its bitmap loads, as a row's downloader does before it sets the file
        view.setImageDrawable(null);
        ListenableFuture<Bitmap> shown = view.setFile(file);
        layOut();
        idleFor(1000);
        assertEquals(10, shown.get().getWidth());
    }
}
