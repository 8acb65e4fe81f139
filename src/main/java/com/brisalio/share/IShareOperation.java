package com.brisalio.share;

import android.view.View;

/**
 * One step of sharing with a provider: logging in, or posting. An operation is started with a
 * delegate, may ask it to show a view (such as a login page) while it runs, and reports how it
 * ended.
 *
 * @param <T> a result an operation may carry; the operations here carry none and are used raw.
 */
public interface IShareOperation<T> {

    enum Type {
        LOGIN,
        POST
    }

    /**
     * FAILURE is the one status whose result description the share screen shows.
     */
    enum Status {
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    interface Delegate {
        void showViewForShareOperation(IShareOperation<?> operation, View view);
        void hideViewForShareOperation(IShareOperation<?> operation, View view);
        /**
         * The share screen drops its current operation here and then moves to the next step.
         */
        void onShareOperationComplete(IShareOperation<?> operation, Status status);
    }

    void startWithDelegate(Delegate delegate);

    Type getType();

    /**
     * A text for the user about how the operation ended, or null.
     */
    String getResultDescription();

    /**
     * The operation may still end afterwards; a sent post then ends as CANCELLED.
     */
    void requestCancel();
}
