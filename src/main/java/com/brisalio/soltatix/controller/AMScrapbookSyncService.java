package com.brisalio.soltatix.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.HttpResponse;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Services;
import com.brisalio.util.Threading;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service for uploading queued scrapbooks and emails from the device to the
 * share server.
 */
public class AMScrapbookSyncService {
    /**
     * Lazily created singleton with no locking; the in-progress flags are set on the caller's
     * thread and cleared inside main-thread posts.
     */
    private static AMScrapbookSyncService instance;

    private boolean scrapbookSyncInProgress = false;
    private boolean emailSyncInProgress = false;

    public static AMScrapbookSyncService getInstance() {
        if (instance == null) {
            instance = new AMScrapbookSyncService();
        }
        return instance;
    }

    /**
     * Initializes the sync service and starts syncing the first queued scrapbook
     */
    public static void init(Context context) {
        AMScrapbookSyncService.getInstance().queueScrapbookSync(context);
    }

    /**
     * Removes a scrapbook from the sync queue and sets scrapbook syncing to be
     * false. Starts syncing the next available scrapbook.
     */
    public void removeScrapbookFromQueued(Context context, AMScrapbook scrapbook) {
        // Clearing the flag before re-queuing is required; queueScrapbookSync returns at once
        // while the flag is set.
        AMScrapbook.removeQueuedScrapbook(scrapbook);

        scrapbookSyncInProgress = false;
        queueScrapbookSync(context);
    }

    /**
     * Removes an email from the sync queue
     */
    public void removeEmailFromQueued(Context context, String email) {
        AMScrapbook.removeQueuedEmail(email);

        emailSyncInProgress = false;
        queueEmailSync(context);
    }

    /**
     * Get the first available email in queue and upload it
     */
    public void queueEmailSync(Context context) {
        // Only one email upload runs at a time. If an upload fails, the flag is cleared, so a
        // later call tries the email again.
        if (emailSyncInProgress) {
            return;
        }

        final Map<String, Object> firstQueuedEmail = AMScrapbook.getFirstQueuedEmail();
        if (firstQueuedEmail == null) {
            return;
        }

        // The flag is set before waiting for network, so repeated calls while offline do not queue
        // the same email twice.
        emailSyncInProgress = true;
        WebConnectionManager.onNetworkConnection(new Runnable() {
            @Override
            public void run() {
                Threading.submitFor(context, new Threading.Task<Context>() {
                    @Override
                    public void run(Context taskContext) {
                        Thread.currentThread().setName("Email Sync: " + firstQueuedEmail.get("public_id"));
                        if (performEmailSync(firstQueuedEmail)) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Removal is posted to the main looper so queue changes and
                                    // the flag reset happen on one thread.
                                    removeEmailFromQueued(context, firstQueuedEmail.get("email").toString());
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    emailSyncInProgress = false;
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Gets the first available scrapbook in the queue and uploads it.
     */
    public void queueScrapbookSync(Context context) {
        if (scrapbookSyncInProgress == true) {
            return;
        }

        final AMScrapbook scrapbook = AMScrapbook.getfirstQueuedScrapbook();
        if (scrapbook == null) {
            return;
        }

        // Like the email queue, a failed sync clears this flag so a later call tries the
        // scrapbook again.
        scrapbookSyncInProgress = true;
        WebConnectionManager.onNetworkConnection(new Runnable() {
            @Override
            public void run() {
                Threading.submitFor(context, new Threading.Task<Context>() {
                    @Override
                    public void run(Context taskContext) {
                        Thread.currentThread().setName("Scrapbook Sync: " + scrapbook.getInternalId());
                        if (performScrapbookSync(scrapbook)) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    removeScrapbookFromQueued(context, scrapbook);
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    scrapbookSyncInProgress = false;
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Receive a map and generate a String of URL-encoded key=value pairings
     * @param params    A Map<String, Object> to convert into key=value pairings.
     * Values are converted with toString() before encoding.
     * @return  A String with URL-encoded key=value pairings
     */
    public String generateFormParams(Map<String, Object> params) {
        // Entry order follows the map's iteration order; a null value throws on toString().
        StringBuilder formBodyBuilder = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (formBodyBuilder.length() > 0) {
                formBodyBuilder.append("&");
            }
            // utf-8 encoding
            formBodyBuilder.append(Uri.encode(param.getKey()));
            formBodyBuilder.append('=');
            formBodyBuilder.append(Uri.encode(param.getValue().toString()));
        }
        return formBodyBuilder.toString();
    }

    /**
     * Upload a single photo of a scrapbook and return the photo id from the server
     * @param scrapbook     The AMScrapbook the photo belongs to
     * @param photoFile     The file for an AMScrapbook.PhotoItem
     * @return The photo id returned by the server
     */
    public String performPhotoSync(final AMScrapbook scrapbook, final File photoFile) {
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Stays empty on a missing response or a parse or IO failure, so callers see ""
                // rather than an exception.
                StringBuilder resultReference = new StringBuilder("");
                Map<String, Object> params = Maps.newHashMap();
                params.put("public_id", scrapbook.getPublicId());
                params.put("private_id", scrapbook.getPrivateId());
                params.put("photo", photoFile);

                try {
                    HttpResponse response = MultipartServices.post(params,
                            "%s%s",
                            AutourActivityBase.getConfig().getShareURLBase(),
                            "/api/photo");
                    if (response != null) {
                        JSONObject responseJson = new JSONObject(response.parseAsString());
                        resultReference.append(responseJson.getString("photo_id"));
                    }
                } catch (JSONException | IOException e) {
                    Log.v("AMTest", e.getLocalizedMessage());
                }

                return resultReference.toString();
            }
        };

        // A single-thread executor is created per photo and the caller blocks on get(), so uploads
        // run one after another on the sync thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<String> submit = executor.submit(callable);
        String result = null;
        try {
            result = submit.get();
        } catch (InterruptedException | ExecutionException e) {
        }
        executor.shutdownNow();

        // An empty or failed result leaves the photo unmarked, so it is retried on the next sync.
        if (result == null || TextUtils.isEmpty(result)) {
            return result;
        }
        AMScrapbook.setScrapbookPhotoUploaded(result, photoFile.getAbsolutePath());

        return result;
    }

    /**
     * Sync a single email to the server
     * @param params The email fields to send
     * @return  Returns true if it was synced; false if not.
     */
    public boolean performEmailSync(Map<String, Object> params) {
        // Send the current language along
        params.put("language", Datastore.get_language());

        Services.Response response = null;
        response = Services.post(
                "application/x-www-form-urlencoded",
                generateFormParams(params),
                String.format("%s%s", AutourActivityBase.getConfig().getShareURLBase(), "/api/email"));

        if (!response.isSuccess()) {
            return false;
        }

        // Success needs both a success status and a non-empty body.
        if (Strings.isNullOrEmpty(response.getBody())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sync a single scrapbook to the server
     * @param scrapbook The scrapbook to sync
     * @return  Returns true if it was synced; false if not.
     */
    public boolean performScrapbookSync(AMScrapbook scrapbook) {
        // Photos are uploaded only once the scrapbook already has both server ids; on the first
        // sync only the profile image and content are sent.
        if (!TextUtils.isEmpty(scrapbook.getPublicId()) && !TextUtils.isEmpty(scrapbook.getPrivateId())) {
            for (AMScrapbook.Item item : scrapbook.getGridItems()) {
                if (item instanceof AMScrapbook.PhotoItem) {
                    final AMScrapbook.PhotoItem photoItem = (AMScrapbook.PhotoItem) item;
                    if (!AMScrapbook.isScrapbookPhotoUploaded(photoItem.getFilePath())) {
                        performPhotoSync(scrapbook, photoItem.getFile());
                    }
                }
            }
            for (AMScrapbook.Item item : scrapbook.getListItems()) {
                if (item instanceof AMScrapbook.PhotoItem) {
                    final AMScrapbook.PhotoItem photoItem = (AMScrapbook.PhotoItem) item;
                    if (!AMScrapbook.isScrapbookPhotoUploaded(photoItem.getFilePath())) {
                        performPhotoSync(scrapbook, photoItem.getFile());
                    }
                }
            }
        }

        // upload the profile picture if it has no id yet
        if (TextUtils.isEmpty(scrapbook.getProfileImageId())) {
            // Runs even when the scrapbook has no ids yet; a failed upload returns "" and is tried
            // again on the next sync.
            performPhotoSync(scrapbook, scrapbook.getProfileImageFile());
        }

        String content = scrapbook.serialize();
        if (content == null) {
            return false;
        }

        try {
            ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();

            // Missing ids are sent as empty strings.
            builder.put("public_id", TextUtils.isEmpty(scrapbook.getPublicId()) ? "" : scrapbook.getPublicId());
            builder.put("private_id", TextUtils.isEmpty(scrapbook.getPrivateId()) ? "" : scrapbook.getPrivateId());
            builder.put("content", content);

            String url = String.format(
                    "%s%s",
                    AutourActivityBase.getConfig().getShareURLBase(),
                    "/api/scrapbook");

            Services.Response response = Services.post(
                    "application/x-www-form-urlencoded",
                    generateFormParams(builder.build()),
                    url);

            if (!response.isSuccess()) {
                return false;
            }

            // the response holds the public id, private id and share url
            String responseText = response.getBody();
            if (Strings.isNullOrEmpty(responseText)) {
                return false;
            }

            JSONObject payload = new JSONObject(responseText);
            String publicId = payload.getString("public_id");
            String privateId = payload.getString("private_id");
            String shareUrl = payload.getString("url");

            // store the ids and share url on the current scrapbook if it is the synced one
            AMScrapbook currentScrapbook = AMScrapbook.currentScrapbook();
            // Only the live current scrapbook gets the server ids and share URL; a queued copy
            // that is not current gets nothing from the reply.
            if (currentScrapbook.getInternalId().equals(scrapbook.getInternalId())) {
                currentScrapbook.setPublicId(publicId);
                currentScrapbook.setPrivateId(privateId);
                currentScrapbook.setShareUrl(shareUrl);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
