package com.brisalio.share;

import android.net.Uri;

/**
 * A service to share with. It hands out the operations that log in and post.
 */
public interface IShareProvider {

    /**
     * What is shared. Each value is asked for by provider name, so a post can read differently on
     * each service.
     */
    interface Post {
        String getPostTitle(String provider);
        Uri getPostLink(String provider);
        boolean isPostImageAllowed(String provider);
        Uri getPostImage(String provider);
        String getPostText(String provider);
    }

    void logout();

    IShareOperation operationLogin();

    /**
     * Posts at once, without an editor.
     */
    IShareOperation operationPost(String extraText, String linkText, Uri link, Uri media);

    /**
     * Posts after the user has edited the post in the provider's own editor.
     */
    IShareOperation operationPostWithEditor(String extraText, String linkText, Uri link, Uri media);

    /**
     * Called with false, it tells whether the provider posts without an editor; the share screen
     * calls it that way to choose direct posting.
     */
    boolean isPostingSupported(boolean needsLogin);

    /**
     * The share screen passes true when it posts directly, false before opening the editor.
     */
    boolean isLoginRequired(boolean hasDirect);
}
