package com.brisalio.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sharing through the system's share sheet.
 */
public class ShareUtil {

    /**
     * A chooser for the apps that take a text, or a text with an image.
     *
     * @param image the image to share, or null for text only
     */
    public static Intent intentSend(String text, Uri image) {
        // The text goes as EXTRA_TEXT with or without an image.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, image);
            // Lets the chosen app read a content Uri it has no permission for.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        // A null title leaves the chooser's default.
        return Intent.createChooser(send, null);
    }

    /**
     * Starts an intent, such as the share sheet, and reports success once it is started; what
     * the user does in the other app is not known.
     */
    public static class IntentLaunchOperation implements IShareOperation {

        private final Context context;
        private final Intent intent;
        private String resultDescription;

        /**
         * From a context that is not an Activity the start throws without FLAG_ACTIVITY_NEW_TASK,
         * and the operation ends as FAILURE.
         */
        public IntentLaunchOperation(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void startWithDelegate(Delegate delegate) {
            // SUCCESS means only that the other activity started.
            Status status = Status.SUCCESS;
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                // No app takes the intent.
                resultDescription = ex.getMessage();
                status = Status.FAILURE;
            }
            delegate.onShareOperationComplete(this, status);
        }

        @Override
        public Type getType() {
            return Type.POST;
        }

        @Override
        public String getResultDescription() {
            return resultDescription;
        }

        @Override
        public void requestCancel() {
            // the intent is started at once
        }
    }
}
