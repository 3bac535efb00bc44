// Stand-in for Media3's DefaultHttpDataSource (Media3 is not served here): a plain HTTP GET
// with the factory's timeouts, redirect rule and request headers.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the whole body into memory in one call, where Media3's factory instead creates a
 * DataSource that streams.
 */
public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory {
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private Map<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int timeoutMs) {
            connectTimeoutMs = timeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int timeoutMs) {
            readTimeoutMs = timeoutMs;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties = new HashMap<>(properties);
            return this;
        }

        /** Fetches the URI and returns its body. Same-protocol redirects are always followed. */
        public byte[] open(Uri uri) throws IOException {
            URL url = new URL(uri.toString());
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                defaultRequestProperties.forEach(connection::setRequestProperty);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Manual redirects stop after five, so a sixth 3xx falls through to the
                // IOException below, where Media3 allows twenty.
                if (code / 100 == 3 && location != null && allowCrossProtocolRedirects && redirects < 5) {
                    url = new URL(url, location);
                    connection.disconnect();
                    continue;
                }
                if (code >= 300) throw new IOException("HTTP " + code + " for " + url);
                try (InputStream in = connection.getInputStream()) {
                    return in.readAllBytes();
                }
            }
        }
    }
}
