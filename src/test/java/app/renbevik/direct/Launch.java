/*
 * A hand-run harness that launches MainActivity under Robolectric, replays the plugin calls listed
 * in the file named by the calls system property, and prints each answer. After every call it
 * builds each activity that MainActivity started. It then runs the main looper for five seconds of
 * app time in 100 ms steps, sleeping in real time as well so background loading can progress.
 * Every controller it opens is kept in open and torn down newest first at the end, after which a
 * fresh MainActivity shows which page the next start would load.
 */
package app.renbevik.direct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: Android (Robolectric) launches MainActivity, then this plays the web page's
 * part, sending each plugin call of the file named by -Dcalls ("Plugin.method {json options}", one a
 * line) through the bridge. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();

    @Test
    public void run() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        Bridge bridge = main.getBridge();
        System.out.println("page: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            // Splitting into at most two parts keeps spaces inside the JSON. A line holding only
            // "Tv.isTv" gets "{}" as its options.
            String[] call = line.trim().split("\\s+", 2);
            // A name without a dot leaves no name[1] and throws.
            String[] name = call[0].split("\\.", 2);
            bridge.call(name[0], name[1], new JSObject(call.length > 1 ? call[1] : "{}"), (data, error) ->
                System.out.println(call[0] + (error == null ? " -> " + data : " rejected: " + error)));
            // Only intents started by MainActivity are drained here, as many as one call produced.
            for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
                System.out.println("started " + intent.getComponent().getClassName() + " " + extras(intent.getExtras()));
                start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // Time to load and play: five seconds of the app's clock, as real time passes.
                for (int i = 0; i < 50; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
            }
        }
        // Newest first, so players close before the MainActivity that started them.
        for (int i = open.size() - 1; i >= 0; i--) open.get(i).pause().stop().destroy();
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("page on the next start: " + shadowOf(next.get().getBridge().getWebView()).getLastLoadedUrl());
        next.pause().stop().destroy();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    private static String extras(Bundle extras) {
        StringBuilder out = new StringBuilder();
        // Keys are sorted so the printed extras come out in a fixed order.
        for (String key : new TreeSet<>(extras.keySet())) out.append(key).append('=').append(extras.get(key)).append(' ');
        return out.toString().trim();
    }
}
