package app.renbevik.direct;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Remote UI update: the Release APK ships a WebView bundle inside assets;
 * new UI versions live in filesDir/ota/dist (served via setServerBasePath).
 * A zip received as base64 is extracted into ota/new, then installed through a swap:
 *   dist -> old (if it exists), new -> dist, delete old.
 * Only the content of `dist` changes.
 */
@CapacitorPlugin(name = "Ota")
public class OtaPlugin extends Plugin {

    private File otaRoot() {
        return new File(getContext().getFilesDir(), "ota");
    }

    static File otaDist(Context c) {
        return new File(c.getFilesDir(), "ota/dist");
    }

    static boolean isDebuggable(Context c) {
        return (c.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("ota", Context.MODE_PRIVATE);
    }

    /** Version currently applied (0 = none => native assets used). */
    @PluginMethod
    public void appliedVersion(PluginCall call) {
        JSObject r = new JSObject();
        r.put("version", prefs().getInt("version", 0));
        r.put("active", new File(otaDist(getContext()), "index.html").exists());
        call.resolve(r);
    }

    /** Applies the base64 zip bundle and records its version (must be > 0). */
    @PluginMethod
    public void apply(PluginCall call) {
        if (isDebuggable(getContext())) { call.reject("OTA disabled on debug builds"); return; }
        String b64 = call.getString("zipBase64", "");
        int version = call.getInt("version", 0);
        if (b64.isEmpty() || version <= 0) { call.reject("zipBase64 and version required"); return; }
        try {
            byte[] data = Base64.getMimeDecoder().decode(b64);
            File newDir = new File(otaRoot(), "new");
            deleteRecursively(newDir);
            newDir.mkdirs();
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry e;
                byte[] buf = new byte[8192];
                while ((e = zis.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    String name = e.getName().replace('\\', '/');
                    if (name.startsWith("/") || name.contains("..")) continue; // anti path traversal
                    File out = new File(newDir, name);
                    File parent = out.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int n;
                        while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                }
            }
            // validation: the bundle must contain its index.html, otherwise it would break the app
            if (!new File(newDir, "index.html").exists()) {
                deleteRecursively(newDir);
                call.reject("invalid bundle: no index.html");
                return;
            }
            File distDir = otaDist(getContext());
            File oldDir = new File(otaRoot(), "old");
            // swap: dist -> old (if it exists) ; new -> dist ; delete old
            deleteRecursively(oldDir);
            if (distDir.exists()) distDir.renameTo(oldDir);
            if (!newDir.renameTo(distDir)) {
                deleteRecursively(distDir);
                if (!newDir.renameTo(distDir)) { call.reject("swap failed"); return; }
            }
            deleteRecursively(oldDir);
            prefs().edit().putInt("version", version).apply();
            JSObject r = new JSObject();
            r.put("applied", version);
            call.resolve(r);
        } catch (Exception ex) {
            call.reject("apply failed: " + ex.getMessage());
        }
    }

    static void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }
}
