package app.renbevik.direct;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.io.File;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins BEFORE super.onCreate so the bridge picks them up
        // when it is created.
        registerPlugin(MovieBoxPlayerPlugin.class);
        registerPlugin(OtaPlugin.class); // remote UI update (OTA)
        registerPlugin(TvPlugin.class);
        super.onCreate(savedInstanceState);

        // Hardware Back navigates WITHIN the app: go back through the
        // WebView's history. A Back that just closed the native player is
        // swallowed here. When we're already at the root, fall through to the
        // normal Activity back (which minimizes/exits the app).
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!PlayerActivity.justExitedViaBack() && !goBackIfPossible()) {
                    // At root: replicate default behavior (leave the activity).
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Serve a previously-OTA'd bundle (if any).
        // Only for RELEASE (non-debuggable) builds: debug builds keep serving
        // the APK assets.
        File dist = OtaPlugin.otaDist(this);
        if (!OtaPlugin.isDebuggable(this) && new File(dist, "index.html").exists()) {
            bridge.setServerBasePath(dist.getAbsolutePath());
            bridge.getWebView().clearCache(true);
        }
    }

    /** Navigate the SPA back via WebView history. Returns true if it moved. */
    private boolean goBackIfPossible() {
        WebView wv = (bridge != null) ? bridge.getWebView() : null;
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return false;
    }

    // Paths that still route through onBackPressed keep the same behavior.
    @Override
    public void onBackPressed() {
        if (!PlayerActivity.justExitedViaBack() && !goBackIfPossible()) super.onBackPressed();
    }
}
