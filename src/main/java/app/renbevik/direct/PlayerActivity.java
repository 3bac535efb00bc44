/*
 * Plays one streaming URL taken from the launching intent in a full-screen Media3 ExoPlayer, with
 * cookie, referer and user-agent headers on every HTTP request and optional SubRip subtitle tracks
 * parsed from a JSON extra. onCreate builds the player, the media source and the overlay views.
 * Touch gestures, D-pad and media keys, and the ROTATE and CLOSE buttons all drive the same
 * player, feedback bubble and orientation state. Orientation follows the video's shape until the
 * user rotates by hand. Pressing home enters picture-in-picture; otherwise onStop, onDestroy and
 * the close button all end in reportAndRelease, which reports the stop position once and releases
 * the player.
 */
package app.renbevik.direct;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ExoPlayer (Media3) activity. Plays the manifest URL passed in the intent
 * directly, sending Cookie/Referer/User-Agent as HTTP request headers.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Intent extra keys that callers must use. Playback needs only the manifest URL; when the
     * others are missing, cookie and referer are left out, a fixed User-Agent is sent, the type
     * falls back to a DASH manifest and the title becomes "".
     */
    public static final String EXTRA_MANIFEST_URL   = "manifestUrl";
    public static final String EXTRA_COOKIE         = "cookie";
    public static final String EXTRA_REFERER        = "referer";
    public static final String EXTRA_TITLE          = "title";
    public static final String EXTRA_USER_AGENT     = "userAgent";
    public static final String EXTRA_MIME           = "mime";
    public static final String EXTRA_SUBTITLES      = "subtitles"; // JSON array url+name
    public static final String EXTRA_SUBJECT_ID     = "subjectId";
    public static final String EXTRA_SE             = "se";
    public static final String EXTRA_EP             = "ep";

    private ExoPlayer player;
    private PlayerView playerView;
    private AudioManager audioManager;
    private TextView gestureBubble;
    private Button rotateBtn, closeBtn;

    /**
     * Used both as the player's seek-back and seek-forward increment, so the "+15s"/"-15s" bubble
     * labels match what seekBack/seekForward actually do.
     */
    private static final long SKIP_MS = 15_000;
    /**
     * These identify the item only for the playback-stopped report in reportAndRelease. A missing
     * subject extra replaces the "" default with null.
     */
    private String subjectId = ""; private int se = 0, ep = 0;
    /**
     * Set on the first reportAndRelease call, so the later calls from the close button, onStop and
     * onDestroy report and release nothing a second time.
     */
    private boolean reported = false;
    // True once the source is portrait video, or the user explicitly rotates
    // to portrait; the screen orientation is then locked to portrait.
    private boolean verticalVideo = false;
    /**
     * Set by the ROTATE button; from then on onVideoSizeChanged returns at once and never changes
     * the orientation again.
     */
    private boolean userOrientationOverride = false;
    // Swipe sessions read the "current value" once, at swipe start, so a new read
    // doesn't fight the value we're mid-changing.
    private float brightnessAtSwipeStart = -1f;
    /**
     * -1 means "not read yet in this swipe"; the ACTION_MOVE branch fills it on the first vertical
     * move and resets it when a new vertical swipe starts.
     */
    private int volumeAtSwipeStart = -1;
    /**
     * Delayed hiding of the bubble goes through this main-looper handler. The single runnable
     * instance lets removeCallbacks cancel a pending hide before a new one is posted, so a fresh
     * bubble is not cut short.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideBubbleRunnable = () -> { if (gestureBubble != null) gestureBubble.setVisibility(View.INVISIBLE); };
    /**
     * swipingVertical latches true once a move qualifies as vertical and stays true until the
     * finger lifts. The start coordinates come from ACTION_DOWN.
     */
    private boolean swipingVertical = false;
    private float swipeStartX = 0, swipeStartY = 0;

    // Time of the last exit via back, read by justExitedViaBack().
    private static volatile long sExitBackAtMs = 0L;

    /**
     * True for 800 ms after a back-exit. For example, a back press at uptime 10 000 makes this
     * true until 10 799. Because the timestamp is static, it can still be read after this activity
     * has finished.
     */
    static boolean justExitedViaBack() {
        return SystemClock.uptimeMillis() - sExitBackAtMs < 800L;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as the player window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts in landscape, with the sensor choosing which side, before the video size is
        // known; onVideoSizeChanged may switch to portrait later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.activity_player);
        hideSystemBars();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // All extras are read once here. getStringExtra returns null for absent keys, which each
        // later use checks for.
        String manifestUrl  = getIntent().getStringExtra(EXTRA_MANIFEST_URL);
        String cookie       = getIntent().getStringExtra(EXTRA_COOKIE);
        String referer      = getIntent().getStringExtra(EXTRA_REFERER);
        String title        = getIntent().getStringExtra(EXTRA_TITLE);
        String userAgent    = getIntent().getStringExtra(EXTRA_USER_AGENT);
        String subtitlesJson = getIntent().getStringExtra(EXTRA_SUBTITLES);
        subjectId = getIntent().getStringExtra(EXTRA_SUBJECT_ID);
        se = getIntent().getIntExtra(EXTRA_SE, 0);
        ep = getIntent().getIntExtra(EXTRA_EP, 0);
        String mime         = getIntent().getStringExtra(EXTRA_MIME);

        // Headers are sent with every manifest and segment request.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(20_000)
                .setDefaultRequestProperties(buildHeaders(cookie, referer, userAgent));

        // setBufferDurationsMs takes min buffer, max buffer, buffer needed to start playback and
        // buffer needed after a rebuffer, here 30 s, 120 s, 1.5 s and 3 s.
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
            .setSeekBackIncrementMs(SKIP_MS).setSeekForwardIncrementMs(SKIP_MS)
            .setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30_000, 120_000, 1_500, 3_000).build())
            .build();

        // A null or empty mime becomes the DASH manifest type, and a null title becomes "", so the
        // builder never gets null for either.
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(manifestUrl)
            .setMimeType((mime != null && !mime.isEmpty()) ? mime : MimeTypes.APPLICATION_MPD)
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(title == null ? "" : title).build());

        // Subtitle tracks: parse the JSON list passed in and build a
        // SubtitleConfiguration per track.
        int subCount = 0;
        // Each array element needs a "url" string (getString throws without it) and may have a
        // "name". Any exception drops every parsed track, because setSubtitleConfigurations runs
        // only after the loop; a toast then shows the error and subCount stays 0.
        if (subtitlesJson != null && !subtitlesJson.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(subtitlesJson);
                ArrayList<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // Every track is typed as SubRip and flagged as a default selection, so the
                    // player may pick one without the user opening the CC menu.
                    subs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(o.getString("url")))
                        .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                        .setLabel(o.optString("name", "Subtitles"))
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build());
                }
                itemBuilder.setSubtitleConfigurations(subs);
                subCount = subs.size();
            } catch (Exception e) {
               Toast.makeText(this, "subs parse error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Anything not declared as MP4 or HLS is played as DASH.
        boolean assumeDash = !MimeTypes.VIDEO_MP4.equals(mime) && !MimeTypes.APPLICATION_M3U8.equals(mime);
        MediaItem mediaItem = itemBuilder.build();
        // A null mime, for example, is neither MP4 nor M3U8, so a DashMediaSource is built. Both
        // factories reuse httpFactory, so the headers reach these requests too.
        BaseMediaSource mediaSource = assumeDash
                ? new DashMediaSource.Factory(httpFactory).createMediaSource(mediaItem)
                : new ProgressiveMediaSource.Factory(httpFactory).createMediaSource(mediaItem);

        playerView = findViewById(R.id.player_view);
        // Text tracks are enabled just after this, so the subtitle button in the controller has
        // tracks to offer.
        playerView.setPlayer(player);
        // Enable text tracks and expose a CC button in the controls.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
            .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build());
        playerView.setShowSubtitleButton(true);
        playerView.setShowFastForwardButton(true);
        playerView.setShowRewindButton(true);
        // The controller hides itself after 3.5 s without interaction, and the visibility listener
        // below hides ROTATE and CLOSE with it.
        playerView.setControllerShowTimeoutMs(3500);
        // Our own ROTATE/CLOSE buttons follow the controller's visibility.
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override public void onVisibilityChanged(int visibility) {
                // In PiP the buttons stay hidden even if the controller reports itself visible.
                boolean shown = visibility == View.VISIBLE && !isInPictureInPictureMode();
                if (rotateBtn != null) rotateBtn.setVisibility(shown ? View.VISIBLE : View.GONE);
                if (closeBtn != null) closeBtn.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        });

        // Lock the screen to portrait once the video turns out to be vertical.
        player.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (userOrientationOverride || verticalVideo) return; // user choice / already portrait: keep locked
                // Effective size accounts for rotation metadata. For example, 1920x1080 with 90°
                // unapplied rotation gives w=1080 and h=1920, which is taller than wide, so the
                // screen switches to portrait.
                int w, h; // effective dims after rotation
                if (size.unappliedRotationDegrees == 90 || size.unappliedRotationDegrees == 270) {
                    w = size.height; h = size.width;
                } else { w = size.width; h = size.height; }
                // The raw width check rejects an empty size. Only landscape-to-portrait is
                // triggered here; a later wide size never switches back.
                if (h > w && size.width > 0) {
                    // applyOrientation sets verticalVideo, so the early return above stops any
                    // further automatic changes.
                    runOnUiThread(() -> applyOrientation(true, "vertical"));
                }
            }
        });

        // The gesture overlay is inserted first, at child index 0. ROTATE and CLOSE are then
        // appended as later children of the PlayerView.
        installGestureLayer();
        installRotateButton();
        installCloseButton();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // The first back press only hides the fully visible controller; a later press
                // exits.
                if (playerView != null && playerView.isControllerFullyVisible()) {
                    playerView.hideController();
                } else {
                    // The timestamp is recorded before exiting so justExitedViaBack sees it. The
                    // callback disables itself so the re-dispatched back press reaches the default
                    // handling instead of looping into this callback, then re-enables itself.
                    sExitBackAtMs = SystemClock.uptimeMillis();
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // The player starts loading and playing immediately; the subtitle toast below only reports
        // the count parsed above.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);

        if (subCount > 0) {
            Toast.makeText(this, "Subs loaded: " + subCount + " (CC in gear menu)", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "No subtitle tracks for this title", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lock screen orientation: SCREEN_ORIENTATION_PORTRAIT for vertical video,
     * SENSOR_LANDSCAPE otherwise. The resize mode is always RESIZE_MODE_FIT.
     */
    private void applyOrientation(boolean vertical, String toastMsg) {
        // verticalVideo is also read by onUserLeaveHint for the PiP aspect ratio and by
        // onVideoSizeChanged to stop further automatic changes.
        verticalVideo = vertical;
        setRequestedOrientation(vertical ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                             : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The bubble sits at the horizontal centre (fraction 0.5); a null message skips it.
        if (toastMsg != null) showBubble(toastMsg, 0.5f);
    }

    /**
     * Plain close button installed on the player overlay, top-left.
     * Click -> report + finish.
     */
    private void installCloseButton() {
        closeBtn = new Button(this);
        closeBtn.setText("\u2715");
        closeBtn.setTextColor(0xFFFFFFFF);
        closeBtn.setBackground(getResources().getDrawable(R.drawable.gesture_bubble));
        // 44 dp is converted to pixels for the current density; at a density of 2.0 that is 88 px
        // square.
        int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
            getResources().getDisplayMetrics());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(side, side, android.view.Gravity.TOP | android.view.Gravity.START);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
            getResources().getDisplayMetrics());
        lp.setMargins(margin, margin, 0, 0);
        closeBtn.setLayoutParams(lp);
        closeBtn.setElevation(12f);
        // Starts hidden; only the controller visibility listener and onPictureInPictureModeChanged
        // make it visible.
        closeBtn.setVisibility(View.GONE);
        // The player is reported and released before finish, so the position is read while the
        // player still exists; the later onStop and onDestroy calls then find reported already
        // true.
        closeBtn.setOnClickListener(v -> { reportAndRelease(); finish(); });
        playerView.addView(closeBtn);
    }

    /** Floating top-right rotate button, built the same way as the close button. */
    private void installRotateButton() {
        rotateBtn = new Button(this);
        rotateBtn.setText("ROTATE");
        rotateBtn.setAllCaps(true);
        rotateBtn.setTextColor(0xFFFFFFFF);
        rotateBtn.setBackground(getResources().getDrawable(R.drawable.gesture_bubble));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.END);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
            getResources().getDisplayMetrics());
        lp.setMargins(0, margin, margin, 0);
        rotateBtn.setLayoutParams(lp);
        rotateBtn.setVisibility(View.GONE);
        rotateBtn.setElevation(12f);
        rotateBtn.setOnClickListener(v -> {
            // Flip orientation only (not resize). Tapping marks it as a user
            // choice so onVideoSizeChanged won't override it.
            boolean toPortrait = getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            userOrientationOverride = true;
            applyOrientation(toPortrait, toPortrait ? "portrait" : "landscape");
        });
        playerView.addView(rotateBtn);
    }

    /**
     * Gesture overlay: a transparent view inside the PlayerView that captures
     * touches and converts them into:
     *   - single tap: toggle player controls
     *   - double tap on left half / right half: -15s / +15s seek
     *   - vertical swipe on the right half: volume
     *   - vertical swipe on the left half: brightness
     * Feedback is shown on a translucent "bubble".
     */
    private void installGestureLayer() {
        // A full-size transparent frame that receives the touch gestures and holds the feedback
        // bubble.
        final android.view.ViewGroup overlay = new FrameLayout(this);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.addView(overlay, 0);

        gestureBubble = new TextView(this);
        gestureBubble.setTextColor(0xFFFFFFFF);
        gestureBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        gestureBubble.setTypeface(null, android.graphics.Typeface.BOLD);
        gestureBubble.setGravity(android.view.Gravity.CENTER);
        gestureBubble.setBackgroundResource(R.drawable.gesture_bubble);
        // Padding is in raw pixels, so the bubble's inset varies with screen density.
        gestureBubble.setPadding(28, 20, 28, 20);
        gestureBubble.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
        overlay.addView(gestureBubble, bp);

        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // Toggle controller visibility.
                if (playerView.isControllerFullyVisible()) {
                    playerView.hideController();
                } else {
                    playerView.showController();
                }
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // After reportAndRelease sets player to null, a double tap is consumed and does
                // nothing.
                if (player == null) return true;
                float x = e.getX();
                int w = overlay.getWidth();
                // Split at the overlay's midpoint. For example, width 1000 and x=700 seeks forward
                // and shows the bubble at three quarters across.
                if (x > w / 2f) {
                    player.seekForward();
                    showBubble("+15s", 0.75f);
                } else {
                    player.seekBack();
                    showBubble("-15s", 0.25f);
                }
                return true;
            }
        });

        overlay.setOnTouchListener((v, ev) -> {
            // Delegate to the GestureDetector first so single/double taps fire.
            detector.onTouchEvent(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeStartX = ev.getX(); swipeStartY = ev.getY();
                    swipingVertical = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getX() - swipeStartX, dy = ev.getY() - swipeStartY;
                    // A move becomes a vertical swipe once |dy| exceeds 40 px and 1.5 times |dx|.
                    // For example, dy=60 and dx=30 qualifies, since 60 > 45.
                    if (!swipingVertical && Math.abs(dy) > 40 && Math.abs(dy) > Math.abs(dx) * 1.5f) {
                        swipingVertical = true;
                        // The baselines are cleared so the first vertical move re-reads the
                        // current brightness and volume.
                        brightnessAtSwipeStart = -1f; volumeAtSwipeStart = -1;
                    }
                    if (swipingVertical) {
                        // Vertical swipe: left half brightness, right half volume.
                        boolean left = swipeStartX < playerView.getWidth() / 2f;
                        float range = playerView.getHeight() * 0.6f;
                        // A swipe of 60% of the view height is the full range, and upward is
                        // positive. For example, height 1000 gives range 600, and dy=-300 gives
                        // delta01=0.5.
                        float delta01 = Math.max(-1f, Math.min(1f, (-dy) / range)); // up = +
                        if (left) {
                            // A window brightness of 0 or below, as when the system brightness is
                            // followed, starts from 0.5. The 0.05 floor keeps the screen from
                            // going fully dark.
                            if (brightnessAtSwipeStart < 0) {
                                brightnessAtSwipeStart = Math.max(0.05f,
                                    getWindow().getAttributes().screenBrightness > 0
                                      ? getWindow().getAttributes().screenBrightness : 0.5f);
                            }
                            // Scaling by 0.95 lets a full swipe cover the 0.05–1 range. For
                            // example, baseline 0.5 plus 0.5×0.95 gives 0.975, shown as 98%.
                            float nb = Math.max(0.05f, Math.min(1f, brightnessAtSwipeStart + delta01 * 0.95f));
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness = nb;
                            getWindow().setAttributes(lp);
                            showBubble("brightness " + Math.round(nb * 100) + "%", 0.25f);
                        } else {
                            int maxV = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // Volume is handled as a percentage of the stream maximum. For
                            // example, with a maximum of 15 and a current level of 6 the baseline
                            // is 40%; delta01=0.5 gives 90%, and round(15×0.9)=14 is set.
                            if (volumeAtSwipeStart < 0) volumeAtSwipeStart =
                                Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / maxV);
                            int nv = Math.max(0, Math.min(100, Math.round(volumeAtSwipeStart + delta01 * 100)));
                            // A flags value of 0 changes the level without showing the system
                            // volume panel.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(maxV * nv / 100f), 0);
                            showBubble("volume " + nv + "%", 0.75f);
                        }
                        // Once a swipe is vertical, move events are consumed here.
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The bubble hides 450 ms after the finger lifts, replacing any longer hide
                    // already pending.
                    swipingVertical = false;
                    uiHandler.removeCallbacks(hideBubbleRunnable);
                    uiHandler.postDelayed(hideBubbleRunnable, 450);
                    break;
            }
            // Every event reaching the overlay is consumed, including the taps it turns into
            // controller toggles.
            return true;
        });
    }

    /** Show the floating bubble briefly at horizontal fraction x∈[0,1]. */
    private void showBubble(String text, float xFrac) {
        // Does nothing before the overlay views exist.
        if (gestureBubble == null || playerView == null) return;
        gestureBubble.setText(text);
        gestureBubble.setVisibility(View.VISIBLE);
        gestureBubble.animate().cancel();
        // Translation is relative to the centred position. For example, width 2000 and xFrac 0.75
        // gives 1500 − 1000 = 500 px to the right.
        float tx = (playerView.getWidth() * xFrac) - (playerView.getWidth() / 2f);
        gestureBubble.setTranslationX(tx);
        uiHandler.removeCallbacks(hideBubbleRunnable);
        // Each call restarts the 650 ms hide timer, so repeated gestures keep the bubble on
        // screen.
        uiHandler.postDelayed(hideBubbleRunnable, 650);
    }

    /**
     * Remote / keyboard controls:
     *
     *   - Left / Right:   -15s / +15s seek while the controller is hidden
     *   - Up / Down:      show the controller and focus its first control
     *   - DPAD_CENTER / ENTER: show the controller, or move focus into it,
     *                     otherwise default handling
     *   - Media keys:     play/pause, play, pause, FF/RW and skip forward/backward
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After release, keys fall through to default handling because player is null.
        if (player == null || playerView == null) return super.onKeyDown(keyCode, event);
        // Read once before handling, so show/hide decisions use the state at the moment the key
        // went down.
        boolean ctrlVisible = playerView.isControllerFullyVisible();

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                player.play();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                player.pause();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                if (player.isPlaying()) player.pause(); else player.play();
                // Toggling play also brings up the controls so the new play state can be seen.
                if (!ctrlVisible) showControlsForKeyboard();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD: {
                player.seekBack();
                showBubble("-15s", 0.25f);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD: {
                player.seekForward();
                showBubble("+15s", 0.75f);
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!ctrlVisible) { player.seekBack(); showBubble("-15s", 0.25f); return true; }
                // With the controller visible, left/right go to the default handling, which moves
                // focus between controls instead of seeking.
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!ctrlVisible) { player.seekForward(); showBubble("+15s", 0.75f); return true; }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!ctrlVisible) { showControlsForKeyboard(); return true; }
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                if (!ctrlVisible) { showControlsForKeyboard(); return true; }
                // The first press shows the controls, the second moves focus into them, and only
                // then does the key activate the focused control.
                if (!focusIsInsideController()) { focusFirstControllerControl(); return true; }
                return super.onKeyDown(keyCode, event);
            }

            default: return super.onKeyDown(keyCode, event);
        }
    }

    /** Shows the controller and moves focus into it once the posted call runs. */
    private void showControlsForKeyboard() {
        playerView.showController();
        // Posting defers the focus search until after showController's pending layout, when the
        // controls are shown and can take focus.
        playerView.post(this::focusFirstControllerControl);
    }

    private boolean focusIsInsideController() {
        View f = playerView.findFocus();
        if (f == null || f == playerView) return false;
        // Walks up from the focused view. Reaching the PlayerView before the exo_controller
        // container means the focus is elsewhere inside the player, not in its controls.
        for (ViewParent p = f.getParent(); p != null; p = p.getParent()) {
            if (p == playerView) return false;   // focus stayed on the surface
            if (p instanceof View && ((View) p).getId() == androidx.media3.ui.R.id.exo_controller) return true;
        }
        return false;
    }

    private void focusFirstControllerControl() {
        View ctrl = playerView.findViewById(androidx.media3.ui.R.id.exo_controller);
        if (ctrl == null) return;
        // Finding nothing leaves focus unchanged.
        View target = firstFocusable(ctrl);
        if (target != null) target.requestFocus();
    }

    private static View firstFocusable(View v) {
        // Depth-first, parent before children, so a focusable container wins over its children.
        // Hidden or disabled views are skipped, but their children are still searched.
        if (v.isShown() && v.isFocusable() && v.isEnabled()) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = firstFocusable(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static Map<String, String> buildHeaders(String cookie, String referer, String userAgent) {
        Map<String, String> h = new HashMap<>();
        // Empty strings are treated as absent, so Cookie and Referer are sent only with content,
        // while a User-Agent is always sent and falls back to the fixed string below.
        if (cookie != null && !cookie.isEmpty()) h.put("Cookie", cookie);
        if (referer != null && !referer.isEmpty()) h.put("Referer", referer);
        h.put("User-Agent", (userAgent == null || userAgent.isEmpty())
            ? "com.community.oneroom/50020121 (Linux; U; Android 13; 23078RKD5C; Build/TQ2A.230405.003; Cronet/135.0.7012.3)"
            : userAgent);
        return h;
    }

    private void hideSystemBars() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Lets content extend into display cutout areas on the short edges. The flags below hide
        // both bars and keep them hidden again after a swipe reveals them.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * System bars can reappear while the window lacks focus, so they are hidden again whenever
     * focus returns.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemBars(); }

    /** Report playback stop and release the player — once. */
    private void reportAndRelease() {
        if (reported || player == null) return;
        // Set before anything that can throw, so a failed report still counts and is not retried.
        reported = true;
        try {
            long pos = player.getCurrentPosition(), dur = player.getDuration();
            // Playback of 3 s or less is not reported. An unknown duration, which is negative, is
            // sent as 0; any exception from the report is swallowed so the release below still
            // runs.
            if (pos > 3000) MovieBoxPlayerPlugin.emitPlaybackStopped(subjectId, se, ep, pos, Math.max(dur, 0));
        } catch (Exception ignored) {}
        // The view is detached before release, and player is nulled so later keys, taps and leave
        // hints see no player.
        if (playerView != null) playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /**
     * Picture-in-Picture: when the user leaves the activity (home/recents),
     * drop into PiP instead of stopping.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Skipped after release or when already in PiP.
        if (player == null || isInPictureInPictureMode()) return;
        try {
            // Portrait video → 9:16 PiP window; otherwise the video's own
            // aspect ratio, or 16:9 when it isn't known yet.
            Rational aspect = verticalVideo
                ? new Rational(9, 16)
                : (player.getVideoSize().height > 0
                    ? new Rational(player.getVideoSize().width, player.getVideoSize().height)
                    : new Rational(16, 9));
            // For example, a 1920x1080 landscape video gives a 1920:1080 window. An exception from
            // the builder or the mode change is caught and the activity leaves normally.
            PictureInPictureParams params =
                new PictureInPictureParams.Builder().setAspectRatio(aspect).build();
            enterPictureInPictureMode(params);
        } catch (Exception ignored) {
            // PiP not available: leave normally.
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // Controls are unusable in the small PiP window, so they are turned off there and restored
        // on exit; ROTATE/CLOSE show again only while the controller does.
        if (playerView != null) playerView.setUseController(!inPip);
        // The buttons reappear on leaving PiP only if the controller is fully visible at that
        // moment; otherwise the visibility listener shows them later.
        boolean shown = !inPip && playerView != null && playerView.isControllerFullyVisible();
        if (rotateBtn != null) rotateBtn.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (closeBtn != null) closeBtn.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    // In PiP the player keeps running; it is released in onDestroy instead.
    @Override protected void onStop() {
        super.onStop();
        // In PiP the window is still visible, so playback continues until onDestroy. Otherwise,
        // leaving the screen reports, releases and finishes the activity.
        if (isInPictureInPictureMode()) return;
        reportAndRelease();
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Covers ways out that skip the non-PiP path in onStop, such as closing the PiP window;
        // the reported flag turns repeat calls into no-ops.
        reportAndRelease();
    }
}
