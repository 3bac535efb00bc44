package app.renbevik.direct;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge entre le WebView Capacitor et l'Activity native PlayerActivity.
 *
 * Côté JS :
 *   const { MovieBoxPlayer } = window.Capacitor.Plugins;
 *   await MovieBoxPlayer.play({ manifestUrl, cookie, referer, title });
 */
@CapacitorPlugin(name = "MovieBoxPlayer")
public class MovieBoxPlayerPlugin extends Plugin {

    @PluginMethod
    public void play(PluginCall call) {
        String manifestUrl = call.getString("manifestUrl");
        String cookie = call.getString("cookie", "");
        String referer = call.getString("referer", "");
        String title = call.getString("title", "RenbeVik");
        String userAgent = call.getString("userAgent", "");
        // Optional external subtitle tracks, passed on as a JSON string.
        String subtitlesJson = "[]";
        try {
            JSArray subs = call.getArray("subtitles");
            if (subs != null) subtitlesJson = subs.toString();
        } catch (Exception ignored) {}
        // Watch-progress tracking (optional): lets the native player report
        // position back on stop.
        // mime lets the native player pass the exact file type to ExoPlayer
        // (e.g. video/webm for WebM streams) when the URL has no extension.
        String subjectId = call.getString("subjectId", "");
        int se = call.getInt("se", 0);
        int ep = call.getInt("ep", 0);
        String mime = call.getString("mime", "");

        if (manifestUrl == null || manifestUrl.isEmpty()) {
            call.reject("manifestUrl required");
            return;
        }

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("manifestUrl", manifestUrl);
        intent.putExtra("cookie", cookie);
        intent.putExtra("referer", referer);
        intent.putExtra("title", title);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("subtitles", subtitlesJson);
        intent.putExtra("subjectId", subjectId);
        intent.putExtra("se", se);
        intent.putExtra("ep", ep);
        intent.putExtra("mime", mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);

        call.resolve();
    }

    // ── Watch-progress event sink ─────────────────────────────────────────
    // PlayerActivity reports final playback position through this static
    // hook (set on plugin load). It emits a `playbackStopped` event to the
    // frontend listeners.
    static MovieBoxPlayerPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    static void emitPlaybackStopped(String subjectId, int se, int ep, long positionMs, long durationMs) {
        MovieBoxPlayerPlugin p = instance;
        if (p == null) return;
        double percent = durationMs > 0 ? Math.min(100.0, positionMs * 100.0 / durationMs) : 0;
        JSObject data = new JSObject();
        data.put("subjectId", subjectId);
        data.put("se", se);
        data.put("ep", ep);
        data.put("positionMs", (double) positionMs);
        data.put("durationMs", (double) durationMs);
        data.put("percent", percent);
        p.notifyListeners("playbackStopped", data);
    }
}
