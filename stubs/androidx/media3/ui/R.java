// Stand-in for Media3 UI's resource ids (Media3 is not served here).
package androidx.media3.ui;

import android.view.View;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int exo_controller = View.generateViewId();

        private id() {
        }
    }
}
