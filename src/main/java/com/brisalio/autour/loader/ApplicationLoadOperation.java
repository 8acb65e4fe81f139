package com.brisalio.autour.loader;

import com.brisalio.autour.db.Application;

/**
 * Loads the stored Application record: success with it when there is one, failure when none is
 * stored yet (first run).
 */
public class ApplicationLoadOperation extends Operation {
    public interface Delegate {
        void success(Application app);

        void failure();
    }

    private final Delegate delegate;

    public ApplicationLoadOperation(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // Exactly one delegate method is called, on whichever thread runs this operation.
        Application app = Application.getCurrent();
        if (app != null) {
            delegate.success(app);
        } else {
            // Failure only means no record is stored, not that loading went wrong.
            delegate.failure();
        }
    }
}
