/*
 * Turns an AGDialog model into an on-screen Android dialog and keeps the two in step.
 * presentDialog picks a controller class registered for the dialog's type, or the base class if
 * none is registered, then show(). show() moves onto the main thread and waits for a foreground
 * activity if needed. It then builds an Interface, either an AlertDialog-backed AlertInterface or
 * a bottom-sheet SheetInterface, and links it to the model both ways. Model changes re-run the
 * content controller's configure, and dismissing either side dismisses the other. Each Interface
 * gets its title, message, footer, content view and buttons from the optional
 * AGDialogContentController chosen for the dialog's subclass.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StyleRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.R;
import com.brisalio.util.Debug;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

public class AGDialogController {
    /**
     * Keyed by dialog class and shared by all callers; registering the same dialog class again
     * replaces the earlier controller class.
     */
    private static final Map<Class<?>, Class<? extends AGDialogController>> dialogControllersByType = Maps.newHashMap();

    public static void registerDialogController(Class<? extends AGDialogController> controllerType,
            Class<? extends AGDialog> dialogType) {
        dialogControllersByType.put(dialogType, controllerType);
    }

    /**
     * The controller is returned right away, but if the call is made off the main thread or while
     * no activity is in the foreground, the UI appears later.
     */
    public static AGDialogController presentDialog(AGDialog dialog) {
        AGDialogController controller = getDialogController(dialog);
        controller.show();
        return controller;
    }

    private static AGDialogController getDialogController(AGDialog dialog) {
        // Walk up the dialog's class hierarchy looking for a registered controller type.
        Class<? extends AGDialog> type = (Class<? extends AGDialog>) dialog.getClass();
        while (type != null) {
            try {
                @Nullable Class<? extends AGDialogController> controllerType = dialogControllersByType.get(type);
                if (controllerType != null) {
                    // getConstructor finds only a public constructor whose single parameter is
                    // exactly the registered dialog class. For example, with a controller
                    // registered for AGChoiceDialog, a subclass of AGChoiceDialog is first looked
                    // up under its own class, misses, and then matches at AGChoiceDialog, so the
                    // controller needs a public constructor taking AGChoiceDialog.
                    return controllerType.getConstructor(type).newInstance(dialog);
                }
            } catch (ReflectiveOperationException e) {
                // A reflective failure is only logged, and the walk goes on to the superclass, so
                // a less specific controller or the base class is used instead.
                TristanLogger.error(e);
            }
            type = (Class<? extends AGDialog>) type.getSuperclass();
        }
        // Reached once the walk has passed Object without a match.
        return new AGDialogController(dialog);
    }

    public interface Listener {
        void onDialogWasDismissed(AGDialogController controller);

        void onDialogWasPresented(AGDialogController controller);
    }

    /**
     * Copy-on-write lets a listener add or remove listeners from inside a callback, and adding the
     * same listener twice has no effect.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Bound to the main looper so that show() can re-post itself from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final AGDialog dialog;
    @Nullable
    protected final AGDialogContentController contentController;

    /**
     * The content controller is created here, inside the constructor, so an override of
     * newContentControllerForDialog runs before a subclass's own fields are assigned.
     */
    protected AGDialogController(AGDialog dialog) {
        this.dialog = dialog;
        contentController = newContentControllerForDialog();
    }

    public boolean addListener(Listener l) {
        return listeners.add(l);
    }

    public boolean removeListener(Listener l) {
        return listeners.remove(l);
    }

    public AGDialog getDialog() {
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    protected void show() {
        // UI work must happen on the main thread; from any other thread the call is re-posted
        // there and the current call returns without doing anything.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            AGDialogController.this.show();
                        }
                    }
            );
            return;
        }
        show(AutourApplication.getInstance().getForegroundActivity());
    }

    private void show(final @Nullable Context context) {
        // With no foreground activity yet, presentation is deferred: a one-time listener calls
        // back with a context once an activity is available, and the second path continues from
        // there.
        if (context == null) {
            AutourApplication.getInstance().registerOneTimeForegroundActivityListener(
                    new AutourApplication.ForegroundActivityListener() {
                        @Override
                        public void foregroundActivityIsAvailable(Context ctx) {
                            AGDialogController.this.show(ctx);
                        }
                    }
            );
            return;
        }
        // Locking on the dialog model means the dismissed check and the listener wiring below run
        // together with respect to other code that also locks the dialog.
        synchronized (dialog) {
            // A dialog dismissed before it could be shown gets no UI; listeners are still told it
            // was dismissed, so they are not left waiting.
            if (dialog.isDismissed()) {
                for (Listener l : listeners) {
                    l.onDialogWasDismissed(AGDialogController.this);
                }
                return;
            }
            // If the presentation style is unsupported, or is SHEET without an AppCompatActivity,
            // this throws before any listener is attached.
            final Interface dialogInterface = createInterface(context);
            dialogInterface.addListener(
                    new Interface.Listener() {
                        @Override
                        public void onDialogInterfacePresented() {
                            for (Listener l : listeners) {
                                l.onDialogWasPresented(AGDialogController.this);
                            }
                        }

                        // A dismissal that starts in the UI, such as an outside touch or a button
                        // on the alert, is passed back to the model. The model listener below then
                        // closes the interface and notifies this controller's listeners.
                        @Override
                        public void onDialogInterfaceDismissed() {
                            dialog.dismiss();
                        }
                    }
            );
            dialog.addListener(
                    new AGDialog.Listener() {
                        @Override
                        public void onDialogChanged(AGDialog dialog) {
                            dialogInterface.update();
                        }

                        // Any dismissal of the model, including one from code, closes the UI and
                        // notifies every controller listener.
                        @Override
                        public void onDialogDismissed(AGDialog dialog) {
                            Debug.print("AGDIALOG - Dismissing interface for dialog: " + dialog);
                            dialogInterface.dismiss();
                            for (Listener l : listeners) {
                                l.onDialogWasDismissed(AGDialogController.this);
                            }
                        }
                    }
            );
            dialogInterface.show();
        }
    }

    /**
     * ALERT works with any Context. SHEET needs an AppCompatActivity because the bottom sheet is
     * shown through its support fragment manager.
     */
    protected Interface createInterface(Context context) {
        AGDialog.PresentationStyle style = dialog.getPresentationStyle();
        switch (style) {
            case ALERT:
                return new AlertInterface(context);

            case SHEET:
                if (!(context instanceof AppCompatActivity)) {
                    throw new UnsupportedOperationException("Sheet presentation style requires an AppCompatActivity");
                }
                return new SheetInterface((AppCompatActivity) context);

            default:
                throw new UnsupportedOperationException("Unsupported presentation style: " + style);
        }
    }

    /**
     * Because && binds tighter than ||, this is true when the content controller asks for a
     * backdrop, or when the title, message or footer is non-empty. For example, a dialog with only
     * a title and no content controller gets a backdrop.
     */
    protected boolean showsDialogBackdrop() {
        return contentController != null && contentController.isDialogBackdropNeeded() || !Strings.isNullOrEmpty(dialog.getTitle())
                || !Strings.isNullOrEmpty(dialog.getMessage()) || !Strings.isNullOrEmpty(dialog.getFooter());
    }

    /**
     * Passes the content controller's title (or null when there is no content controller) together
     * with the dialog's own title to ObjectUtils.ifNotNullElseNullable; the message and footer
     * getters below do the same with their own values.
     */
    protected @Nullable String getTitleForDialog() {
        return ObjectUtils.ifNotNullElseNullable(contentController == null ? null : contentController.getTitleForDialog(),
                dialog.getTitle());
    }

    protected @Nullable String getMessageForDialog() {
        return ObjectUtils
                .ifNotNullElseNullable(contentController == null ? null : contentController.getMessageForDialog(), dialog.getMessage());
    }

    protected @Nullable String getFooterForDialog() {
        return ObjectUtils.ifNotNullElseNullable(contentController == null ? null : contentController.getFooterForDialog(),
                dialog.getFooter());
    }

    /**
     * The instanceof checks run in this order, and the first one that matches wins. A dialog of
     * any other type gets null, which makes update() skip configuration and makes the getters
     * above use only the dialog's own text.
     */
    protected @Nullable AGDialogContentController newContentControllerForDialog() {
        if (dialog instanceof AGMessageDialog) {
            return new AGMessageDialogContentController((AGMessageDialog) dialog, AGDialogController.this);

        } else if (dialog instanceof AGChoiceDialog) {
            return new AGChoiceDialogContentController((AGChoiceDialog) dialog, AGDialogController.this);

        } else if (dialog instanceof AGPromptDialog) {
            return new AGPromptDialogContentController((AGPromptDialog) dialog, AGDialogController.this);

        } else if (dialog instanceof AGProgressDialog) {
            return new AGProgressDialogContentController((AGProgressDialog) dialog, AGDialogController.this);
        }

        return null;
    }

    /**
     * Abstracts over the two presentation widgets. The content controller fills one in through
     * configure(), and presentation, dismissal and cancellation are reported through Listener.
     */
    public static abstract class Interface {
        protected abstract static class Listener {
            public void onDialogInterfacePresented() {
            }

            public void onDialogInterfaceDismissed() {
            }

            public void onDialogInterfaceCancelled() {
            }
        }

        protected final Set<Listener> listeners = new CopyOnWriteArraySet<>();

        public boolean addListener(Listener l) {
            return listeners.add(l);
        }

        public boolean removeListener(Listener l) {
            return listeners.remove(l);
        }

        abstract Context getContext();

        abstract void setTitle(CharSequence title);

        abstract void setMessage(CharSequence message);

        abstract void setFooter(CharSequence footer);

        abstract void setContentView(View contentView);

        abstract void setCanceledOnTouchOutside(boolean cancel);

        abstract void addButton(AGChoiceDialog.Choice choice);

        abstract void update();

        abstract void dismiss();

        abstract void show();

        abstract void hasTransparentBackground(boolean transparent);
    }

    /**
     * Presents the dialog as an AGBottomSheetDialogFragment hosted by the activity's support
     * fragment manager.
     */
    public class SheetInterface extends Interface implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

        private final AppCompatActivity context;
        protected final AGBottomSheetDialogFragment bottomSheet;

        public SheetInterface(AppCompatActivity context) {
            this.context = context;
            // createBottomSheet is overridable and is called here, during construction, before the
            // sheet's listener is attached.
            this.bottomSheet = createBottomSheet();
            this.bottomSheet.addListener(
                    new AGBottomSheetDialogFragment.Listener() {
                        @Override
                        public void onViewCreated() {
                            // Configuration waits until the fragment's view exists, so the content
                            // controller's setters have somewhere to put their content.
                            SheetInterface.this.update();
                        }

                        @Override
                        public void onSheetPresented() {
                            for (Interface.Listener listener : listeners) {
                                listener.onDialogInterfacePresented();
                            }
                        }

                        // When the sheet is cancelled, a choice dialog's cancel choice, if it has
                        // one, is activated before the model is dismissed, so its action runs as
                        // if that button had been pressed. Without a content controller, nothing
                        // is done here.
                        @Override
                        public void onSheetCanceled() {
                            if (contentController != null) {
                                // Automatically activate cancel choices.
                                if (contentController.getDialog() instanceof AGChoiceDialog) {
                                    AGChoiceDialog choiceDialog = (AGChoiceDialog) contentController.getDialog();
                                    AGChoiceDialog.Choice cancelChoice = choiceDialog.getCancelChoice();
                                    if (cancelChoice != null) {
                                        cancelChoice.activate();
                                    }
                                }
                                contentController.getDialog().dismiss();
                            }
                        }
                    }
            );
        }

        protected AGBottomSheetDialogFragment createBottomSheet() {
            return new AGBottomSheetDialogFragment();
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void setTitle(CharSequence title) {
            bottomSheet.setTitle(title);
        }

        @Override
        public void setMessage(CharSequence message) {
            bottomSheet.setMessage(message);
        }

        @Override
        void setFooter(CharSequence footer) {
            bottomSheet.setFooter(footer);
        }

        @Override
        public void setContentView(View contentView) {
            bottomSheet.setContentView(contentView);
        }

        @Override
        void setCanceledOnTouchOutside(boolean cancel) {
            bottomSheet.setCanceledOnTouchOutside(cancel);
        }

        @Override
        void hasTransparentBackground(boolean transparent) {
            bottomSheet.hasTransparentBackground(transparent);
        }

        /**
         * Each button activates its choice and then dismisses the model itself; the model's
         * dismiss listener is what removes the sheet.
         */
        @Override
        public void addButton(AGChoiceDialog.Choice choice) {
            if (choice == null) {
                return;
            }
            switch (choice.getDecision()) {
                case Positive:
                    this.bottomSheet.setButton(DialogInterface.BUTTON_POSITIVE, choice.getTitle(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            choice.activate();
                            AGDialogController.this.dialog.dismiss();
                        }
                    });
                    break;

                case Negative:
                    this.bottomSheet.setButton(DialogInterface.BUTTON_NEGATIVE, choice.getTitle(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            choice.activate();
                            AGDialogController.this.dialog.dismiss();
                        }
                    });
                    break;

                case Neutral:
                    this.bottomSheet.setButton(DialogInterface.BUTTON_NEUTRAL, choice.getTitle(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            choice.activate();
                            AGDialogController.this.dialog.dismiss();
                        }
                    });
                    break;
            }
        }

        @Override
        protected void update() {
            if (contentController != null) {
                contentController.configure(this);
            }
        }

        @Override
        public void dismiss() {
            // Dismissing a fragment after its state is saved, or one that was never added to a
            // fragment manager, would fail, so in those cases the call does nothing.
            if (!bottomSheet.isStateSaved() && bottomSheet.getFragmentManager() != null) {
                bottomSheet.dismiss();
            }
        }

        @Override
        public void show() {
            bottomSheet.show(context.getSupportFragmentManager(), "bottom_sheet_dialog");
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            for (Interface.Listener listener : listeners) {
                listener.onDialogInterfaceDismissed();
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            for (Interface.Listener listener : listeners) {
                listener.onDialogInterfaceCancelled();
            }
        }
    }

    /**
     * Presents the dialog as a platform AlertDialog whose custom view holds a content container
     * and a footer text view.
     */
    public class AlertInterface extends Interface implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener,
            DialogInterface.OnShowListener {
        private final AlertDialog alert;
        private final ViewGroup contentView;
        private final TextView footerView;

        protected AlertInterface(Context context) {
            // The title and message come from the controller's getters. getDialogTheme is called
            // during construction, so an override must not rely on a subclass's fields.
            AlertDialog alert = new AlertDialog.Builder(context, getDialogTheme()).setTitle(getTitleForDialog())
                    .setMessage(getMessageForDialog()).create();
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            this.alert = alert;
            this.alert.setOnShowListener(this);
            this.alert.setCanceledOnTouchOutside(true);
            this.alert.setOnDismissListener(this);
            this.alert.setOnCancelListener(this);
            // Inflated with the alert's themed context. The content and footer views must be
            // looked up before update() below, because configure writes into them.
            View contentView = View.inflate(getContext(), R.layout.layout_alert_dialog, null);
            this.alert.setView(contentView);
            this.contentView = (ViewGroup) contentView.findViewById(R.id.contentView);
            this.footerView = (TextView) contentView.findViewById(R.id.footerView);
            // Configures content at construction, so the alert is filled in before show() is
            // called.
            this.update();
        }

        @StyleRes
        public int getDialogTheme() {
            return R.style.Theme_AppCompat_Dialog_Alert;
        }

        @Override
        public Context getContext() {
            return alert.getContext();
        }

        @Override
        public void setTitle(CharSequence title) {
            this.alert.setTitle(title);
        }

        @Override
        public void setMessage(CharSequence message) {
            this.alert.setMessage(message);
        }

        @Override
        void setFooter(CharSequence footer) {
            ViewUtils.viewop(this.footerView).setTextOrHide(footer);
        }

        /**
         * Clears the container first, so a repeat configure replaces the earlier content instead
         * of stacking it.
         */
        @Override
        public void setContentView(View contentView) {
            this.contentView.removeAllViews();
            this.contentView.addView(contentView);
            this.contentView.setVisibility(View.VISIBLE);
        }

        @Override
        void setCanceledOnTouchOutside(boolean cancel) {
            this.alert.setCanceledOnTouchOutside(cancel);
        }

        /**
         * Unlike the sheet, these handlers only activate the choice: the AlertDialog closes itself
         * after a button press, and onDismiss then passes the dismissal to the model.
         */
        @Override
        public void addButton(final @Nullable AGChoiceDialog.Choice choice) {
            if (choice == null) {
                return;
            }
            switch (choice.getDecision()) {
                case Positive:
                    this.alert.setButton(DialogInterface.BUTTON_POSITIVE, choice.getTitle(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            choice.activate();
                        }
                    });
                    break;

                case Negative:
                    this.alert.setButton(DialogInterface.BUTTON_NEGATIVE, choice.getTitle(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            choice.activate();
                        }
                    });
                    break;

                case Neutral:
                    this.alert.setButton(DialogInterface.BUTTON_NEUTRAL, choice.getTitle(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            choice.activate();
                        }
                    });
                    break;
            }
        }

        @Override
        void hasTransparentBackground(boolean transparent) {
        }

        @Override
        void update() {
            if (contentController != null) {
                contentController.configure(this);
            }
        }

        @Override
        public void dismiss() {
            this.alert.dismiss();
        }

        @Override
        public void show() {
            this.alert.show();
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            for (Interface.Listener listener : listeners) {
                listener.onDialogInterfacePresented();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            for (Interface.Listener listener : listeners) {
                listener.onDialogInterfaceDismissed();
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            for (Interface.Listener listener : listeners) {
                listener.onDialogInterfaceCancelled();
            }

            // The AlertDialog goes on to dismiss itself after a cancel. The model is also
            // dismissed here, but only when a content controller exists.
            if (contentController != null) {
                contentController.getDialog().dismiss();
            }
        }
    }
}
