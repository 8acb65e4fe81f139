package com.brisalio.autour;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.soltatix.activity.BasicModeActivity;
import com.brisalio.soltatix.activity.HomeActivity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import sample.server.ContentServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The app run from its start as Android runs it, in Robolectric: the stand-in content server on a
 * free port with the app's server setting pointed at it, the real AutourApplication, the
 * permissions granted, the launcher Autour, and the main looper run in real time while the
 * activities the app starts are created, paused, stopped and finished, and the results of those
 * started for one handed back. A test class using it runs with {@code @RunWith(AppHost.NewProcess.class)},
 * {@code @Config(application = AutourApplication.class)} and {@code @LazyApplication(LazyLoad.ON)}
 * (the app is created once the server is set).
 */
public class AppHost {
    private static final long STEP_MS = 20;

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Runs each test in a sandbox (class loader) of its own, as each start of an app is a new
     * process: no singleton, static or class of an earlier app in this JVM is seen.
     */
    public static class NewProcess extends RobolectricTestRunner {
        public NewProcess(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // a class name that no class has makes the configuration, and so the sandbox, the test's own
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
        }
    }

    public final ContentServer server;
    private final Application app;
    private final List<Entry> stack = new ArrayList<>();

    public AppHost() throws Exception {
        server = new ContentServer(0);
        Project.setServerAddress(server.address());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The device's storage: this machine's free space (Robolectric reports none by default).
        File files = app.getFilesDir();
        ShadowStatFs.registerStats(files, blocks(files.getTotalSpace()), blocks(files.getFreeSpace()), blocks(files.getUsableSpace()));
        playsMedia();
        launch(new Intent(Intent.ACTION_MAIN).setClass(app, Autour.class), -1);
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper in real time until the condition holds (true) or the time is up (false). */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
            startAndFinishActivities();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(STEP_MS);
        }
    }

    /** A first run's way in: basic mode's Enter loads the sample site; true once Home shows. */
    public boolean enterHome() throws InterruptedException {
        return runUntil(() -> top() instanceof BasicModeActivity, 20000) && tap("Enter")
                && runUntil(() -> top() instanceof HomeActivity, 60000);
    }

    /** Runs until the screen has stayed the same for the given time (at most a minute). */
    public void settle(long quietMs) throws InterruptedException {
        final String[] shown = { null };
        final long[] since = { 0 };
        runUntil(() -> {
            String now = top() + " " + windows().size() + " " + texts();
            if (!now.equals(shown[0])) {
                shown[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] >= quietMs;
        }, 60000);
    }

    private void startAndFinishActivities() {
        ShadowActivity.IntentForResult started;
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null || !app.getPackageName().equals(started.intent.getComponent().getPackageName())) {
                System.out.println("(to another app: " + started.intent + ")");
            } else {
                launch(started.intent, started.requestCode);
            }
        }
        finishActivities();
    }

    private void finishActivities() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                entry.controller.pause();
            }
            if (entry.requestCode >= 0) {
                ShadowActivity finished = shadowOf(entry.controller.get());
                shadowOf(entry.caller).callOnActivityResult(entry.requestCode, finished.getResultCode(), finished.getResultIntent());
            }
            if (wasTop && top() != null) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
            entry.controller.stop().destroy();
        }
    }

    private void launch(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Clear top: the running instance and those above it finish (a new instance comes, as
        // for the standard launch mode).
        boolean clear = false;
        for (Entry entry : stack) {
            clear |= (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && entry.controller.get().getClass() == type;
            if (clear) {
                entry.controller.get().finish();
            }
        }
        finishActivities();
        Activity below = top();
        if (below != null) {
            stack.get(stack.size() - 1).controller.pause();
        }
        stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), below, requestCode));
        if (below != null) {
            stack.get(stack.size() - 2).controller.stop();
        }
    }

    /** The windows on screen, bottom first: the top activity's and those opened above it (dialogs). */
    public List<View> windows() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        int first = top() == null ? 0 : Math.max(0, all.indexOf(top().getWindow().getDecorView()));
        List<View> shown = new ArrayList<>();
        for (View root : all.subList(first, all.size())) {
            if (root.isShown()) {
                shown.add(root);
            }
        }
        return shown;
    }

    /** The texts on screen, in window and view order; a control without text as [its id name]. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            collect(root, texts, null);
        }
        return texts;
    }

    private static View collect(View view, List<String> texts, String find) {
        if (!view.isShown()) {
            return null;
        }
        // as read, without the direction marks the app wraps texts in
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replaceAll("\\p{Cf}", "").trim() : "";
        String id = view.getId() == View.NO_ID || (find == null && (!text.isEmpty() || !view.isClickable())) ? null : idName(view);
        if (find == null && !text.isEmpty()) {
            texts.add(text);
        } else if (find == null && id != null) {
            texts.add("[" + id + "]");
        } else if (find != null && (text.equalsIgnoreCase(find) || find.equals(id) || find.equals("[" + id + "]"))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = collect(((ViewGroup) view).getChildAt(i), texts, find);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The shown view with this text or id name ([name] too), in the topmost window that has one; null if none. */
    public View find(String textOrId) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = collect(windows.get(i), null, textOrId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the view with this text or id name at its centre (scrolled into view), as a finger would,
     * else a link with this text in a shown text; false if there is neither.
     */
    public boolean tap(String textOrId) {
        View view = find(textOrId);
        if (view == null) {
            return tapLink(textOrId);
        }
        // scrolled into view first, as a finger would scroll to it
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return true;
    }

    /** Types the text into the focused field, else the first field shown; false if there is none. */
    public boolean type(String text) {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        View field = root.findFocus() instanceof EditText ? root.findFocus() : firstField(root);
        if (field == null) {
            return false;
        }
        ((EditText) field).setText(text);
        return true;
    }

    private static View firstField(View view) {
        if (view instanceof EditText && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses Back on the topmost window. */
    public void back() {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public void stop() {
        server.stop();
    }

    /**
     * The device's media player: Robolectric's decodes nothing and refuses a source it was not told
     * of; here every source plays, for five seconds, as a short track would (position advancing with the
     * clock).
     */
    private static void playsMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
    }

    public static final int MEDIA_MS = 5000;

    /**
     * Swipes the view with this text or id name toward the middle of the screen, as a finger drags
     * a page of cards: across 60% of the window's width at the view's height; false if none is shown.
     */
    public boolean swipe(String textOrId) {
        View view = find(textOrId);
        if (view == null) {
            return false;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float y = at[1] + view.getHeight() / 2f;
        float width = root.getWidth();
        boolean leftward = at[0] + view.getWidth() / 2f > width / 2f;
        float x = leftward ? width * 0.8f : width * 0.2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            x += (leftward ? -0.1f : 0.1f) * width;
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 16 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 112, MotionEvent.ACTION_UP, x, y, 0));
        return true;
    }

    /**
     * Leaves the app (each activity finishes, as Back out of it does) and starts it again from the
     * launcher in the same process, as a later start on the same data.
     */
    public void relaunch() {
        for (Entry entry : stack) {
            entry.controller.get().finish();
        }
        finishActivities();
        launch(new Intent(Intent.ACTION_MAIN).setClass(app, Autour.class), -1);
    }

    /** Taps the middle of the link (clickable span) with this text in a shown text, topmost window first; false if none. */
    private boolean tapLink(String linkText) {
        List<View> views = new ArrayList<>(windows());
        Collections.reverse(views);
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (!view.isShown()) {
                continue;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            if (!(text instanceof Spanned) || ((TextView) view).getLayout() == null) {
                continue;
            }
            Spanned spanned = (Spanned) text;
            for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                int start = spanned.getSpanStart(link);
                if (!spanned.subSequence(start, spanned.getSpanEnd(link)).toString().trim().equalsIgnoreCase(linkText)) {
                    continue;
                }
                TextView textView = (TextView) view;
                Layout layout = textView.getLayout();
                int line = layout.getLineForOffset(start);
                int[] at = new int[2];
                textView.getLocationInWindow(at);
                float x = at[0] + textView.getTotalPaddingLeft() - textView.getScrollX() + layout.getPrimaryHorizontal(start) + 2;
                float y = at[1] + textView.getTotalPaddingTop() - textView.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
                long now = SystemClock.uptimeMillis();
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                return true;
            }
        }
        return false;
    }

    /** Taps each in turn, letting the app settle after each as the start command does; false at the first with nothing to tap. */
    public boolean taps(String... textsOrIds) throws InterruptedException {
        for (String textOrId : textsOrIds) {
            if (!tap(textOrId)) {
                return false;
            }
            settle(1500);
        }
        return true;
    }
}
