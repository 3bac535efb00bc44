// Stand-in for Media3's PlayerView (a renderer, not served here): draws no video; it holds the
// controller, a row of buttons that act on the player, shown on request and hidden after a timeout.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * The controller appears only through showController(); unlike Media3, touches and D-pad keys do
 * not show it.
 */
public class PlayerView extends FrameLayout {
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final LinearLayout controller;
    private final Button rewindButton;
    private final Button fastForwardButton;
    private final Button subtitleButton;
    private final Runnable hideAction = this::hideController;
    private ExoPlayer player;
    private ControllerVisibilityListener visibilityListener;
    private int controllerShowTimeoutMs = 5_000;
    private boolean useController = true;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new LinearLayout(context);
        controller.setId(R.id.exo_controller);
        controller.setGravity(Gravity.CENTER);
        controller.setVisibility(GONE);
        rewindButton = addButton("REWIND", () -> player.seekBack());
        addButton("PLAY/PAUSE", () -> {
            if (player.isPlaying()) player.pause(); else player.play();
        });
        fastForwardButton = addButton("FORWARD", () -> player.seekForward());
        // Toggles all text tracks off or on in one tap, where Media3 opens a menu of subtitle
        // tracks.
        subtitleButton = addButton("SUBTITLES", () -> {
            TrackSelectionParameters p = player.getTrackSelectionParameters();
            boolean off = p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
            player.setTrackSelectionParameters(p.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !off).build());
        });
        subtitleButton.setVisibility(GONE);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private Button addButton(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setFocusable(true);
        button.setOnClickListener(v -> {
            if (player != null) action.run();
        });
        controller.addView(button);
        return button;
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    public void setResizeMode(int resizeMode) {
        // The value is stored only and no layout uses it, while Media3 applies it to its content
        // frame.
        this.resizeMode = resizeMode;
    }

    public void setShowSubtitleButton(boolean show) {
        subtitleButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowFastForwardButton(boolean show) {
        fastForwardButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowRewindButton(boolean show) {
        rewindButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setControllerShowTimeoutMs(int timeoutMs) {
        controllerShowTimeoutMs = timeoutMs;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Off: the controller is hidden and stays hidden. */
    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public boolean isControllerFullyVisible() {
        return controller.getVisibility() == VISIBLE;
    }

    public void showController() {
        if (!useController) return;
        setControllerVisibility(VISIBLE);
        removeCallbacks(hideAction);
        if (controllerShowTimeoutMs > 0) postDelayed(hideAction, controllerShowTimeoutMs);
    }

    public void hideController() {
        removeCallbacks(hideAction);
        setControllerVisibility(GONE);
    }

    private void setControllerVisibility(int visibility) {
        if (controller.getVisibility() == visibility) return;
        controller.setVisibility(visibility);
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(visibility);
    }
}
