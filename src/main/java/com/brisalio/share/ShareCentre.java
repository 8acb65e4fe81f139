/*
 * Writes a post into an intent's extras as it reads for one provider, and reads it back as a Post
 * whose getters ignore the provider name they are given. Providers are made by a static factory
 * shared by every caller; setProviderFactory swaps it, and only later createProviderFromName calls
 * see the new factory.
 */
package com.brisalio.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a post and the name of its provider to the share screen through an intent's extras, and
 * makes the providers through the app's factory.
 */
public class ShareCentre {

    /**
     * Each key is used both to put and to get its extra, so a changed key must stay the same on
     * both sides.
     */
    private static final String EXTRA_PROVIDER = "com.brisalio.share.PROVIDER";
    private static final String EXTRA_TITLE = "com.brisalio.share.TITLE";
    private static final String EXTRA_TEXT = "com.brisalio.share.TEXT";
    private static final String EXTRA_LINK = "com.brisalio.share.LINK";
    private static final String EXTRA_IMAGE = "com.brisalio.share.IMAGE";
    private static final String EXTRA_IMAGE_ALLOWED = "com.brisalio.share.IMAGE_ALLOWED";

    /**
     * Shared by every caller until replaced; the default gives the system share sheet for any
     * name.
     */
    private static ProviderFactory providerFactory = new ProviderFactory();

    public static void setProviderFactory(ProviderFactory factory) {
        providerFactory = factory;
    }

    public static IShareProvider createProviderFromName(Activity contextActivity, String providerName) {
        return providerFactory.createProviderFromName(contextActivity, providerName);
    }

    /**
     * Stores the post as it reads for the given provider.
     */
    public static void putIntentExtrasForPost(Intent intent, String providerName, IShareProvider.Post post) {
        intent.putExtra(EXTRA_PROVIDER, providerName);
        intent.putExtra(EXTRA_TITLE, post.getPostTitle(providerName));
        intent.putExtra(EXTRA_TEXT, post.getPostText(providerName));
        // The link and image are stored as Parcelable Uris and read back with getParcelableExtra;
        // a null Uri comes back as null.
        intent.putExtra(EXTRA_LINK, post.getPostLink(providerName));
        intent.putExtra(EXTRA_IMAGE, post.getPostImage(providerName));
        intent.putExtra(EXTRA_IMAGE_ALLOWED, post.isPostImageAllowed(providerName));
    }

    public static String getProviderNameFromIntent(Intent intent) {
        return intent.getStringExtra(EXTRA_PROVIDER);
    }

    /**
     * The post stored by {@link #putIntentExtrasForPost}; it reads the same for every provider
     * name, as it was stored for one.
     */
    public static IShareProvider.Post getPostFromIntent(Intent intent) {
        // An intent without these extras gives null for the title, text, link and image.
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final String text = intent.getStringExtra(EXTRA_TEXT);
        final Uri link = intent.getParcelableExtra(EXTRA_LINK);
        final Uri image = intent.getParcelableExtra(EXTRA_IMAGE);
        // A missing flag reads as false, so such an intent never offers its image.
        final boolean imageAllowed = intent.getBooleanExtra(EXTRA_IMAGE_ALLOWED, false);
        // The values are read once, here, and every getter returns the same value whatever
        // provider it is asked for.
        return new IShareProvider.Post() {
            @Override
            public String getPostTitle(String provider) {
                return title;
            }

            @Override
            public Uri getPostLink(String provider) {
                return link;
            }

            @Override
            public boolean isPostImageAllowed(String provider) {
                return imageAllowed;
            }

            @Override
            public Uri getPostImage(String provider) {
                return image;
            }

            @Override
            public String getPostText(String provider) {
                return text;
            }
        };
    }
}
