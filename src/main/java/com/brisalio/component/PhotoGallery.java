package com.brisalio.component;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Save (and optionally share) images to the device's gallery.
 * <p/>
 * Usage is to call {@link #addImage(Application, Bitmap, String)} and {@link #shareImage(Context, Uri, String, String)}.
 */
public abstract class PhotoGallery {

    /**
     * Sends the passed bitmap as an image to the photo gallery.
     *
     * @param app        The application that exists through a device configuration change.
     * @param image      The image to save to the device.
     * @param filePrefix The prefix for filenames of this type.
     * @return A URI that points to the image that was added to the system.
     */
    public static Uri addImage(Application app, Bitmap image, String filePrefix) {
        // A null prefix falls back to a fixed default, so filenames never start with "null".
        if (filePrefix == null)
            filePrefix = "tristan";

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Returns null if the public Pictures folder cannot be created.
        if (!path.exists()) {
            if (!path.mkdirs())
                return null;
        }

        // The millisecond timestamp keeps names unique, except for two saves with the same prefix
        // in the same millisecond, which would overwrite each other.
        File out = new File(path, filePrefix + "_" + System.currentTimeMillis() + ".jpg");
        Uri fileUri = Uri.fromFile(out);
        try {
            FileOutputStream fop = new FileOutputStream(out);
            // JPEG at quality 90, matching the image/jpeg type used for scanning and sharing.
            image.compress(Bitmap.CompressFormat.JPEG, 90, fop);
            fop.close();
        } catch (Exception e) {
            // On a write failure, null is returned and the file may be left partly written.
            return null;
        }

        // Scanning runs asynchronously, so the returned URI can come back before the gallery lists
        // the image.
        UrlMediaScanner.scan(app, fileUri);

        return fileUri;
    }

    /**
     * Shares the image at the passed URI.
     *
     * @param context            Uses the given current context to open up a sharing activity.
     * @param fileUri            The URI of the image to share (e.g., from {@link #addImage(Application, Bitmap, String)}).
     * @param subj               An optional subject for the sharing chooser.
     * @param extraTextToInclude Text to include with this explicit share chooser.
     */
    public static void shareImage(Context context, Uri fileUri, String extraTextToInclude, String subj) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        if (extraTextToInclude != null)
            share.putExtra(Intent.EXTRA_TEXT, extraTextToInclude);
        if (subj != null)
            share.putExtra(Intent.EXTRA_SUBJECT, subj);

        // The chooser gets an empty title; any subject goes only into the share intent's extras.
        context.startActivity(Intent.createChooser(share, ""));
    }

    /**
     * Each scan creates its own connection object, which disconnects itself once the single file
     * is scanned.
     */
    private static class UrlMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection ms;
        private Uri uri;

        private UrlMediaScanner(Uri u) {
            uri = u;
        }

        public static void scan(Context c, Uri u) {
            UrlMediaScanner me = new UrlMediaScanner(u);
            me.ms = new MediaScannerConnection(c, me);
            me.ms.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            ms.scanFile(uri.getPath(), "image/jpeg");
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            ms.disconnect();
            ms = null;
        }
    }
}
