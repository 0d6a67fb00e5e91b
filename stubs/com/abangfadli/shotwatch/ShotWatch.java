// Stand-in for the screenshot-observer library (not shipped), written from its callers.
// Watches MediaStore images and hands each new image whose path names a screenshot to the listener.
package com.abangfadli.shotwatch;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import java.util.Locale;

public class ShotWatch {
    private final ContentResolver resolver;
    private final Listener listener;
    private String lastPath;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) { check(uri != null ? uri : Media.EXTERNAL_CONTENT_URI); }
    };

    public ShotWatch(ContentResolver resolver, Listener listener) {
        this.resolver = resolver;
        this.listener = listener;
    }

    public void register() { resolver.registerContentObserver(Media.EXTERNAL_CONTENT_URI, true, observer); }

    public void unregister() { resolver.unregisterContentObserver(observer); }

    private void check(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[] {Media.DISPLAY_NAME, Media.DATA}, null, null, Media.DATE_ADDED + " DESC")) {
            if (c == null || !c.moveToFirst()) return;
            String path = c.getString(1);
            // One insert may notify more than once; a path already reported is not reported again.
            if (path == null || path.equals(lastPath) || !path.toLowerCase(Locale.ROOT).contains("screenshot")) return;
            lastPath = path;
            listener.onScreenShotTaken(new ScreenshotData(c.getString(0)));
        }
    }

    public interface Listener {
        void onScreenShotTaken(ScreenshotData screenshotData);
    }
}
