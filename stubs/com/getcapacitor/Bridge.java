// Stand-in for Capacitor's Bridge: a WebView on the web bundle, and the plugins that the page
// calls by name, as Capacitor.Plugins.Name.method(options) would.
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        webView = new WebView(activity);
        activity.setContentView(webView);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.context = activity;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + c.getName(), e);
            }
        }
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    public WebView getWebView() {
        return webView;
    }

    /** Serves the web bundle from this folder instead of the APK's assets. */
    public void setServerBasePath(String path) {
        // Loads a file URL directly, while Capacitor keeps its own origin and serves the folder
        // through its local server.
        webView.loadUrl(Uri.fromFile(new File(path, "index.html")).toString());
    }

    /** Runs pluginName.methodName(options); the result or reject message goes to listener. */
    public void call(String pluginName, String methodName, JSObject options, PluginCall.Listener listener) {
        PluginCall call = new PluginCall(options, listener);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            // Runs on the caller's thread, where Capacitor dispatches plugin methods on its own
            // background handler thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            call.reject(String.valueOf(cause.getMessage()));
        }
    }
}
