// Stand-in for Capacitor's Plugin base class: the context it runs in, load(), and the event
// listeners the web page adds.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    Context context;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public Context getContext() {
        return context;
    }

    public void load() {
    }

    /** Keeps the call; every later event of that name resolves it again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName", ""), k -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>())) call.resolve(data);
    }
}
