package com.brisalio.share;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareCentreTest {

    @Test
    public void postExtrasReadBackIntoThePostAsItReadsForItsProvider() {
        IShareProvider.Post post = new IShareProvider.Post() {
            @Override public String getPostTitle(String provider) { return "Title for " + provider; }
            @Override public Uri getPostLink(String provider) { return Uri.parse("https://example.org/" + provider); }
            @Override public boolean isPostImageAllowed(String provider) { return "Twitter".equals(provider); }
            @Override public Uri getPostImage(String provider) { return null; }
            @Override public String getPostText(String provider) { return "Text for " + provider; }
        };
        Intent intent = new Intent();
        ShareCentre.putIntentExtrasForPost(intent, "Twitter", post);

        IShareProvider.Post read = ShareCentre.getPostFromIntent(intent);
        assertEquals("Twitter", ShareCentre.getProviderNameFromIntent(intent));
        assertEquals("Title for Twitter", read.getPostTitle("Twitter"));
        assertEquals("Text for Twitter", read.getPostText("Twitter"));
        assertEquals(Uri.parse("https://example.org/Twitter"), read.getPostLink("Twitter"));
        assertTrue(read.isPostImageAllowed("Twitter"));
        assertNull(read.getPostImage("Twitter"));
    }
}
