/*
 * Resolves a file version to a local file, fetching it over the network first when the local copy
 * is missing. setupEvent builds a mailbox and sends a download request only when the resolved file
 * does not exist; otherwise it returns null and MailboxTask delivers a null message at once.
 * onMailReceived re-resolves the file after a successful response, hands it to onFileDownloaded
 * and completes the future with it, which may be null.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Platform;

import java.io.File;

import javax.annotation.Nullable;

public abstract class FileDownloadTask extends MailboxTask<WebConnection.Response,File> {
    @Nullable
    private FileVersion fileVersion;
    @Nullable
    private File file;

    public FileDownloadTask(Handler handler, long fileVersionId) {
        this(handler, Datastore.get_file(fileVersionId));
    }

    public FileDownloadTask(Handler handler, String filePath) {
        this(handler, Datastore.get_file(filePath));
    }

    public FileDownloadTask(Handler handler, @Nullable FileVersion fileVersion) {
        super(handler);
        this.fileVersion = fileVersion;
    }

    @Override
    @Nullable
    protected Mailbox<WebConnection.Response> setupEvent(Notifier notifier) {
        if (fileVersion != null) {
            file = Platform.getFile(fileVersion.get_path());
        }
        // An existing file is kept in the field, so the null-mailbox path later reports it
        // unchanged; a missing file is cleared, so a failed download reports null.
        if (file != null && !file.exists()) {
            file = null;

            // file doesn't exist yet - try to download it first
            Mailbox<WebConnection.Response> webMail = new Mailbox<WebConnection.Response>(notifier);
            String url = Hosts.address_for_blob(fileVersion.uid, fileVersion.version_id);
            WebConnection.Request request = new WebConnection.Request(webMail, url);
            request.setFilename(fileVersion.get_path());
            Log.i("download", "fetching " + fileVersion.name + " -> " + fileVersion.get_path());
            // If the request cannot be sent, null is returned and the task finishes immediately
            // with a null file.
            if (WebConnectionManager.sendRequest(request)) {
                return webMail;
            }
        }
        return null;
    }

    @Override
    protected boolean onMailReceived(@Nullable WebConnection.Response response) {
        if (response != null && response.getResult() == WebConnection.ConnectionStatus.SUCCESS) {
            Log.i("download", "fetched successfully!");
            if (fileVersion != null) {
                file = Platform.getFile(fileVersion.get_path());
            }
        }

        onFileDownloaded(file);

        future.set(file);

        // Returning true marks the task finished after its first message, which removes it from
        // the mailbox thread.
        return true;
    }

    protected abstract void onFileDownloaded(@Nullable File file);
}
