/*
 * Robolectric tests of PlayerActivity, opened by MovieBoxPlayer.play through a fresh
 * MainActivity's bridge. It plays from a local HTTP server that serves a tiny DASH manifest or an
 * SRT file and records each request's headers. play starts the player and keeps its controller,
 * loaded waits until the privately held ExoPlayer plays, and the touch, swipe and key helpers feed
 * input while idle advances the main looper's clock. PipShadow captures the picture-in-picture
 * parameters, and a playbackStopped listener collects the progress events that closing the player
 * sends.
 */
package app.renbevik.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8-15: PlayerActivity opened by MovieBoxPlayer.play against a local stream server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.PipShadow.class)
public class PlayerTest {
    /**
     * A ten-minute manifest (PT10M, that is 600000 ms, the duration the tests expect) whose video
     * size the server fills in. The size is 1920 by 1080, or 1080 by 1920 for paths containing
     * "tall".
     */
    private static final String MPD = "<MPD mediaPresentationDuration=\"PT10M\"><Period><AdaptationSet>"
        + "<Representation id=\"a\" bandwidth=\"1\"/><Representation id=\"v\" width=\"%d\" height=\"%d\"/>"
        + "</AdaptationSet></Period></MPD>";

    private HttpServer server;
    /**
     * Last request headers by path. The server's thread writes them and the test reads them, hence
     * the concurrent map.
     */
    private final Map<String, Headers> requests = new ConcurrentHashMap<>();
    /**
     * Holds back any path starting with /gated for up to five seconds, so a test can act before
     * the stream loads. countDown releases it once for good.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Events from the playbackStopped listener, in a copy-on-write list so the callback's appends
     * and the test's reads need no lock.
     */
    private final List<JSObject> events = new CopyOnWriteArrayList<>();
    /**
     * The newest player's controller. Each play call replaces it, so only the last player can be
     * paused or stopped through it.
     */
    private ActivityController<PlayerActivity> controller;

    /** Records the PiP parameters that the system would get. */
    @Implements(Activity.class)
    public static class PipShadow extends ShadowActivity {
        /**
         * Static, so it keeps the parameters of the latest call across activities.
         */
        static PictureInPictureParams last;

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            last = params;
            // Calling through keeps Robolectric's own switch into picture-in-picture, which the
            // PiP test checks.
            return super.enterPictureInPictureMode(params);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.put(path, exchange.getRequestHeaders());
            try {
                // On timeout the request is served anyway.
                if (path.startsWith("/gated")) gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // An SRT path gets one one-second cue; every other path gets the manifest.
            String body = path.endsWith(".srt") ? "1\n00:00:01,000 --> 00:00:02,000\nHi\n"
                : String.format(MPD, path.contains("tall") ? 1080 : 1920, path.contains("tall") ? 1920 : 1080);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** MovieBoxPlayer.play through the bridge of a new MainActivity, then the player it starts. */
    private PlayerActivity play(String options) throws Exception {
        MainActivity main = AppTest.start();
        // The listener is added before play so the stop event of this player is caught. Every
        // notification's data is kept.
        main.getBridge().call("MovieBoxPlayer", "addListener", new JSObject("{\"eventName\":\"playbackStopped\"}"),
            (data, error) -> events.add(data));
        main.getBridge().call("MovieBoxPlayer", "play", new JSObject(options), (data, error) -> { });
        // setup runs create, start and resume on the activity built from the intent that
        // MainActivity started.
        controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return controller.get();
    }

    private static ExoPlayer exo(PlayerActivity activity) throws Exception {
        // Reads the private field named player; renaming that field breaks every test that uses
        // this helper.
        Field field = PlayerActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        return (ExoPlayer) field.get(activity);
    }

    /** Waits until the stream has loaded and plays; the app's clock stands still meanwhile. */
    private static ExoPlayer loaded(PlayerActivity activity) throws Exception {
        ExoPlayer player = exo(activity);
        // Up to 500 steps of 10 ms real sleep, about five seconds in all. idle runs only tasks
        // already due, so the app's clock does not move and positions start at 0 when this
        // returns.
        for (int i = 0; i < 500 && !player.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("stream loaded", player.isPlaying());
        return player;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static PlayerView view(PlayerActivity activity) {
        return activity.findViewById(R.id.player_view);
    }

    private static Button button(PlayerActivity activity, String text) {
        PlayerView view = view(activity);
        // Searches from the last child down, so the newest button with that text wins.
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            View child = view.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) return (Button) child;
        }
        throw new AssertionError("no button " + text);
    }

    private static void touch(View view, int action, long downTime, float x, float y) {
        // The shared down time ties the down and up events into one gesture; the event time is the
        // current uptime.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void doubleTap(View view, float x) {
        // Two taps, with 50 ms of looper time between each event, fall inside the double-tap
        // window.
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            touch(view, MotionEvent.ACTION_DOWN, down, x, 100);
            idle(50);
            touch(view, MotionEvent.ACTION_UP, down, x, 100);
            idle(50);
        }
    }

    private static void swipeUp(View view, float x) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, 400);
        // One move straight up by 30% of the view's height, with no steps in between.
        touch(view, MotionEvent.ACTION_MOVE, down, x, 400 - view.getHeight() * 0.3f);
        touch(view, MotionEvent.ACTION_UP, down, x, 400 - view.getHeight() * 0.3f);
    }

    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void playbackSendsTheGivenHeadersToTheStreamServer() throws Exception {
        ExoPlayer player = loaded(play("{\"manifestUrl\":\"" + url("/wide.mpd") + "\",\"cookie\":\"sid=1\","
            + "\"referer\":\"https://ref/\",\"userAgent\":\"TestUA\",\"title\":\"T\"}"));
        Headers headers = requests.get("/wide.mpd");
        assertEquals("sid=1", headers.getFirst("Cookie"));
        assertEquals("https://ref/", headers.getFirst("Referer"));
        assertEquals("TestUA", headers.getFirst("User-Agent"));
        assertEquals(600_000, player.getDuration());
    }

    @Test
    public void mp4MimeLoadsProgressivelyWithTheFallbackUserAgent() throws Exception {
        ExoPlayer player = loaded(play("{\"manifestUrl\":\"" + url("/wide.mpd") + "\",\"mime\":\"video/mp4\"}"));
        Headers headers = requests.get("/wide.mpd");
        // With an MP4 MIME type the URL is loaded as one progressive file. No cookie is sent, the
        // fallback User-Agent is used, and the manifest's duration is never read.
        assertTrue(headers.getFirst("User-Agent").startsWith("com.community.oneroom/50020121 "));
        assertNull(headers.getFirst("Cookie"));
        assertEquals(C.TIME_UNSET, player.getDuration());
    }

    @Test
    public void eachSubtitleOfTheListIsLoadedAndCounted() throws Exception {
        loaded(play("{\"manifestUrl\":\"" + url("/wide.mpd") + "\",\"subtitles\":[{\"url\":\"" + url("/en.srt")
            + "\",\"name\":\"English\"},{\"url\":\"" + url("/fr.srt") + "\"}]}"));
        assertTrue(requests.containsKey("/en.srt"));
        assertTrue(requests.containsKey("/fr.srt"));
        // The toast counts the subtitle tracks that were added, two here.
        assertEquals("Subs loaded: 2 (CC in gear menu)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubtitleWithoutUrlToastsTheErrorAndPlaybackGoesOn() throws Exception {
        // The second entry has no url, so reading the list fails and the error is shown. No
        // subtitle is used, not even the valid first one.
        loaded(play("{\"manifestUrl\":\"" + url("/wide.mpd") + "\",\"subtitles\":[{\"url\":\"" + url("/en.srt")
            + "\"},{\"name\":\"no url\"}]}"));
        assertTrue(ShadowToast.showedToast("subs parse error: No value for url"));
        assertEquals("No subtitle tracks for this title", ShadowToast.getTextOfLatestToast());
        assertFalse(requests.containsKey("/en.srt"));
    }

    @Test
    public void closingPastThreeSecondsReportsTheWatchProgress() throws Exception {
        String options = "{\"manifestUrl\":\"" + url("/wide.mpd") + "\",\"subjectId\":\"s9\",\"se\":1,\"ep\":4}";
        loaded(play(options));
        // 2.5 s of playing is under the three-second mark, so the stop below sends no event.
        idle(2_500);
        controller.pause().stop();
        assertTrue(events.isEmpty());

        ExoPlayer player = loaded(play(options));
        // Six seconds of app time pass. percent is positionMs * 100 / 600000, so 6000 ms gives
        // 1.0.
        idle(6_000);
        long position = player.getCurrentPosition();
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
        assertFalse(player.isPlaying());
        assertEquals(1, events.size());
        JSObject event = events.get(0);
        assertEquals("s9 1 4 " + position + " 600000 " + position / 6000.0, event.getString("subjectId") + " "
            + event.getInt("se") + " " + event.getInt("ep") + " " + event.getLong("positionMs") + " "
            + event.getLong("durationMs") + " " + event.getDouble("percent"));
    }

    @Test
    public void touchSeeksAdjustsBrightnessAndVolumeAndTogglesControls() throws Exception {
        PlayerActivity activity = play("{\"manifestUrl\":\"" + url("/wide.mpd") + "\"}");
        ExoPlayer player = loaded(activity);
        // Child 0 of the PlayerView takes the gestures below.
        View overlay = view(activity).getChildAt(0);
        int width = overlay.getWidth();
        // A double tap on the right half seeks forward 15 s from 0; one on the left half seeks
        // back 15 s.
        doubleTap(overlay, width * 0.75f);
        long afterForward = player.getCurrentPosition();
        assertEquals(15_000, afterForward, 1_000);
        doubleTap(overlay, width * 0.25f);
        assertEquals(afterForward - 15_000, player.getCurrentPosition(), 1_000);

        // An upward swipe on the left half raises screen brightness; on the right half it raises
        // the music stream volume.
        swipeUp(overlay, width * 0.25f);
        assertEquals(0.975f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        swipeUp(overlay, width * 0.75f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);

        long down = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, down, 10, 10);
        touch(overlay, MotionEvent.ACTION_UP, down, 10, 10);
        // A single tap takes effect once 400 ms of looper time have passed.
        idle(400);
        assertTrue(view(activity).isControllerFullyVisible());
        assertEquals(View.VISIBLE, button(activity, "ROTATE").getVisibility());
    }

    @Test
    public void dpadSeeksWhileControlsAreHiddenAndMovesFocusIntoThem() throws Exception {
        PlayerActivity activity = play("{\"manifestUrl\":\"" + url("/wide.mpd") + "\"}");
        ExoPlayer player = loaded(activity);
        // With the controls hidden, right, right, left moves from 0 to 30 s and back to 15 s.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(15_000, player.getCurrentPosition(), 100);

        // Up shows the controls and puts focus on REWIND. From then on, right moves focus and no
        // longer seeks.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        idle(0);
        assertTrue(view(activity).isControllerFullyVisible());
        View focused = view(activity).findFocus();
        assertEquals("REWIND", ((Button) focused).getText().toString());
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(15_000, player.getCurrentPosition(), 100);

        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPlaying());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPlaying());
    }

    @Test
    public void tallVideoLocksPortraitUnlessTheUserRotated() throws Exception {
        PlayerActivity activity = play("{\"manifestUrl\":\"" + url("/tall.mpd") + "\"}");
        loaded(activity);
        // A 1080 by 1920 video locks the screen to portrait once loaded.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity = play("{\"manifestUrl\":\"" + url("/gated-tall.mpd") + "\"}");
        // Both ROTATE clicks happen while the gated manifest is held back. The first asks for
        // portrait, and after the second the loaded tall video stays in sensor landscape instead
        // of locking to portrait.
        button(activity, "ROTATE").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        button(activity, "ROTATE").performClick();
        gate.countDown();
        loaded(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Five seconds of play is past the three-second mark, so closing with the ✕ button sends
        // exactly one event.
        idle(5_000);
        button(activity, "\u2715").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, events.size());
    }

    @Test
    public void firstBackHidesTheControlsTheNextLeaves() throws Exception {
        PlayerActivity activity = play("{\"manifestUrl\":\"" + url("/wide.mpd") + "\"}");
        // With the controls showing, the first back only hides them. The second finishes the
        // player and sets justExitedViaBack.
        view(activity).showController();
        activity.onBackPressed();
        assertFalse(view(activity).isControllerFullyVisible());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(PlayerActivity.justExitedViaBack());
    }

    @Test
    public void leavingEntersPictureInPictureAndPlaybackGoesOn() throws Exception {
        PlayerActivity activity = play("{\"manifestUrl\":\"" + url("/wide.mpd") + "\"}");
        ExoPlayer player = loaded(activity);
        // Leaving by user action enters picture-in-picture with the video's 1920:1080 aspect
        // ratio.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(new Rational(1920, 1080), PipShadow.last.getAspectRatio());
        // Called by hand to deliver the mode change. In picture-in-picture the controls stay
        // hidden and ROTATE is gone.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        view(activity).showController();
        assertFalse(view(activity).isControllerFullyVisible());
        assertEquals(View.GONE, button(activity, "ROTATE").getVisibility());
        // Stopping in picture-in-picture neither finishes the activity nor pauses playback.
        controller.pause().stop();
        assertFalse(activity.isFinishing());
        assertTrue(player.isPlaying());
    }
}
