/*
 * Application class that prepares the WebView cookie sync singleton once at process start.
 */
package hu.weltarex.textlibapp;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieSyncManager;

public class TextlibApplication extends Application {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any activity or WebView uses cookies.
        CookieSyncManager.createInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
