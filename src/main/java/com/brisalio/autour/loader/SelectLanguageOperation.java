package com.brisalio.autour.loader;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.util.Consumer;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.util.Collection;
import java.util.Locale;

/**
 * Select application language. The static setLanguage() method can also be used directly.
 */
public class SelectLanguageOperation extends Operation {
    private Delegate delegate;
    private boolean makeAutomaticChoice;
    private boolean forceSelection;
    private Application application;

    public SelectLanguageOperation(Application application) {
        this.application = application;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Set automatic choice or don't. (Default: false)
     */
    public void setMakeAutomaticChoice(boolean makeAutomaticChoice) {
        this.makeAutomaticChoice = makeAutomaticChoice;
    }

    /**
     * Set preemptive choice. If set to true, then the App will ask the user to choose,
     * whether or not a decision could be made automatically. (Default: false)
     */
    public void setForceSelection(boolean forceSelection) {
        this.forceSelection = forceSelection;
    }

    @Override
    public void run() {
        Collection<String> availableLanguages = application.availableLanguages();
        final String savedLanguage = Platform.getSavedLanguage();
        final String preferredLanguage = Platform.findPreferredLanguage(availableLanguages);

        // Skip the dialog only when a preferred language exists, selection isn't forced, and
        // either automatic choice is on or the preferred language matches the saved one.
        if (!forceSelection && !Strings.isNullOrEmpty(preferredLanguage)
                && (makeAutomaticChoice || preferredLanguage.equals(savedLanguage))) {
            // setLanguage updates the locale and resources, so it runs on the UI thread.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    setLanguage(savedLanguage, preferredLanguage);
                }
            });
        } else {
            String dialogTitle = null;
            String dialogMessage = null;
            // With no preferred language the dialog is shown without title or message, since those
            // strings may not resolve in a usable language yet.
            if (!Strings.isNullOrEmpty(preferredLanguage)) {
                dialogTitle = S.DIALOG_TITLE_LANGUAGE();
                dialogMessage = S.CHOOSE_LANGUAGE();
            }
            final AGChoiceDialog dialog = new AGChoiceDialog(dialogTitle, dialogMessage);

            ImmutableList.Builder<AGChoiceDialog.Choice> buttons = ImmutableList.builder();

            for (final String language : availableLanguages) {
                // Each language code is shown by its localized name rather than the raw code.
                Locale loc = new Locale(language);
                String localizedLang = Util.getLocalizedLanguage(loc);
                AGChoiceDialog.Choice choice = new AGChoiceDialog.Choice(localizedLang, new Consumer<AGChoiceDialog.Decision>() {
                    @Override
                    public void accept(AGChoiceDialog.Decision p) {
                        setLanguage(savedLanguage, language);
                    }
                }, AGChoiceDialog.Decision.Neutral);

                // Highlights the preferred language so the user can confirm it quickly.
                if (language.equals(preferredLanguage)) {
                    dialog.setPreferredChoice(choice);
                }

                buttons.add(choice);
            }

            buttons.add(dialog.setCancelChoice(AGChoiceDialog.Choice.cancelButton().withAction(new Consumer<AGChoiceDialog.Decision>() {
                @Override
                public void accept(AGChoiceDialog.Decision p) {
                    if (delegate != null)
                        delegate.failure();
                    // Cancel completes the wait loop below; the delegate hears failure first.
                    cancel();
                }
            })));

            dialog.setChoices(buttons.build());
            LoaderMediator.get().showDialog(dialog);
        }

        // Blocks this operation's thread until a choice or cancel marks it complete, whichever
        // branch ran.
        while (!waitAndCheckComplete())
            Thread.yield();
    }

    public interface Delegate {
        /** A language was selected. */
        void selectedLanguage(String previousLanguage, String selectedLanguage);

        /** A language was not selected. */
        void failure();
    }

    /**
     * The loader is told about a language change only when the choice differs from what was saved,
     * so reselecting the same language does not trigger reloading.
     */
    private void setLanguage(String savedLanguage, String language) {
        setLanguage(Autour.getAndroidApplication(), language);

        if (!language.equals(savedLanguage)) {
            LoaderMediator.get().loaderWillChangeLanguage();
        }

        if (delegate != null)
            delegate.selectedLanguage(savedLanguage, language);

        markComplete();
    }

    public static void setLocale(Context context) {
        setLocale(context, Platform.getSavedLanguage());
    }

    /**
     * A null language, for instance nothing saved yet, leaves the current configuration untouched.
     */
    private static void setLocale(Context context, String language) {
        if (language == null)
            return;

        Locale locale = new Locale(language);
        Configuration newConfig = new Configuration(context.getResources().getConfiguration());

        // If the configuration is already correct, skip the configuration update
        if (!newConfig.locale.getLanguage().equals(language)) {
            // setLocale on Configuration exists from API 17; older versions assign the field
            // directly.
            if (Build.VERSION.SDK_INT >= 17) {
                newConfig.setLocale(locale);
            } else {
                newConfig.locale = locale;
            }

            context.getResources().updateConfiguration(newConfig, null);
            // The JVM default locale is kept in step with the resources so formatting uses the
            // same language.
            Locale.setDefault(locale);
        }
    }

    /**
     * Stores a new language in {@code SharedPreferences}, updates the
     * app's default {@code Locale}, and passes the language to
     * {@link Datastore#set_language(String)}.
     *
     * @param context a valid {@link Context}. This is passed to
     * {@link #setLocale(Context, String)}.
     *
     * @param language a language code to activate. This is passed to
     * {@link #setLocale(Context, String)} and
     * {@link Datastore#set_language(String)}.
     */
    public static void setLanguage(Context context, String language) {
        // Saved first so later reads of the saved language see the new value.
        Platform.getSharedPreferences().edit().putString("ActiveLanguage", language).apply();

        setLocale(context, language);

        Datastore.set_language(language);
    }
}
