/*
 * Formats string resources with sample arguments and compares each result with the English text,
 * so a resource whose placeholders no longer fit its arguments fails here.
 */
package com.brisalio.soltatix;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.brisalio.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPatternsTest {

    /** Each pattern string takes the arguments its callers format it with, of the same types. */
    @Test
    public void patternsTakeTheirCallersArguments() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("3 of 10", StringUtils.strf(c.getString(R.string.LABEL_X_OF_Y), 3, 10));
        assertEquals("Section 2 of 5", StringUtils.strf(c.getString(R.string.LABEL_SECTION_X_OF_Y), 2, 5));
        // The Object casts pass the numbers with the static types their callers use.
        assertEquals("1 of 4", StringUtils.strf(c.getString(R.string.LABEL_QUIZ_X_OF_Y), (Object) 1, (Object) 4));
        assertEquals("Unlock all 7 tours", String.format(c.getString(R.string.LABEL_UNLOCK_ALL_TOURS), 7));
        // Likewise, the CharSequence cast matches how the caller passes the size.
        assertEquals("Download 6MB now?", StringUtils.strf(c.getString(R.string.DOWNLOAD_CONFIRM), (CharSequence) "6MB"));
        assertEquals("No connection. Connect to the internet to download 6MB.",
                String.format(Locale.US, c.getString(R.string.DOWNLOAD_FAILED_NO_CONNECTION_MESSAGE), "6MB"));
        assertEquals("Not enough disk space. The download needs 1.5 MB.",
                String.format(Locale.US, c.getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE), 1.5, "MB"));
        assertEquals("Not enough disk space. The update needs 1.5 MB.",
                String.format(Locale.US, c.getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL), 1.5, "MB"));
    }
}
