/*
 * Robolectric tests that drive MainActivity through its Capacitor bridge the way the web page
 * would, covering plugin registration, back handling, OTA bundle install and rejection, TV
 * detection and the intent that play starts. start builds a fully set-up activity, call sends one
 * plugin call and turns its callback into a comparable string, and page reads the URL the bridge's
 * WebView last loaded. zip and apply build a base64 bundle and hand it to Ota.apply. start, call
 * and page are package-visible and PlayerTest reuses them.
 */
package app.renbevik.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-7: MainActivity, its bridge and the Tv, Ota and MovieBoxPlayer plugins. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The web page's Capacitor.Plugins.plugin.method(options): "ok {data}" or "rejected message". */
    static String call(MainActivity activity, String plugin, String method, String options) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals. The
        // result is read as soon as call returns, so these assertions hold only when the bridge
        // answers synchronously; otherwise null comes back.
        String[] result = new String[1];
        activity.getBridge().call(plugin, method, new JSObject(options),
            (data, error) -> result[0] = error == null ? "ok " + data : "rejected " + error);
        return result[0];
    }

    static String page(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** A zip of name/content pairs, base64 as the web page sends it. */
    private static String zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the zip's central directory, so reading the
        // bytes inside the try would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come as name, content pairs, so an odd count throws on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static String apply(MainActivity activity, String zipBase64, int version) throws Exception {
        // Plain concatenation works because base64 has no quote or backslash to escape. An empty
        // string still sends an empty zipBase64 field.
        return call(activity, "Ota", "apply", "{\"zipBase64\":\"" + zipBase64 + "\",\"version\":" + version + "}");
    }

    @Test
    public void startRegistersTheThreePluginsByName() throws Exception {
        MainActivity activity = start();
        // With nothing applied, the page is served from the APK's assets.
        assertEquals("file:///android_asset/public/index.html", page(activity));
        assertEquals("ok {\"tv\":false}", call(activity, "Tv", "isTv", "{}"));
        assertEquals("ok {\"version\":0,\"active\":false}", call(activity, "Ota", "appliedVersion", "{}"));
        // Empty options reach play's own check, which proves the plugin is registered under that
        // name.
        assertEquals("rejected manifestUrl required", call(activity, "MovieBoxPlayer", "play", "{}"));
    }

    @Test
    public void backGoesThroughWebHistoryUnlessThePlayerJustClosedThenLeaves() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory("https://localhost/title/7");
        // The port is never reached; the call only has to start PlayerActivity, which is then
        // built from that intent.
        call(activity, "MovieBoxPlayer", "play", "{\"manifestUrl\":\"http://localhost:1/none.mpd\"}");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
            shadowOf(activity).getNextStartedActivity()).setup().get();
        // Back on the player closes it, which opens a short window in which MainActivity ignores
        // back.
        player.onBackPressed();
        assertTrue(player.isFinishing());

        // Within that window both the dispatcher and the activity's own onBackPressed are
        // swallowed: there is no goBack and no finish.
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Advancing the main looper's clock by 800 ms lets that window lapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Only one history entry is left after the goBack, so there is nothing to go back to and
        // the activity finishes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otaApplyInstallsTheBundleThatTheNextStartServes() throws Exception {
        MainActivity activity = start();
        // The ../escape.txt entry would land beside the bundle folder. Apply still succeeds but
        // must skip that entry, as checked below.
        assertEquals("ok {\"applied\":3}", apply(activity,
            zip("index.html", "<p>v3</p>", "js/app.js", "run()", "../escape.txt", "x"), 3));
        File dist = OtaPlugin.otaDist(activity);
        assertEquals("run()", Files.readString(new File(dist, "js/app.js").toPath()));
        assertFalse(new File(dist.getParentFile(), "escape.txt").exists());
        assertEquals("ok {\"version\":3,\"active\":true}", call(activity, "Ota", "appliedVersion", "{}"));
        // A second start picks up the applied bundle and loads its index.html as a file URI
        // instead of the asset page.
        assertEquals(Uri.fromFile(new File(dist, "index.html")).toString(), page(start()));
    }

    @Test
    public void otaApplyRejectsBadInputAndKeepsThePreviousBundle() throws Exception {
        MainActivity activity = start();
        apply(activity, zip("index.html", "v1"), 1);
        // Each bad input below is rejected, and none of them replaces the version 1 bundle;
        // version 0 counts as missing, just like an empty zip.
        assertEquals("rejected invalid bundle: no index.html", apply(activity, zip("app.js", "v2"), 2));
        assertEquals("rejected zipBase64 and version required", apply(activity, "", 2));
        assertEquals("rejected zipBase64 and version required", apply(activity, zip("index.html", "v2"), 0));
        assertEquals("v1", Files.readString(new File(OtaPlugin.otaDist(activity), "index.html").toPath()));
        assertEquals("ok {\"version\":1,\"active\":true}", call(activity, "Ota", "appliedVersion", "{}"));
    }

    @Test
    public void debuggableBuildRejectsOtaAndServesTheApkAssets() throws Exception {
        MainActivity activity = start();
        apply(activity, zip("index.html", "v1"), 1);
        // Marks the shared application debuggable after version 1 is in place, so both the
        // rejection and the asset page on the next start come from the flag alone.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("rejected OTA disabled on debug builds", apply(activity, zip("index.html", "v2"), 2));
        assertEquals("file:///android_asset/public/index.html", page(start()));
    }

    @Test
    public void isTvOnTheLeanbackFeatureOrInTelevisionUiMode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals("ok {\"tv\":true}", call(start(), "Tv", "isTv", "{}"));
        // Leanback is turned off again so the second check proves that the television UI mode
        // alone is enough.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        RuntimeEnvironment.setQualifiers("+television");
        assertEquals("ok {\"tv\":true}", call(start(), "Tv", "isTv", "{}"));
    }

    @Test
    public void playStartsThePlayerWithEveryOption() throws Exception {
        MainActivity activity = start();
        assertEquals("ok {}", call(activity, "MovieBoxPlayer", "play", "{\"manifestUrl\":\"http://h/m.mpd\","
            + "\"cookie\":\"sid=1\",\"referer\":\"https://r/\",\"title\":\"T\",\"userAgent\":\"UA\","
            + "\"subtitles\":[{\"url\":\"http://h/en.srt\",\"name\":\"en\"}],\"subjectId\":\"s9\","
            + "\"se\":2,\"ep\":5,\"mime\":\"video/mp4\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The subtitles list arrives as one JSON string, re-serialized with each slash written as
        // a backslash and slash. se and ep are int extras, read with 0 as the default.
        assertEquals("http://h/m.mpd|sid=1|https://r/|T|UA|[{\"url\":\"http:\\/\\/h\\/en.srt\",\"name\":\"en\"}]|s9|2|5|video/mp4",
            String.join("|", intent.getStringExtra("manifestUrl"), intent.getStringExtra("cookie"),
                intent.getStringExtra("referer"), intent.getStringExtra("title"), intent.getStringExtra("userAgent"),
                intent.getStringExtra("subtitles"), intent.getStringExtra("subjectId"),
                "" + intent.getIntExtra("se", 0), "" + intent.getIntExtra("ep", 0), intent.getStringExtra("mime")));
    }
}
