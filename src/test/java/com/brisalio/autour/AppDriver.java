/*
 * Runs the app under AppHost and drives it with text commands, one per line, read from standard
 * input or from the file named by the first argument. Each command becomes an AppHost action.
 * After each one the app runs until its screen stops changing, and then the screen is printed and
 * saved as a PNG. main runs the test through JUnit so that the custom runner applies, and that
 * runner calls run() again in a new process whenever the app's process ends with data kept. The
 * command reader and the screen counter live in JVM-wide system properties, so a new process picks
 * up at the next unread command and the next screenshot number.
 */
package com.brisalio.autour;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

/**
 * The start command (README, "Start"): the app from its launcher, hosted by AppHost, driven by
 * commands from standard input or from the file named by the first argument, one a line:
 * {@code tap TEXT-OR-ID}, {@code longtap TEXT-OR-ID}, {@code type TEXT}, {@code enter}, {@code back}, {@code longback} (held), {@code shake},
 * {@code plug} / {@code unplug} (the charger), {@code restart} (the app swiped away and started
 * again), {@code wait [SECONDS]}, {@code server SWITCH VALUE} (a switch of the stand-in server, the
 * value in JSON, or plain text), {@code start CLASS [NAME=VALUE ...]}, and the device's own: {@code location},
 * {@code drag}, {@code camera}, {@code beacon}, {@code push}, {@code notification [N]}, {@code power}, {@code headset KEY} (README) ({@code #} starts a comment).
 * After the start and after each command it lets the app run until its screen stays
 * the same, then prints the screen (activity, visible texts) and saves it as target/screens/N.png.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver {
    /**
     * How long the screen must stay unchanged before it is printed; passed to settle after the
     * start and after every command.
     */
    private static final long QUIET_MS = 1500;
    /**
     * Keys of system properties that outlast a process: the open command reader, the next
     * screenshot number (an Integer), and the toast printed last.
     */
    private static final String COMMANDS = "autour.driver.commands";
    private static final String SCREEN = "autour.driver.screen";
    private static final String TOAST = "autour.driver.toast";

    public static void main(String[] args) {
        if (args.length > 0) {
            // JUnitCore builds the test class itself, so the command file's path reaches run()
            // only through this property.
            System.setProperty("autour.commands", args[0]);
        }
        Result result = new JUnitCore().run(AppDriver.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only if the test ran without failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The commands and the screen count outlast a process the app ends (it starts again).
        String file = System.getProperty("autour.commands");
        // Only the first process opens the reader and starts counting at 0. A process started
        // again reuses both, so the command that ended the last process is not read twice.
        if (!System.getProperties().containsKey(COMMANDS)) {
            System.getProperties().put(COMMANDS, new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file)));
            System.getProperties().put(SCREEN, 0);
        }
        BufferedReader commands = (BufferedReader) System.getProperties().get(COMMANDS);
        AppHost host = new AppHost();
        host.settle(QUIET_MS);
        show(host);
        for (String line; (line = commands.readLine()) != null; ) {
            // The limit of 2 keeps spaces inside the argument: "type hello world" gives the verb
            // "type" and the argument "hello world".
            String[] command = line.trim().split("\\s+", 2);
            String argument = command.length > 1 ? command[1] : "";
            // A blank line trims and splits to a single empty word, so it is skipped like a
            // comment.
            if (command[0].isEmpty() || command[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Commands that report no outcome count as done.
            boolean done = true;
            try {
                switch (command[0]) {
                    case "tap":
                        done = host.tap(argument);
                        break;
                    case "type":
                        done = host.type(argument);
                        break;
                    case "back":
                        host.back();
                        break;
                    case "enter":
                        done = host.enter();
                        break;
                    case "start":
                        done = start(host, argument);
                        break;
                    case "location":
                        String[] at = argument.split(",");
                        // "48.85, 2.35" splits at the comma, and trimming removes the space before
                        // the longitude.
                        host.locate(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()));
                        break;
                    case "drag":
                        String[] by = argument.split("\\s+");
                        // The last two words are DX and DY, and the regex strips them to leave the
                        // target, which may contain spaces: "drag Next page 0 -300" drags "Next
                        // page" by 0, -300.
                        done = host.drag(argument.replaceAll("(\\s+\\S+){2}$", ""), Float.parseFloat(by[by.length - 2]), Float.parseFloat(by[by.length - 1]));
                        break;
                    case "camera":
                        host.showToCamera(argument);
                        break;
                    case "beacon":
                        String[] ids = argument.split("\\s+");
                        host.rangeBeacon(ids[0], Integer.parseInt(ids[1]), Integer.parseInt(ids[2]));
                        break;
                    case "push":
                        host.push(argument);
                        break;
                    case "notification":
                        // With no number, -1 taps the newest notification's body; N taps its
                        // action button N.
                        done = host.tapNotification(argument.isEmpty() ? -1 : Integer.parseInt(argument));
                        break;
                    case "power":
                        host.powerButton();
                        break;
                    case "headset":
                        // The key name is upper-cased and prefixed: "headset headsethook" becomes
                        // KEYCODE_HEADSETHOOK.
                        host.headset(KeyEvent.keyCodeFromString("KEYCODE_" + argument.toUpperCase()));
                        break;
                    case "longtap":
                        done = host.longTap(argument);
                        break;
                    case "longback":
                        host.longBack();
                        break;
                    case "shake":
                        host.shake();
                        break;
                    case "plug":
                    case "unplug":
                        host.power(command[0].equals("plug"));
                        break;
                    case "restart":
                        host.restart();
                        break;
                    case "server":
                        String[] setting = argument.split("\\s+", 2);
                        // A switch given without a value gets "null", which parses as JSON null.
                        host.server.set(setting[0], value(setting.length > 1 ? setting[1] : "null"));
                        break;
                    case "wait":
                        // The condition never holds, so the looper runs the whole time: "wait 2.5"
                        // runs 2500 ms, and a bare "wait" runs 1000 ms.
                        host.runUntil(() -> false, (long) (1000 * Double.parseDouble(argument.isEmpty() ? "1" : argument)));
                        break;
                    default:
                        System.out.println("commands: tap TEXT-OR-ID, longtap TEXT-OR-ID, type TEXT, enter, back, longback, shake, plug, unplug, restart,"
                                + " wait [SECONDS], server SWITCH VALUE, start CLASS [NAME=VALUE ...], location LAT,LON,"
                                + " drag TEXT-OR-ID DX DY, camera QR-TEXT, beacon UUID MAJOR MINOR, push ALERT, notification [N], power, headset KEY");
                        // An unknown verb prints the usage and skips both settling and printing
                        // the screen.
                        continue;
                }
                if (!done) {
                    System.out.println("(nothing on screen to " + command[0] + ")");
                }
                // Settling after the action makes the printed screen the one the command leads to.
                host.settle(QUIET_MS);
            } catch (Error e) {
                // The error is rethrown so the runner ends this process; if the process left data,
                // the runner runs run() again in a new one.
                if (e.getClass().getSimpleName().equals("ProcessEnded")) {
                    System.out.println("(the app's process ends; Android starts it again)");
                }
                throw e;
            }
            show(host);
        }
        // Removing the reader at the end of input means a later run in the same JVM opens its
        // input afresh.
        System.getProperties().remove(COMMANDS);
        host.stop();
    }

    /** A switch's value: JSON, or else the text itself. */
    private static Object value(String text) {
        try {
            // JSON becomes maps, lists, numbers, booleans or null: "true" gives Boolean.TRUE. Text
            // that is not JSON, such as "hello", throws and is kept as the string.
            return new ObjectMapper().readValue(text, Object.class);
        } catch (IOException e) {
            return text;
        }
    }

    /** Starts the activity CLASS of the app with extras NAME=VALUE (a number as a long), as its intent says. */
    private static boolean start(AppHost host, String argument) throws ClassNotFoundException {
        String[] words = argument.split("\\s+");
        // CLASS must be a fully qualified name that Class.forName can load.
        Intent intent = new Intent(host.top(), Class.forName(words[0]));
        for (int i = 1; i < words.length; i++) {
            String[] extra = words[i].split("=", 2);
            // A word without "=" opens nothing and returns false, so the driver prints that there
            // was nothing to start.
            if (extra.length < 2) {
                return false;
            } else if (extra[1].matches("-?\\d+")) {
                intent.putExtra(extra[0], Long.parseLong(extra[1]));
            } else {
                intent.putExtra(extra[0], extra[1]);
            }
        }
        host.open(intent);
        return true;
    }

    private static void show(AppHost host) throws Exception {
        // The number is taken and advanced first, so each call, in any process, names its own
        // file.
        int number = (Integer) System.getProperties().get(SCREEN);
        System.getProperties().put(SCREEN, number + 1);
        System.out.println("screen: " + (host.top() == null ? "(none)" : host.top().getClass().getName()));
        System.out.println("texts: " + String.join(" | ", host.texts()));
        Toast toast = ShadowToast.getLatestToast();
        // getLatestToast keeps returning the same toast, so comparing identity with the one
        // printed last prints each toast once.
        if (toast != null && toast != System.getProperties().get(TOAST)) {
            System.getProperties().put(TOAST, toast);
            System.out.println("toast: " + (toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText() : ShadowToast.getTextOfLatestToast()));
        }
        for (Notification notification : host.notifications()) {
            StringBuilder actions = new StringBuilder();
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                // Each action is listed as its index, the number "notification N" takes, with the
                // resource name of its icon.
                actions.append(" [").append(i).append(": ").append(host.top().getResources().getResourceEntryName(notification.actions[i].icon)).append("]");
            }
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
        // With no activity there is nothing to draw, so no screenshot is made.
        if (host.top() == null) {
            return;
        }
        // the windows bottom first, each centred (dialogs are), the ones below dimmed
        DisplayMetrics display = host.top().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> windows = host.windows();
        for (View window : windows) {
            if (window != windows.get(0)) {
                // Each window above the first darkens everything beneath it with translucent
                // black.
                canvas.drawColor(0x99000000);
            }
            int saved = canvas.save();
            // Each window is centred on the screen: a dialog 800 wide on a screen 1080 wide is
            // shifted by 140.
            canvas.translate((display.widthPixels - window.getWidth()) / 2f, (display.heightPixels - window.getHeight()) / 2f);
            window.draw(canvas);
            // Undoing the shift keeps it from adding up across windows.
            canvas.restoreToCount(saved);
        }
        File png = new File("target/screens/" + number + ".png");
        // The directory is created under the working directory if it is missing.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
