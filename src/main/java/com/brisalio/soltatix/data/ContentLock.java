/*
 * Manages locked content. A cached config is read from the codes.json asset and, if it names an
 * update_url, may be replaced by a remote copy fetched on a single background thread. openLock
 * shows a prompt, and dismissing it passes the entered code to tryUnlock. tryUnlock checks the
 * code in one of four ways: remotely through unlock_url, against dated local keys, against the
 * application id, or against a code held in the entity's locked tag. Every outcome goes through
 * didUnlock, which on the main thread either stores success per uid and notifies listeners, or
 * shows an error dialog.
 */
package com.brisalio.soltatix.data;

import android.os.Handler;
import android.os.Looper;
import android.text.InputType;

import com.google.common.base.Strings;
import com.brisalio.soltatix.S;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.LocalizedObject;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.autour.dialogs.AGPromptDialog;
import com.brisalio.util.HTTP;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.TagParser;
import com.brisalio.util.Threading;
import com.brisalio.util.TristanLogger;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

public class ContentLock extends LocalizedObject<ContentLock> {

    private static final String CONTENT_UNLOCK_FILE = "codes.json";
    private static ContentLock config;

    /**
     * Lets didUnlock show its dialog and call listeners on the UI thread, whichever thread decided
     * the outcome.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used only for the remote config fetch in get.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final TagParser tagParser = new TagParser();
    private final static Prefs prefs = Preferences.create(Prefs.class, Autour.getAndroidApplication());

    /**
     * Copy-on-write lets listeners register or unregister during notification without
     * ConcurrentModificationException; adding one twice has no effect.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    public static ContentLock get() {
        if (config == null) {
            config = readFromAsset(CONTENT_UNLOCK_FILE, new TypeReference<ContentLock>() {});

            if (!Strings.isNullOrEmpty(config.update_url)) {
                try {
                    // get() blocks the caller until the remote fetch finishes, so the first call
                    // to ContentLock.get waits on the network whenever update_url is set.
                    final ContentLock updated = executor.submit(new Callable<ContentLock>() {
                        @Override
                        public ContentLock call() throws Exception {
                            return readFrom(HTTP.to(config.update_url).get().getContentAsChars(), new TypeReference<ContentLock>() {});
                        }
                    }).get();

                    // The remote copy replaces the asset config only when its wasNew flag is
                    // false.
                    if (!updated.wasNew) {
                        config = updated;
                    }

                } catch (Exception e) {
                    // On any fetch or parse failure the asset config is kept, and the fetch is not
                    // retried because config is no longer null.
                    TristanLogger.warn(e);
                }
            }
        }

        return config;
    }

    /**
     * Prefs for unlock state
     */
    interface Prefs {
        boolean isUnlocked(boolean def, long unlockable);
        void setUnlocked(boolean unlocked, long unlockable);
    }

    @JsonProperty
    String title;
    @JsonProperty
    String description;
    @JsonProperty
    String hint;
    @JsonProperty
    String done;
    @JsonProperty
    String wrong;

    @JsonProperty
    String update_url;
    @JsonProperty
    String unlock_url;
    @JsonProperty
    List<Key> keys;

    @JsonProperty
    String type;

    protected ContentLock() {
        super(ContentLock.class);
    }

    public String getTitle() { return ObjectUtils.ifNotNullElse(i18n(title).getTitle(), S.CONTENT_UNLOCK_TITLE()); }
    public String getDescription() { return ObjectUtils.ifNotNullElse(i18n(description).getDescription(), S.CONTENT_UNLOCK_DESCRIPTION()); }
    public String getHint() { return ObjectUtils.ifNotNullElse(i18n(hint).getHint(), S.CONTENT_UNLOCK_HINT()); }
    public String getDone() { return ObjectUtils.ifNotNullElse(i18n(done).getDone(), S.OK()); }
    public String getWrong() { return ObjectUtils.ifNotNullElse(i18n(wrong).getWrong(), S.CONTENT_UNLOCK_WRONG()); }

    public boolean register(Listener listener) { return listeners.add(listener); }
    public boolean unregister(Listener listener) { return listeners.remove(listener); }

    public boolean hasLock(VersionedModel unlockable) {
        return tagParser.boolValueForTag(unlockable.tags, "locked");
    }

    public boolean isUnlocked(VersionedModel unlockable) {
        // An entity without a locked tag counts as unlocked; otherwise the stored flag for its uid
        // decides.
        return !hasLock(unlockable) || prefs.isUnlocked(false, unlockable.uid);
    }

    /**
     * Opens the UI for unlocking access.
     * @param unlockable The entity that requires unlocking.
     */
    public void openLock(final VersionedModel unlockable) {
        final AGPromptDialog.Text unlockDialog = new AGPromptDialog.Text(getTitle(), getDescription());
        unlockDialog.setHintLabel(getHint());
        unlockDialog.setDoneLabel(getDone());
        unlockDialog.setInputType(getInputType());
        AGDialogController.presentDialog(unlockDialog);
        // The listener runs on every dismissal and submits whatever value the prompt holds, which
        // tryUnlock accepts even when null.
        unlockDialog.addListener(new AGDialog.Listener() {
            @Override
            public void onDialogDismissed(AGDialog dialog) {
                tryUnlock(unlockable, ((AGPromptDialog.Text)dialog).getValue());
            }
            @Override
            public void onDialogChanged(AGDialog dialog) {}
        });
    }

    /**
     * Try, locally or remotely, to unlock the requested entity.
     * @param unlockable The entity requested.
     * @param unlockCode The code provided to unlock.
     */
    public void tryUnlock(final VersionedModel unlockable, @Nullable String unlockCode) {
        // An entity that is already unlocked skips validation but still goes through didUnlock, so
        // listeners are notified again.
        if (isUnlocked(unlockable)) {
            didUnlock(unlockable, true);
        } else {
            String unlockParam = tagParser.valueForTag(unlockable.tags, "locked", null);
            // An empty tag value, or one that parses as true (case-insensitively), means the
            // expected code comes from config. Any other value is the code itself, checked at the
            // final branch: a locked tag of 1234 requires entering 1234.
            if (Strings.isNullOrEmpty(unlockParam) || Boolean.parseBoolean(unlockParam)) {
                // A configured unlock_url takes priority over local keys and the application-id
                // check.
                if (!Strings.isNullOrEmpty(config.unlock_url)) {
                    tryRemoteUnlock(unlockable, unlockCode);
                } else {
                    if (config.keys != null) {
                        // Today's date comes from an Instant, so it is the UTC date. Zero-padded
                        // yyyy-MM-dd strings sort lexically in calendar order, which makes both
                        // begin_date and end_date inclusive bounds.
                        final String now = DateTimeFormat.forPattern("yyyy-MM-dd").print(new Instant());
                        for(Key key : config.keys) {
                            // The first key whose date range contains today and whose code matches
                            // unlocks the entity and ends the search.
                            if (key.begin_date.compareTo(now) <= 0 && key.end_date.compareTo(now) >= 0 && ObjectUtils.isEqual(unlockCode, key.code)) {
                                didUnlock(unlockable, true);
                                return;
                            }
                        }

                        didUnlock(unlockable, false);
                    } else {
                        // When there are no keys, the expected code is the entity's application
                        // value written as a decimal string.
                        didUnlock(unlockable, ObjectUtils.isEqual(unlockCode, String.valueOf(unlockable.application)));
                    }
                }
            } else {
                didUnlock(unlockable, ObjectUtils.isEqual(unlockCode, unlockParam));
            }
        }
    }

    /**
     * Record a successful unlock and notify listeners, or show an error if it failed.
     *  @param unlockable The entity whose unlock may have succeeded.
     * @param success True if unlock succeeded; otherwise false.
     */
    private void didUnlock(final VersionedModel unlockable, final boolean success) {
        // The outcome is applied later on the main looper, not before this method returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!success) {
                    AGDialogController.presentDialog(new AGMessageDialog(getTitle(), getWrong(), S.LABEL_OK()));
                } else {
                    // The unlock is persisted before listeners run, so a listener that calls
                    // isUnlocked sees true.
                    prefs.setUnlocked(true, unlockable.uid);

                    for (Listener listener : listeners) {
                        listener.onContentHasUnlocked(unlockable);
                    }
                }
            }
        });
    }

    /**
     * Makes a remote unlock request. The result is passed to didUnlock.
     * @param unlockable The entity requested.
     * @param unlockCode The code provided to unlock.
     */
    private void tryRemoteUnlock(final VersionedModel unlockable, final String unlockCode) {
        Threading.submitFor(this, new Threading.Task<ContentLock>() {
            @Override
            public void run(final ContentLock config) {
                try {
                    final String requestBody = new ObjectMapper().writeValueAsString(new RemoteUnlockRequest(unlockCode));
                    // The URL is read from the static config field, and the body carries the
                    // entered code together with the application and device ids.
                    final int code = HTTP.to(ContentLock.config.unlock_url).sendAs("application/json", requestBody).post().getCode();
                    // Only HTTP 200 counts as success. Any other status, or an exception while
                    // serializing or sending, reports failure.
                    didUnlock(unlockable, code == 200);
                } catch (Exception e) {
                    TristanLogger.warn(e);
                    didUnlock(unlockable, false);
                }
            }
        });
    }

    private int getInputType() {
        // Numeric input is used only when type equals numeric, ignoring case; a null config or
        // type falls back to text input.
        if (config != null &&
                config.type != null &&
                config.type.equalsIgnoreCase("numeric")) {
            return InputType.TYPE_CLASS_NUMBER;
        } else {
            return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * The model for remote unlock API request.
     */
    public class RemoteUnlockRequest {

        RemoteUnlockRequest(String code) {
            this.code = code;
        }

        @JsonProperty
        String code;
        /**
         * Filled from Platform when the request object is created, and serialized next to the
         * entered code.
         */
        @JsonProperty
        long application_id = Platform.getApplicationID();
        @JsonProperty
        String device = Platform.getDeviceID();
    }

    /**
     * Notification of unlock event.
     */
    public interface Listener {
        void onContentHasUnlocked(VersionedModel unlockable);
    }

    /**
     * The model holding local unlock data.
     */
    public static class Key {
        @JsonProperty
        String code;
        /**
         * Compared as strings against today's yyyy-MM-dd date, so they must use that exact
         * zero-padded format.
         */
        @JsonProperty
        String begin_date;
        @JsonProperty
        String end_date;
    }
}
