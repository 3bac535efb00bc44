// Stand-in for Capacitor's PluginCall: one call from the web page, with its options; what the
// plugin resolves or rejects goes back to the caller's Listener.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
    public interface Listener {
        /** data is the resolved value, or null with the reject message in error. */
        void onResult(JSObject data, String error);
    }

    private final JSObject data;
    private final Listener listener;

    public PluginCall(JSObject data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public JSArray getArray(String name) throws JSONException {
        Object value = data.opt(name);
        return value instanceof JSONArray ? new JSArray(value.toString()) : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.onResult(result, null);
    }

    public void reject(String message) {
        listener.onResult(null, message);
    }
}
