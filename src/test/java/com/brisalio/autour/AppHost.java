package com.brisalio.autour;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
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
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.Function;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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

        private int process;

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // a class name that no class has makes the configuration, and so the sandbox, the test's
            // own (and each of its processes'); the classes that end the process are instrumented, so
            // that their exit calls reach the interceptor below
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName() + "." + process)
                    .addInstrumentedClass(AutourApplication.class.getName()).addInstrumentedClass(AutourApp.class.getName())
                    .build();
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
            shadows.add(DeviceContext.class);
            return shadows.toArray(new Class<?>[0]);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new ExitInterceptor());
            return interceptors;
        }

        /**
         * Runs the test method again, in a new process, while its last process ended leaving its
         * data for the next ({@link #restart()}, or the app's own exit): as Android starts the app
         * again.
         */
        @Override
        protected Statement methodBlock(final FrameworkMethod method) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    Object kept = null;
                    do {
                        process++;
                        if (kept != null) {
                            System.getProperties().put(NEXT, kept);
                        }
                        Throwable failure = null;
                        try {
                            NewProcess.super.methodBlock(method).evaluate();
                        } catch (Throwable t) {
                            failure = t;
                        }
                        System.getProperties().remove(NEXT);
                        kept = System.getProperties().remove(KEPT);
                        if (kept == null && failure != null) {
                            throw failure;
                        }
                    } while (kept != null);
                }
            };
        }
    }

    /** The device takes back a sticky broadcast the app removes (Robolectric keeps it). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class DeviceContext extends ShadowContextImpl {
        @Implementation
        protected void removeStickyBroadcast(Intent intent) {
            Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
            Intent kept = sticky.get(intent.getAction());
            if (kept != null && kept.filterEquals(intent)) {
                sticky.remove(intent.getAction());
            }
        }
    }

    /** Thrown where the app's process ends: nothing after it runs in that process. */
    public static class ProcessEnded extends Error {
        ProcessEnded() {
            super("the app's process has ended; the test runs on in the next one");
        }
    }

    /**
     * System.exit and Runtime.exit, as the app calls them: the host keeps what the process leaves
     * (its data, and the start it scheduled) and the process ends; the JVM goes on.
     */
    static class ExitInterceptor extends Interceptor {
        ExitInterceptor() {
            super(new MethodRef("java.lang.System", "exit"), new MethodRef("java.lang.Runtime", "exit"));
        }

        static void exit(int status) {
            Object host = System.getProperties().get(EXIT);
            if (host instanceof Runnable) {
                ((Runnable) host).run();
            }
            throw new ProcessEnded();
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            MethodHandle exit = MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", MethodType.methodType(void.class, int.class));
            return MethodHandles.dropArguments(exit, 0, type.parameterList().subList(0, type.parameterCount() - 1));
        }
    }

    /** What an ended process left for the next (its data, start intent and server port), and its hand-over. */
    private static final String KEPT = "apphost.kept";
    private static final String NEXT = "apphost.next";
    /** How the exit interceptor reaches the running host. */
    private static final String EXIT = "apphost.exit";
    /** The device's Android id. */
    public static final String ANDROID_ID = "5a3f9c2e71d04b68";

    public final ContentServer server;
    private final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final boolean restarted;

    public AppHost() throws Exception {
        String[] kept = (String[]) System.getProperties().remove(NEXT);
        restarted = kept != null;
        if (restarted) {
            copy(Paths.get(kept[0]), RuntimeEnvironment.getTempDirectory().getBasePath());
        }
        server = new ContentServer(restarted ? Integer.parseInt(kept[2]) : 0);
        Project.setServerAddress(server.address());
        System.getProperties().put(EXIT, (Runnable) this::keepForNextProcess);
        // The device: its id, ...
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID);
        app = RuntimeEnvironment.getApplication();
        // ... the battery's state (on battery), as its sticky broadcast reports it, and an accelerometer.
        power(false);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The device's storage: this machine's free space (Robolectric reports none by default).
        File files = app.getFilesDir();
        ShadowStatFs.registerStats(files, blocks(files.getTotalSpace()), blocks(files.getFreeSpace()), blocks(files.getUsableSpace()));
        launch(restarted ? Intent.parseUri(kept[1], Intent.URI_INTENT_SCHEME) : launcher(), -1);
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(app, Autour.class);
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
        // one that finished as it started (e.g. in onResume) goes at once, as Android ends it
        finishActivities();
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

    /** Taps the view with this text or id name at its centre, as a finger would; false if none is shown. */
    public boolean tap(String textOrId) {
        View view = find(textOrId);
        // a screen not yet laid out is laid out first (its next frames), as a finger meets it drawn
        for (int frame = 0; frame < 50 && view != null && !view.isLaidOut(); frame++) {
            shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
            view = find(textOrId);
        }
        if (view == null) {
            return false;
        }
        // scrolled into view first, as a user would
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // the click the view posts for itself is performed
        shadowMainLooper().idle();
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
        System.getProperties().remove(EXIT);
        server.stop();
    }

    /** True when this process started on the data an earlier process of the test left. */
    public boolean restarted() {
        return restarted;
    }

    /**
     * The user swipes the app away and starts it again from the launcher: this process ends
     * (ProcessEnded is thrown) and the test method runs again in a new process on the data this one
     * left, where {@link #restarted()} is true.
     */
    public void restart() {
        keep(launcher());
        throw new ProcessEnded();
    }

    /** The app ends its own process: the next start is the one it scheduled (an alarm or an activity), else the launcher. */
    private void keepForNextProcess() {
        Intent next = null;
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        if (alarm != null && alarm.operation != null) {
            next = shadowOf(alarm.operation).getSavedIntent();
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        keep(next != null ? next : started != null && started.getComponent() != null ? started : launcher());
    }

    private void keep(Intent next) {
        try {
            server.stop();
            Path data = Files.createTempDirectory("apphost-process");
            copy(RuntimeEnvironment.getTempDirectory().getBasePath(), data);
            System.getProperties().put(KEPT, new String[] { data.toString(), next.toUri(Intent.URI_INTENT_SCHEME),
                    Integer.toString(Uri.parse(server.address()).getPort()) });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The charger is plugged in (true) or out: the battery's sticky broadcast, as Android sends it. */
    public void power(boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /** Shakes the device: a third of a second of strong accelerometer readings. */
    public void shake() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        long now = SystemClock.elapsedRealtimeNanos();
        for (int i = 0; i < 7; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 20, 20 })
                    .setTimestamp(now + i * 50_000_000L).build());
        }
    }

    /** Holds Back down (a long press) on the topmost window, then lets go. */
    public void longBack() {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchKeyEvent(new KeyEvent(now, now + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        root.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** The running instance of an activity class (the topmost), or null. */
    public Activity running(Class<? extends Activity> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i).controller.get())) {
                return stack.get(i).controller.get();
            }
        }
        return null;
    }

    /** Time passes on the device at once (the app's timers that fall due run). */
    public void later(Duration time) {
        shadowMainLooper().idleFor(time);
    }
}
