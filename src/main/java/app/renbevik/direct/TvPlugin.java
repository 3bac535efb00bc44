package app.renbevik.direct;

import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Reports whether this build is running on Android TV / Google TV.
// Checks both the Leanback system feature and the UI mode (4 = television).
@CapacitorPlugin(name = "Tv")
public class TvPlugin extends Plugin {

    @PluginMethod
    public void isTv(PluginCall call) {
        boolean leanback = getContext().getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_LEANBACK
        );
        // uiMode also carries night-mode bits, so the mask keeps only the device-type bits before
        // the comparison.
        int uiMode = getContext().getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_TYPE_MASK;
        boolean isTelevision = uiMode == Configuration.UI_MODE_TYPE_TELEVISION;

        JSObject ret = new JSObject();
        // Either signal alone counts as TV, and the call always resolves with a boolean.
        ret.put("tv", leanback || isTelevision);
        call.resolve(ret);
    }
}
