package com.brisalio.autour;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.net.Uri;
import android.os.Binder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.brisalio.soltatix.activity.BasicModeActivity;
import com.brisalio.soltatix.activity.HomeActivity;
import com.brisalio.soltatix.activity.KeypadActivity;
import com.brisalio.soltatix.controller.PushNotificationController;
import com.brisalio.widget.CameraPreview;
import com.google.common.io.ByteStreams;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.Function;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import sample.server.ContentServer;
import sample.signin.SignInServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The app run from its start as Android runs it, in Robolectric: the stand-in content server on a
 * free port with the app's server setting pointed at it (and the sign-in stand-in with its
 * setting), the real AutourApplication, the device's back camera, the
 * permissions granted, the launcher Autour, and the main looper run in real time while the
 * activities the app starts are created, paused, stopped and finished, and the results of those
 * started for one handed back. A test class using it runs with {@code @RunWith(AppHost.NewProcess.class)},
 * {@code @Config(application = AutourApplication.class)} and {@code @LazyApplication(LazyLoad.ON)}
 * (the app is created once the server is set).
 */
public class AppHost {
    /**
     * This is both the looper time and the real sleep of one step.
     */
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
                    // the content server is one for all the processes, as it outlives the app's
                    .doNotAcquirePackage("sample.server.")
                    .addInstrumentedClass(AutourApplication.class.getName()).addInstrumentedClass(AutourApp.class.getName())
                    .build();
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            // These shadows are added to every sandbox of the test.
            List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
            shadows.add(DeviceContext.class);
            shadows.add(DeviceProcess.class);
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
                        // The counter rises before each run, so createClassLoaderConfig names a
                        // new class and Robolectric builds a fresh sandbox for each process.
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
                        // NEXT is cleared here too, because a process that never built an AppHost
                        // leaves it unread and it would otherwise reach the next test.
                        System.getProperties().remove(NEXT);
                        kept = System.getProperties().remove(KEPT);
                        // A process that left something in KEPT ended on purpose. Its throw,
                        // normally ProcessEnded, is not reported and the loop runs the method
                        // again. Any other failure is rethrown.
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
            // Sticky broadcasts are kept by action. One is removed only when the kept intent
            // matches by filterEquals.
            Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
            Intent kept = sticky.get(intent.getAction());
            if (kept != null && kept.filterEquals(intent)) {
                sticky.remove(intent.getAction());
            }
        }
    }

    /** The app kills its own process: it ends as on the app's own exit, and starts again from its launcher. */
    @Implements(android.os.Process.class)
    public static class DeviceProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // A kill of any other pid does nothing.
            if (pid == android.os.Process.myPid()) {
                // The started activities are cleared so that keepForNextProcess finds none from
                // before the kill. The next start is then the scheduled alarm or the launcher.
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                ExitInterceptor.exit(0);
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
    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            super(new MethodRef("java.lang.System", "exit"), new MethodRef("java.lang.Runtime", "exit"));
        }

        static void exit(int status) {
            // The host is kept in a JVM-wide system property and tested as Runnable. Runnable and
            // the property map come from the bootstrap loader, so they are the same in every
            // sandbox; a type of this file would not be.
            Object host = System.getProperties().get(EXIT);
            if (host instanceof Runnable) {
                ((Runnable) host).run();
            }
            // This is thrown even when no host is registered, so nothing after the app's exit call
            // runs.
            throw new ProcessEnded();
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                // params hold the call's arguments only; the status is the first one for both
                // methods.
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            MethodHandle exit = MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", MethodType.methodType(void.class, int.class));
            // The call's type starts with the receiver for Runtime.exit (Runtime, int) and has
            // none for System.exit (int). Dropping every parameter but the last leaves (int) in
            // both cases, which matches exit(int).
            return MethodHandles.dropArguments(exit, 0, type.parameterList().subList(0, type.parameterCount() - 1));
        }
    }

    /** What an ended process left for the next (its data, start intent and the content server), and its hand-over. */
    private static final String KEPT = "apphost.kept";
    private static final String NEXT = "apphost.next";
    /** How the exit interceptor reaches the running host. */
    private static final String EXIT = "apphost.exit";
    /** The device's Android id. */
    public static final String ANDROID_ID = "5a3f9c2e71d04b68";

    public final ContentServer server;
    public final SignInServer signIn;
    private final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final boolean restarted;
    /** The activity launched last, through which the activities started since are read (it may have finished). */
    private Activity lastLaunched;
    private int servicesSeen;

    public AppHost() throws Exception {
        this(System.getProperty(ContentServer.SITE_SETTING, ""));
    }

    /** The app on the sample site: "", "scrapbook" or "kiosk" (SampleSite.content; the setting gives it above). */
    public AppHost(String site) throws Exception {
        Object[] kept = (Object[]) System.getProperties().remove(NEXT);
        restarted = kept != null;
        if (restarted) {
            // The data is copied in before getApplication below, because the app is created lazily
            // and must find the earlier process's files when it starts.
            copy(Paths.get((String) kept[0]), RuntimeEnvironment.getTempDirectory().getBasePath());
        }
        // A restarted process reuses the same server, so its address and state carry over.
        // Otherwise port 0 takes a free port.
        server = restarted ? (ContentServer) kept[2] : new ContentServer(0, site);
        // The address must be set before getApplication, because the lazily created app reads it
        // as it starts.
        Project.setServerAddress(server.address());
        signIn = new SignInServer(0, Project.SHARE_TWITTER_CONSUMER_KEY, Project.SHARE_TWITTER_CONSUMER_SECRET, Project.SHARE_FACEBOOK_APP_ID);
        Project.SIGNIN_URL_BASE = signIn.address();
        // The exit host is registered before the app exists, so an exit made during the app's
        // onCreate is still kept.
        System.getProperties().put(EXIT, (Runnable) this::keepForNextProcess);
        // The device: its id, ...
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The app's classes load through the app's class loader, as Android's is (the sandbox's).
        Thread.currentThread().setContextClassLoader(AppHost.class.getClassLoader());
        app = RuntimeEnvironment.getApplication();
        // ... the battery's state (on battery), as its sticky broadcast reports it, and an accelerometer.
        power(false);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The device's storage: this machine's free space (Robolectric reports none by default).
        File files = app.getFilesDir();
        ShadowStatFs.registerStats(files, blocks(files.getTotalSpace()), blocks(files.getFreeSpace()), blocks(files.getUsableSpace()));
        camera();
        mediaPlayer();
        // Bluetooth LE, switched on (AltBeacon ranges through it; rangeBeacon gives what it hears).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The Play Store's billing service binds (IInAppBillingService's stand-in answers for it).
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new Binder());
        // A start with -1 has no caller to receive a result.
        launch(restarted ? Intent.parseUri((String) kept[1], Intent.URI_INTENT_SCHEME) : launcher(), -1);
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(app, Autour.class);
    }

    private static int blocks(long bytes) {
        // The count is an int, so a disk with more blocks than Integer.MAX_VALUE reports that
        // many.
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper in real time until the condition holds (true) or the time is up (false). */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each step advances the looper clock by 20 ms and then sleeps 20 ms of real time, so
            // the servers and network threads keep pace. The condition is always checked after at
            // least one step, even with a timeout of 0.
            shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
            startAndFinishActivities();
            device();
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
        return runUntil(() -> top() instanceof BasicModeActivity, 60000) && tap("Enter")
                && runUntil(() -> top() instanceof HomeActivity, 60000);
    }

    /** Runs until the screen has stayed the same for the given time (at most a minute). */
    public void settle(long quietMs) throws InterruptedException {
        final String[] shown = { null };
        final long[] since = { 0 };
        runUntil(() -> {
            // The screen's state is the top activity, the window count and the texts. Any change
            // restarts the quiet time, and because shown starts null the first check always sets
            // the start.
            String now = top() + " " + windows().size() + " " + texts();
            if (!now.equals(shown[0])) {
                shown[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // After 60 s, settle returns without telling whether the screen went quiet.
            return System.currentTimeMillis() - since[0] >= quietMs;
        }, 60000);
    }

    private void startAndFinishActivities() {
        ShadowActivity.IntentForResult started;
        while (lastLaunched != null && (started = shadowOf(lastLaunched).getNextStartedActivityForResult()) != null) {
            // An intent with no component, or for another package, is recorded and never launched.
            if (started.intent.getComponent() == null || !app.getPackageName().equals(started.intent.getComponent().getPackageName())) {
                System.out.println("(to another app: " + started.intent + ")");
                toOtherApps.add(started.intent);
            } else {
                launch(started.intent, started.requestCode);
            }
        }
        finishActivities();
        runServices();
    }

    private void finishActivities() {
        // The walk goes top down, so remove(i) never shifts an entry not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                // Only the top one is still resumed; those below were paused and stopped when they
                // were covered.
                entry.controller.pause();
            }
            if (entry.requestCode >= 0) {
                ShadowActivity finished = shadowOf(entry.controller.get());
                // The result is delivered before the activity below resumes, as Android calls
                // onActivityResult before onResume.
                shadowOf(entry.caller).callOnActivityResult(entry.requestCode, finished.getResultCode(), finished.getResultIntent());
            }
            if (wasTop && top() != null) {
                stack.get(stack.size() - 1).controller.restart().resume();
            }
            // The finished activity stops and is destroyed only after the one below has resumed,
            // following Android's order of pause, resume, then stop.
            entry.controller.stop().destroy();
        }
    }

    private void launch(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            // The intent must name a component; one without a component throws here.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Clear top: the running instance and those above it finish (a new instance comes, as
        // for the standard launch mode); as on a device, they pause now and stop once it shows.
        boolean clear = false;
        List<Entry> cleared = new ArrayList<>();
        for (Entry entry : stack) {
            // With CLEAR_TOP, the first instance of the type and every entry above it are
            // finished. add(0, …) keeps the cleared list topmost first.
            clear |= (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && entry.controller.get().getClass() == type;
            if (clear) {
                entry.controller.get().finish();
                cleared.add(0, entry);
            }
        }
        if (!cleared.isEmpty()) {
            // Only the topmost cleared activity is resumed, so it is the only one to pause.
            cleared.get(0).controller.pause();
        }
        // The cleared entries leave the stack before finishActivities runs, so they are not
        // stopped yet. They stop only after the new activity shows, below.
        stack.removeAll(cleared);
        finishActivities();
        Activity below = top();
        if (below != null && cleared.isEmpty()) {
            // When entries were cleared, the paused one was the cleared top instead.
            stack.get(stack.size() - 1).controller.pause();
        }
        // Single top applies only when the type is already on top after clearing. The activity
        // gets the intent and resumes from the pause above.
        if (below != null && below.getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            // single top: the running instance gets the intent
            stack.get(stack.size() - 1).controller.newIntent(intent).resume();
            return;
        }
        // setup() takes the new activity through create, start and resume. The activity below is
        // recorded as the caller, and requestCode -1 means no result is handed back.
        stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), below, requestCode));
        // From now on, the activities started by this new activity are the ones read each step.
        lastLaunched = top();
        if (below != null) {
            // The activity below stops only once the new one has resumed.
            stack.get(stack.size() - 2).controller.stop();
        }
        for (Entry entry : cleared) {
            entry.controller.stop().destroy();
        }
        // one that finished as it started (e.g. in onResume) goes at once, as Android ends it
        finishActivities();
    }

    /** The windows on screen, bottom first: the top activity's and those opened above it (dialogs). */
    public List<View> windows() {
        List<View> all = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // A window that is not found gives -1, which becomes 0; with no activity all windows
        // count.
        int first = top() == null ? 0 : Math.max(0, all.indexOf(top().getWindow().getDecorView()));
        // a dialog the activity showed while it resumed came before its own window, and lies above it
        while (first > 0 && owner(all.get(first - 1).getContext()) == top()) {
            // Each swap puts the owner's dialog just after the activity's window, and first
            // follows that window down one place. Windows below that belong to other owners are
            // then cut off.
            all.add(first, all.remove(first - 1));
            first--;
        }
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
            webTexts(root, texts);
        }
        return texts;
    }

    private static View collect(View view, List<String> texts, String find) {
        if (!view.isShown()) {
            return null;
        }
        // as read, without the direction marks the app wraps texts in
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replaceAll("\\p{Cf}", "").trim() : "";
        // The id name is looked up only when it is needed: always in find mode, and in list mode
        // only for a clickable view without text.
        String id = view.getId() == View.NO_ID || (find == null && (!text.isEmpty() || !view.isClickable())) ? null : idName(view);
        if (find == null && !text.isEmpty()) {
            texts.add(text);
        } else if (find == null && id != null) {
            texts.add("[" + id + "]");
        } else if (find != null && (text.equalsIgnoreCase(find) || find.equals(id) || find.equals("[" + id + "]"))) {
            return view;
        }
        // In list mode collect never returns a view, so every child is walked. In find mode texts
        // is null and is never touched.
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
            // An id that is not a resource, such as a generated one, has no name and gives null.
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
        // A content description is tried only when no window has a match by text or id, so text
        // wins over a description in a lower window.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = described(windows.get(i), textOrId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the view with this text or id name at its centre (scrolled into view), as a finger would,
     * else a link with this text in a shown text, else one on a web page; false if there is none.
     */
    public boolean tap(String textOrId) {
        // A view added just before the tap is laid out first.
        shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS)); // views just added are laid out first
        View view = find(textOrId);
        // a screen not yet laid out is laid out first (its next frames), as a finger meets it drawn
        for (int frame = 0; frame < 50 && view != null && !view.isLaidOut(); frame++) {
            shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
            view = find(textOrId);
        }
        if (view == null) {
            return tapLink(textOrId) || tapWeb(textOrId);
        }
        // scrolled into view first, as a user would
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time, so the gesture reads as a tap rather than a long press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // the click the view posts for itself is performed
        shadowMainLooper().idle();
        return true;
    }

    /** Types the text into the focused field, else the first field shown; false if there is none. */
    public boolean type(String text) {
        List<View> windows = windows();
        // At least one window must be shown; with none, get throws. The same holds for back,
        // longBack, tapAt and enter.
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
        // The server stays up when KEPT is set, because the next process reuses it.
        if (!System.getProperties().containsKey(KEPT)) {
            server.stop();
        }
        signIn.stop();
    }

    /** Starts an activity of the app by its intent, as another app or the system would. */
    public void open(Intent intent) {
        launch(intent, -1);
    }

    /** The device's back camera (Robolectric's, with DeviceCamera's pictures). */
    private void camera() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    private final Set<SurfaceView> surfaces = new HashSet<>();
    private final Map<WebView, String> loaded = new WeakHashMap<>();
    private final Map<WebView, String[]> pages = new WeakHashMap<>();

    /**
     * What the device does on its own between steps: the activity in front knows its focused view,
     * a SurfaceView shown gets its surface (and loses it when it goes), an open camera that waits
     * for a preview frame gets one of what is before it (DeviceCamera), a WebView loads the page
     * it was asked for (Robolectric's do none of these).
     */
    private void device() {
        if (top() != null) {
            // the focused view, as the window keeps it (Robolectric's activity keeps none)
            shadowOf(top()).setCurrentFocus(top().getWindow().getDecorView().findFocus());
        }
        List<View> views = new ArrayList<>();
        for (View root : windows()) {
            all(root, views);
        }
        for (View view : views) {
            // add() is false for a surface already known, so the callbacks run once per showing.
            // The callbacks are copied because one may remove itself while it runs.
            if (view instanceof SurfaceView && view.isShown() && surfaces.add((SurfaceView) view)) {
                SurfaceHolder holder = ((SurfaceView) view).getHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            } else if (view instanceof CameraPreview && ((CameraPreview) view).getCamera() != null && DeviceCamera.scene != null) {
                Camera camera = ((CameraPreview) view).getCamera();
                // A preview frame is given every step while a scene is shown and the camera is
                // open.
                shadowOf(camera).invokePreviewCallback(DeviceCamera.frame(camera.getParameters().getPreviewSize()));
            } else if (view instanceof WebView) {
                web((WebView) view);
            } else if (view instanceof VideoView && view.isShown()) {
                playVideo((VideoView) view);
            }
        }
        for (Iterator<SurfaceView> it = surfaces.iterator(); it.hasNext(); ) {
            SurfaceView view = it.next();
            // A surface that is hidden or gone from every shown window is destroyed. If it shows
            // again, add() succeeds and it is created again.
            if (!view.isShown() || !views.contains(view)) {
                it.remove();
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(view.getHolder());
                }
            }
        }
    }

    private static void all(View view, List<View> into) {
        into.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Loads (GET, or POST with a form) a page into a web view as its engine would, with the client's callbacks. */
    private void load(WebView view, String url, String form) {
        WebViewClient client = shadowOf(view).getWebViewClient() != null ? shadowOf(view).getWebViewClient() : new WebViewClient();
        client.onPageStarted(view, url, null);
        // onPageStarted may remove the view. In that case nothing is fetched, and the page last
        // kept stays.
        if (!view.isAttachedToWindow()) {
            return; // the app has taken it away
        }
        try {
            pages.put(view, new String[]{url, fetch(url, form)});
            ((DeviceWebView) Shadow.extract(view)).page = pages.get(view)[1];
            client.onPageFinished(view, url);
        } catch (IOException e) {
            // A failed fetch reports ERROR_CONNECT, and the page kept before it stays.
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
    }

    private static String fetch(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above reads the error body, so an error page shows as a browser would
        // show it. A missing body gives "".
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return body == null ? "" : new String(ByteStreams.toByteArray(body), StandardCharsets.UTF_8);
    }

    /**
     * These are patterns, not an HTML parser: attributes must be double-quoted, and a link's text
     * ends at the first closing </a>.
     */
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    private static final Pattern FORM = Pattern.compile("<form\\s([^>]*)>(.*?)</form>", Pattern.DOTALL);
    private static final Pattern INPUT = Pattern.compile("<input\\s([^>]*)>");

    private static String attribute(String tag, String name) {
        Matcher value = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        // Of the entities, only &amp; is decoded; the first matching attribute wins.
        return value.find() ? value.group(1).replace("&amp;", "&") : null;
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&amp;", "&").trim();
    }

    /** The link and button texts of the pages in a window's web views, as a user reads them. */
    private void webTexts(View root, List<String> texts) {
        List<View> views = new ArrayList<>();
        all(root, views);
        for (View view : views) {
            String[] page = view instanceof WebView && view.isShown() ? pages.get(view) : null;
            for (Matcher m = LINK.matcher(page == null ? "" : page[1]); m.find(); ) {
                texts.add(plain(m.group(2)));
            }
            for (Matcher m = INPUT.matcher(page == null ? "" : page[1]); m.find(); ) {
                if ("submit".equals(attribute(m.group(1), "type"))) {
                    texts.add(attribute(m.group(1), "value"));
                }
            }
        }
    }

    /**
     * Taps a link or a form's button with this text on a page shown, as its engine would: a link
     * goes through the client (a "javascript:" one calls the page's JS bridge, as its script
     * would), a form is posted (targeted at a frame, the page stays).
     */
    private boolean tapWeb(String text) {
        List<View> views = new ArrayList<>();
        for (View root : windows()) {
            all(root, views);
        }
        for (View view : views) {
            String[] page = view instanceof WebView && view.isShown() ? pages.get(view) : null;
            if (page == null) {
                continue;
            }
            WebView web = (WebView) view;
            for (Matcher m = LINK.matcher(page[1]); m.find(); ) {
                if (plain(m.group(2)).equalsIgnoreCase(text)) {
                    String url = URI.create(page[0]).resolve(m.group(1).replace("&amp;", "&")).toString();
                    if (url.startsWith("javascript:")) {
                        return bridge(web, url.substring("javascript:".length()));
                    }
                    WebViewClient client = shadowOf(web).getWebViewClient();
                    // The client decides first; when it overrides the link, nothing loads. loadUrl
                    // is picked up by web() on the next step.
                    if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
                        web.loadUrl(url);
                    }
                    return true;
                }
            }
            for (Matcher m = FORM.matcher(page[1]); m.find(); ) {
                StringBuilder form = new StringBuilder();
                boolean pressed = false;
                for (Matcher input = INPUT.matcher(m.group(2)); input.find(); ) {
                    String name = attribute(input.group(1), "name");
                    // The first form with a submit whose value matches the text is the one posted.
                    pressed |= "submit".equals(attribute(input.group(1), "type")) && text.equalsIgnoreCase(attribute(input.group(1), "value"));
                    if (name != null) {
                        // Every named input is sent, each submit among them, with its name and
                        // value encoded by Uri.encode; for example, "a b" becomes a%20b.
                        form.append(form.length() > 0 ? "&" : "").append(Uri.encode(name)).append('=')
                                .append(Uri.encode(String.valueOf(attribute(input.group(1), "value"))));
                    }
                }
                if (pressed) {
                    String action = URI.create(page[0]).resolve(attribute(m.group(1), "action")).toString();
                    if (attribute(m.group(1), "target") == null) {
                        // Without a target, the reply replaces the page shown. With a target, it
                        // is fetched and dropped, and the page stays.
                        load(web, action, form.toString());
                        return true;
                    }
                    try {
                        fetch(action, form.toString());
                    } catch (IOException e) {
                        System.out.println("(the page's post failed: " + e + ")");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** One call of the page's script to the app's bridge: interface.method('argument'). */
    private static boolean bridge(WebView view, String script) {
        // Only the first call with one single-quoted string argument is understood.
        Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\('([^']*)'\\)").matcher(script);
        Object bridge = call.find() ? shadowOf(view).getJavascriptInterface(call.group(1)) : null;
        if (bridge == null) {
            return false;
        }
        try {
            Method method = bridge.getClass().getMethod(call.group(2), String.class);
            // Only methods marked @JavascriptInterface can be reached, as through a real bridge;
            // any other gives false.
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                return false;
            }
            // getMethod returns public methods only, but a public method of a class that is not
            // public still needs access to be invoked.
            method.setAccessible(true);
            method.invoke(bridge, call.group(3));
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A shown view whose content description is this text. */
    private static View described(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the keyboard's action key (next, done, ...) in the focused field; false if no field has focus. */
    public boolean enter() {
        List<View> windows = windows();
        View focus = windows.get(windows.size() - 1).findFocus();
        if (!(focus instanceof EditText)) {
            return false;
        }
        // The activity's focus is set only for a field in its own window, not in a dialog's.
        if (focus.getRootView() == top().getWindow().getDecorView()) {
            shadowOf(top()).setCurrentFocus(focus);
        }
        int action = ((EditText) focus).getImeOptions() & EditorInfo.IME_MASK_ACTION;
        ((EditText) focus).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        return true;
    }

    private static Context owner(Context context) {
        // A dialog's context wraps the activity, so unwrapping stops at the first Activity or at a
        // context that is not a wrapper.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The intents the app sent to other apps (share sheets, pickers), in order. */
    public final List<Intent> toOtherApps = new ArrayList<>();

    /** Runs until a text is on screen (a minute at most); false if it never is. */
    public boolean waitFor(String text) throws InterruptedException {
        return runUntil(() -> texts().contains(text), 60000);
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
        // KEPT must be set before the throw, because methodBlock reruns the method only when it
        // finds KEPT.
        keep(launcher());
        throw new ProcessEnded();
    }

    /** The app ends its own process: the next start is the one it scheduled (an alarm or an activity), else the launcher. */
    private void keepForNextProcess() {
        Intent next = null;
        // A scheduled alarm's intent wins over an activity started before the exit. Peeking leaves
        // the alarm in place.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        if (alarm != null && alarm.operation != null) {
            next = shadowOf(alarm.operation).getSavedIntent();
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        // A started intent without a component is skipped in favour of the launcher.
        keep(next != null ? next : started != null && started.getComponent() != null ? started : launcher());
    }

    private void keep(Intent next) {
        try {
            // Each ending gets its own directory; the next process copies it into its own temp
            // directory.
            Path data = Files.createTempDirectory("apphost-process");
            copy(RuntimeEnvironment.getTempDirectory().getBasePath(), data);
            // The intent crosses to the next sandbox as a URI string, because Intent is a
            // different class there. The server object itself passes as is, since sample.server is
            // not acquired by the sandbox. Index 0 is the data directory, 1 the intent URI and 2
            // the server.
            System.getProperties().put(KEPT, new Object[] { data.toString(), next.toUri(Intent.URI_INTENT_SCHEME), server });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The root relativizes to an empty path, which resolves to `to` itself. Files.walk
                // lists a directory before its contents, so directories exist before their files
                // are copied.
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
        // Seven readings 50 ms apart span 0 to 300 ms. At 20 on each axis the force is about 34.6
        // m/s², roughly 3.5 g.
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
        // A repeat count of 1 with FLAG_LONG_PRESS at 500 ms is how a held key reports itself; the
        // key goes up at 600 ms.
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

    /** The device's GPS gives a position fix, through the LocationManager, as it moves there. */
    public void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Taps the topmost window at this point of the screen, as a finger would. */
    public void tapAt(float x, float y) {
        List<View> windows = windows();
        View root = windows.get(windows.size() - 1);
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // Screen coordinates become window coordinates; for example, a root at (0, 63) turns a tap
        // at (100, 200) into (100, 137).
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
    }

    /** Drags a finger from the centre of the view with this text or id name by dx, dy pixels; false if none is shown. */
    public boolean drag(String textOrId, float dx, float dy) throws InterruptedException {
        View view = find(textOrId);
        if (view == null) {
            return false;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // A condition that never holds runs about one or two steps, roughly 20 ms of real
            // time, so the app sees the finger move over time.
            runUntil(() -> false, STEP_MS);
            // The finger moves in ten even steps; for example, dx 100 gives 10, 20, … 100.
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        return true;
    }

    /** Holds a QR code of this text before the back camera (DeviceCamera's preview frames show it); "" takes it away. */
    public void showToCamera(String text) throws Exception {
        DeviceCamera.show(text);
    }

    /**
     * The device's Bluetooth hears an iBeacon (at about a metre): AltBeacon's ranging reports it, as
     * its scans would, for each region that is being ranged.
     */
    public void rangeBeacon(String uuid, int major, int minor) {
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setTxPower(-59).setRssi(-59).build();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        for (org.altbeacon.beacon.Region region : beacons.getRangedRegions()) {
            // Every ranging notifier hears the beacon in every ranged region.
            for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
            }
        }
    }

    /** A push message with this alert arrives as the push service sends it: to the app, for holders of its C2D_MESSAGE. */
    public void push(String alert) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra(PushNotificationController.EXTRA_ALERT, alert), app.getPackageName() + ".permission.C2D_MESSAGE");
    }

    /** The notifications in the status bar, oldest first. */
    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The device's media player (Robolectric's decodes nothing and refuses a source it was not told
     * of): a sound opened from its file plays as long as the file lasts (a WAV's data at its byte
     * rate), other media ten seconds.
     */
    private static void mediaPlayer() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String source = "file " + fd + " at " + offset;
            // The source name holds the offset, so several sounds in one file each get the length
            // read at their own start.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(length(new FileInputStream(fd).getChannel(), offset), 0));
            return source;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private static int length(FileChannel file, long offset) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // A file shorter than 44 bytes leaves zeros in the header and counts as not a WAV, so
            // it plays 10 s.
            file.read(header, offset);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        boolean wav = header.getInt(0) == 0x46464952 && header.getInt(8) == 0x45564157; // RIFF, WAVE
        // The data size is at offset 40 and the byte rate at offset 28. For example, 88200 bytes
        // at 44100 bytes per second give 2000 ms. Multiplying by 1000 is done in long so that data
        // sizes over about 2 MB do not overflow int.
        return wav ? (int) (header.getInt(40) * 1000L / header.getInt(28)) : 10000;
    }

    private final Map<VideoView, MediaPlayer> videos = new WeakHashMap<>();

    /**
     * A video view plays its film (Robolectric's view only keeps its state): once it has a source,
     * a player of it is prepared and handed to the view's listeners; it plays while the view does.
     */
    private void playVideo(VideoView view) {
        ShadowVideoView video = shadowOf(view);
        MediaPlayer player = videos.get(view);
        // One player is made per view, once the view has a URI.
        if (player == null && video.getVideoURIString() != null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(app, Uri.parse(video.getVideoURIString()));
                player.setOnCompletionListener(video.getOnCompletionListener());
                player.prepare();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            videos.put(view, player);
            video.setDuration(player.getDuration());
            if (video.getOnPreparedListener() != null) {
                video.getOnPreparedListener().onPrepared(player);
            }
        }
        // Each step, the player's state follows the view's: playing while the view is started,
        // paused otherwise.
        if (player != null && (video.getCurrentVideoState() == ShadowVideoView.START) != player.isPlaying()) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
        }
    }

    private final Map<ComponentName, Service> services = new HashMap<>();

    /**
     * Runs the services the app has started since, as the device does: an intent service handles
     * its intent on its worker's behalf; another is created once, each start handed on, and
     * destroyed once it stops itself.
     */
    private void runServices() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // servicesSeen indexes the app's list of all started services, so each start is handled
        // once across steps. It is also passed as the start id.
        for (; servicesSeen < started.size(); servicesSeen++) {
            Intent intent = started.get(servicesSeen);
            Class<? extends Service> type = serviceClass(intent);
            if (type != null && IntentService.class.isAssignableFrom(type)) {
                // An intent service is created, handles its intent and is destroyed at once, on
                // the test thread.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else if (type != null) {
                // There is one instance per component, created at its first start.
                services.computeIfAbsent(intent.getComponent(), c -> Robolectric.buildService(type, intent).create().get())
                        .onStartCommand(intent, 0, servicesSeen);
            }
        }
        for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            if (shadowOf(service).isStoppedBySelf()) {
                it.remove();
                // A service that stopped itself is taken off the list and gets onDestroy once.
                service.onDestroy();
            }
        }
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            // A service of another package is not run.
            return intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName()) ? null
                    : Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Presses the power button: the screen goes off (the activity in front is paused and stopped, as
     * the device locks), or on again (it is started and resumed: the lock screen lifts).
     */
    public void powerButton() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        if (power.isInteractive()) {
            // An activity must be on top; the key reaches it before the screen turns off.
            top().onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
            shadowOf(power).setIsInteractive(false);
            stack.get(stack.size() - 1).controller.pause().stop();
        } else {
            shadowOf(power).setIsInteractive(true);
            stack.get(stack.size() - 1).controller.restart().resume();
        }
    }

    /** Taps the app's newest notification (action -1), or its action button (0 the first); false if there is none. */
    public boolean tapNotification(int action) throws PendingIntent.CanceledException {
        List<Notification> shown = notifications();
        Notification notification = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        // Notifications are listed oldest first, so the newest is last. An action index past the
        // end gives false.
        if (notification == null || action >= 0 && (notification.actions == null || notification.actions.length <= action)) {
            return false;
        }
        (action < 0 ? notification.contentIntent : notification.actions[action].actionIntent).send();
        return true;
    }

    /** Presses a button of the headset (a KeyEvent key code): the system hands it to the app's media-button receiver. */
    public void headset(int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    /** Long-presses the view with this text or id name; false if none is shown. */
    public boolean longTap(String textOrId) {
        View view = find(textOrId);
        // This calls performLongClick directly, with no touch and no hold time.
        return view != null && view.performLongClick();
    }

    private final Map<WebView, String> at = new WeakHashMap<>();
    private final Map<WebView, Integer> reloads = new WeakHashMap<>();

    /**
     * A web view's engine between steps: a page asked for is loaded and enters the view's history;
     * back and forward (which move in that history) and reload load the page they come to.
     */
    private void web(WebView view) {
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        // put returns the URL seen before, so a URL that differs from it loads and enters the
        // history. Loading the same URL twice in a row does not reload it.
        if (url != null && !url.equals(loaded.put(view, url))) {
            web.pushEntryToHistory(url);
            at.put(view, url);
            load(view, url, null);
        } else if (at.containsKey(view) && (!view.getUrl().equals(at.get(view)) || web.getReloadInvocations() != reloads.getOrDefault(view, 0))) {
            reloads.put(view, web.getReloadInvocations());
            at.put(view, view.getUrl());
            load(view, view.getUrl(), null);
        }
    }

    /** A web view whose title is its page's, as its engine reads it (Robolectric's gives the address); robolectric.properties names it. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        String page;

        @Implementation
        @Override
        protected String getTitle() {
            // Without a <title> in the page, the title falls back to Robolectric's, which is the
            // address.
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page == null ? "" : page);
            return title.find() ? plain(title.group(1)) : super.getTitle();
        }
    }

    /** Taps the middle of the link (clickable span) with this text in a shown text, topmost window first; false if none. */
    private boolean tapLink(String linkText) {
        List<View> views = new ArrayList<>(windows());
        // Windows are scanned topmost first. Children are appended to the list while it is walked,
        // which the index loop allows, so views are visited breadth first.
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
                // The tap lands 2 px inside the link's first character, in the middle of its line,
                // with the view's padding and scroll taken into account.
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
            // Each tap is followed by 1.5 s of quiet screen, or at most a minute.
            settle(1500);
        }
        return true;
    }

    /** Opens the keypad from Home's first nav button, types the stop code and taps the stop it finds; false at a step that fails. */
    public boolean keypad(String code, String stop) throws InterruptedException {
        if (!tap("navigationBtn0") || !waitFor("Enter a stop number")) {
            return false;
        }
        for (char digit : code.toCharArray()) {
            if (!tap(String.valueOf(digit))) {
                return false;
            }
        }
        return waitFor(stop) && tap(stop);
    }

    /** From Home, makes the stop of this code a favourite (keypad, its header's heart) and goes back Home; false at a step that fails. */
    public boolean favourite(String code, String stop) throws InterruptedException {
        if (!keypad(code, stop) || !waitFor("Add to favourites") || !tap("favourite") || !waitFor("Remove from favourites")) {
            return false;
        }
        // The first Back leaves the stop for the keypad, and the second leaves the keypad for
        // Home.
        back();
        if (!runUntil(() -> top() instanceof KeypadActivity, 60000)) {
            return false;
        }
        back();
        return runUntil(() -> top() instanceof HomeActivity, 60000);
    }
}
