package com.brisalio.share;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.util.ActivityBase;

/**
 * The share screen for one provider and post (from the intent's ShareCentre extras). A provider
 * that posts directly logs in first, if it must, and then posts when the post button is pressed;
 * one that posts through its own editor opens it at once (after logging in, if the subclass
 * wants that first). The subclass shows the bottom state and the errors.
 */
public abstract class LoginAndPostActivity extends ActivityBase implements IShareOperation.Delegate {

    public enum KBottomState {
        HIDDEN,
        WAITING,
        MESSAGE
    }

    protected KBottomState bottomState = KBottomState.HIDDEN;

    private String providerName;
    private IShareProvider.Post post;
    private IShareProvider provider;
    private boolean direct;
    private IShareOperation operation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login_and_post);
        findViewById(R.id.share_button_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });

        providerName = ShareCentre.getProviderNameFromIntent(getIntent());
        post = ShareCentre.getPostFromIntent(getIntent());
        provider = ShareCentre.createProviderFromName(this, providerName);
        direct = provider.isPostingSupported(false);
        // A direct provider that is logged in starts nothing here; the post waits for the button.
        // An editor provider opens the editor at once, after logging in when required.
        if (direct ? provider.isLoginRequired(true) : shouldLoginBeforeEditor() && provider.isLoginRequired(false)) {
            login();
        } else if (!direct) {
            post();
        }
    }

    @Override
    protected void onDestroy() {
        // Completions that come in while finishing are ignored in onShareOperationComplete.
        if (operation != null) {
            operation.requestCancel();
        }
        super.onDestroy();
    }

    /**
     * Whether a provider that posts through its editor logs in before the editor opens.
     */
    protected abstract boolean shouldLoginBeforeEditor();

    protected abstract void setBottomState(KBottomState bottomState);

    /**
     * A critical error ends the share; after another the post may be tried again.
     */
    protected abstract void showError(String message, boolean critical);

    /**
     * Called as the login starts (true) and ends (false).
     */
    protected abstract void onShowLogin(boolean show);

    /**
     * Posts, logging in first when the provider needs it (e.g. after it refused its tokens).
     */
    protected void post() {
        // Checked on each press: the tokens may have been dropped since onCreate, as after a 401.
        if (direct && provider.isLoginRequired(true)) {
            login();
            return;
        }
        setBottomState(KBottomState.WAITING);
        String title = post.getPostTitle(providerName);
        String text = post.getPostText(providerName);
        Uri link = post.getPostLink(providerName);
        // The image is passed only when the post allows it.
        Uri media = post.isPostImageAllowed(providerName) ? post.getPostImage(providerName) : null;
        // The title goes in as the extra text and the post text as the link text.
        start(direct ? provider.operationPost(title, text, link, media) : provider.operationPostWithEditor(title, text, link, media));
    }

    private void login() {
        setBottomState(KBottomState.WAITING);
        onShowLogin(true);
        start(provider.operationLogin());
    }

    private void start(IShareOperation operation) {
        // Stored before starting: an operation that ends inside startWithDelegate clears it again,
        // which would not happen if this came after.
        this.operation = operation;
        operation.startWithDelegate(this);
    }

    @Override
    public void showViewForShareOperation(IShareOperation<?> operation, View view) {
        // The view covers the whole screen.
        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void hideViewForShareOperation(IShareOperation<?> operation, View view) {
        // The view may already be detached.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void onShareOperationComplete(IShareOperation<?> operation, IShareOperation.Status status) {
        // Cleared first so onDestroy does not cancel an operation that has ended.
        this.operation = null;
        if (isFinishing()) {
            return;
        }
        boolean login = operation.getType() == IShareOperation.Type.LOGIN;
        if (login) {
            onShowLogin(false);
        }
        if (status == IShareOperation.Status.SUCCESS) {
            // After a direct login the post waits for the button.
            if (login && direct) {
                setBottomState(KBottomState.HIDDEN);
            } else if (login) {
                post();
            } else if (direct) {
                setBottomState(KBottomState.MESSAGE);
            } else {
                // the editor has taken the post
                finish();
            }
        } else if (status == IShareOperation.Status.CANCELLED) {
            // A cancelled login or editor ends the share; a cancelled direct post can be tried
            // again.
            if (login || !direct) {
                finish();
            } else {
                setBottomState(KBottomState.HIDDEN);
            }
        } else {
            String message = operation.getResultDescription();
            if (message == null) {
                message = getString(login ? R.string.SHARE_COULD_NOT_LOGIN : R.string.SHARE_COULD_NOT_POST);
            }
            // Critical except for a failed direct post, which the button can retry.
            showError(message, login || !direct);
            setBottomState(KBottomState.HIDDEN);
        }
    }
}
