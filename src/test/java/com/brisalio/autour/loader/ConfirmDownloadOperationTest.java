/*
 * Runs a download confirmation on its own thread and answers the dialog it shows. The operation
 * holds its thread until the user responds. The test idles the main looper until the bottom sheet
 * exists and reads its message. It then taps the positive button and checks that the delegate got
 * a yes and the thread ended.
 */
package com.brisalio.autour.loader;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.brisalio.autour.R;
import com.brisalio.autour.S;
import com.brisalio.autour.TestAutourApplication;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.network.DownloadSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutourApplication.class)
public class ConfirmDownloadOperationTest {

    @Test
    public void theLoaderWaitsForTheAnswerGivenInTheDialog() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Accepts each snapshot item, and is passed as both filters.
        DownloadSet.IDownloadPred all = new DownloadSet.IDownloadPred() {
            @Override
            public boolean shouldDownload(SnapshotItem item) {
                return true;
            }
        };
        ConfirmDownloadOperation confirm = new ConfirmDownloadOperation(DownloadSet.fromSnapshot(null, all, all), new Pack(), true);
        // Slot 0 records that the delegate was called, slot 1 the answer; arrays let the anonymous
        // class write them.
        final boolean[] answer = new boolean[2];
        confirm.setDelegate(new UIConfirmOperation.Delegate() {
            @Override
            public void responded(boolean ok) {
                answer[0] = true;
                answer[1] = ok;
            }
        });
        // Runs off the test thread because the operation blocks until answered, while this thread
        // must keep idling the main looper.
        Thread loader = new Thread(confirm);
        loader.start();

        View sheet = null;
        // Polls for at most 500 rounds of 10 ms, about five seconds, since the dialog is posted
        // asynchronously.
        for (int i = 0; i < 500 && sheet == null; i++) {
            Thread.sleep(10);
            // Robolectric runs main-looper tasks only when the test idles it, so the posted dialog
            // appears only through this call.
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
            sheet = fragment == null ? null : fragment.getView();
        }
        assertNotNull(sheet);
        String message = ((TextView) sheet.findViewById(R.id.bottom_sheet_dialog_message)).getText().toString();
        assertTrue(message, message.startsWith(S.DOWNLOAD_IS_NEEDED()));
        // The loader is still blocked, and no answer has reached the delegate yet.
        assertTrue(loader.isAlive());
        assertFalse(answer[0]);

        sheet.findViewById(R.id.bottom_sheet_dialog_button_positive).performClick();
        // Gives the loader up to five seconds to return after the click.
        loader.join(5000);
        assertFalse(loader.isAlive());
        assertTrue(answer[0] && answer[1]);
    }
}
