/*
 * Base for loader operations that download one URL and hand a 200 reply to a subclass's
 * handleResponse, which returns a FailureCode. fetchURL posts a request carrying a mailbox tied to
 * the operation's notifier, waits, then reads the reply. Any result other than OK goes to the
 * optional Delegate through failed() and makes fetchURL return false. A non-200 reply with a
 * retry-after header causes a sleep and a recursive retry of the same URL.
 */
package com.brisalio.autour.loader;

import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.threading.Mailbox;
import com.brisalio.util.TristanLogger;

import java.util.Locale;

public abstract class NetworkOperation extends Operation {
    protected Delegate delegate;

    public NetworkOperation() {}

    public NetworkOperation(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns true only when handleResponse reports OK for a 200 reply.
     */
    protected boolean fetchURL(final String url) {
        Mailbox<WebConnection.Response> responseMailbox = new Mailbox<>(-1, getNotifier());
        WebConnectionManager.sendRequest(new WebConnection.Request(responseMailbox, url));

        // Starts at CommunicationError, so every path that never reaches handleResponse ends as a
        // communication failure: wait ended as complete, null reply, or non-200 without
        // retry-after.
        FailureCode failureCode = FailureCode.CommunicationError;

        // Wait for the network thread to respond
        if (!waitAndCheckComplete()) {

            WebConnection.Response response = responseMailbox.pop();
            if (response != null)
                if ((response.code == 200))
                    failureCode = handleResponse(response);
                else {
                    if (response.headers.containsKey("retry-after")) {
                        // Pause for the specified amount of time and try again.
                        int retrySeconds = 30; // A reasonable default
                        try {
                            // A value that is not an integer, such as an HTTP date, fails to parse
                            // and the 30 second default stays; "5" gives a 5000 ms sleep.
                            retrySeconds = Integer.parseInt(response.headers.get("retry-after"));
                        } catch (Exception e) { /* ignore */ }
                        TristanLogger.log(String.format(Locale.getDefault(), "NetworkOperation. Response with a retry-after header. Waiting for %d seconds before retrying", retrySeconds));
                        try {
                            Thread.sleep(retrySeconds * 1000);
                            // The nested call reports its own failure, so this frame returns its
                            // result directly and skips the notifyFailure below.
                            return fetchURL(url); // Recursively re-fetch the URL until it completes or something else goes wrong.
                        } catch (InterruptedException ignore) {
                            // An interrupted sleep stops the retries and is reported as a
                            // communication error.
                            notifyFailure(FailureCode.CommunicationError);
                            return false;
                        }
                    }
                    TristanLogger.log(String.format(Locale.getDefault(), "NetworkOperation failed with ErrorCode %1$d. URL=%2$s", response.code, url));
                }
            else {
                TristanLogger.log("NetworkOperation error. NULL response");
            }
        }

        if (failureCode == FailureCode.OK)
            return true;
        else
        {
            notifyFailure(failureCode);
            return false;
        }
    }

    private void notifyFailure(FailureCode failureCode) {
        // Without a delegate, failures are only visible through the false return value.
        if (delegate != null)
            delegate.failed(failureCode);
    }

    public enum FailureCode {
        OK,
        CommunicationError,
        ResponseFormatError
    }

    public interface Delegate {
        void failed(FailureCode failureCode);
    }

    abstract protected FailureCode handleResponse(WebConnection.Response response);
}
