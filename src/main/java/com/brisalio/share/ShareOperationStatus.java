package com.brisalio.share;

/**
 * An operation with nothing to do: it ends with the given status as soon as it is started.
 */
public class ShareOperationStatus implements IShareOperation {

    private final Type type;
    private final Status status;

    public ShareOperationStatus(Type type, Status status) {
        this.type = type;
        this.status = status;
    }

    @Override
    public void startWithDelegate(Delegate delegate) {
        // Ends inside startWithDelegate, so the delegate handles the status before this returns.
        delegate.onShareOperationComplete(this, status);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getResultDescription() {
        // Null, so the share screen falls back to its default text.
        return null;
    }

    @Override
    public void requestCancel() {
        // it has already ended
    }
}
