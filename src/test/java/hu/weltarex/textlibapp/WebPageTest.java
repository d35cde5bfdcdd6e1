/*
 * Exercises WwwFragment's WebViewClient and its JavaScript bridge directly against the test
 * catalog server. It covers session handover to the page, the scripts run after a page finishes,
 * asset interception, which links stay inside, and recovery from session timeouts and HTTP errors.
 * It also checks that cgi URLs carry the session and that the URL prefix check treats default
 * ports as equal. Client callbacks are invoked by hand with fake requests and responses built by
 * the helpers below.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class WebPageTest extends AppTestBase {

    /** A page view as the engine hands it to the client once a page has fully loaded. */
    private static WebView loadedPage(TextlibActivity activity, List<String> scripts) {
        // Reports full progress and records each script instead of running it, so the test can
        // count and compare what the client evaluates.
        return new WebView(activity) {
            @Override
            public int getProgress() {
                return 100;
            }

            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }
        };
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with no headers and no gesture; only the URL varies between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceResponse status(int code) {
        // An empty response with the given status. Its encoding is set, unlike the inline response
        // for y.png, whose toast format differs.
        return new WebResourceResponse("text/html", "utf-8", code, "Status", null, new ByteArrayInputStream(new byte[0]));
    }

    @Test
    public void pageClientAndBridgeDoTheirWork() throws Exception {
        storeVarosi();
        TextlibActivity activity = launchOnCatalog();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The bridge is the object registered under the name Android, which is the name
        // pageload.js calls setAppTitle on.
        WwwFragment.JSInterface bridge = (WwwFragment.JSInterface) shadowOf(view).getJavascriptInterface("Android");
        String app = loadedUrl(activity);
        String session = viewModel(activity).getServerToken().getValue().getUserSession();

        // Before a catalog page has started the bridge hands out no session.
        assertEquals("", bridge.getUserSession());
        // The session is only handed out once a page has started, so this call is what makes the
        // bridge return it.
        client.onPageStarted(view, app, null);
        assertEquals(session, bridge.getUserSession());

        // Each finished page runs pageload.js, then the tab script, and extends the token.
        viewModel(activity).setServerToken(new ServerToken("", session, "", -10));
        List<String> scripts = new ArrayList<>();
        client.onPageFinished(loadedPage(activity, scripts), app);
        assertFalse(viewModel(activity).getServerToken().getValue().isExpired());
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).contains("Android.setAppTitle(document.title);"));
        // The tab call is wrapped in a typeof check, so a page without switchToTab ignores it
        // instead of throwing.
        assertEquals("(function () { if (typeof switchToTab === 'function') { switchToTab('ek_tab'); } })();", scripts.get(1));

        bridge.setAppTitle("Katalógus");
        idle();
        assertEquals("Katalógus", title(activity));
        // The bounce animation comes in on the bridge's thread and starts on the UI thread.
        Executors.newSingleThreadExecutor().submit(() -> bridge.bounceAnimation(500)).get();
        // Runs the task the bridge posted to the main looper, which is what sets the animation on
        // the view.
        shadowOf(activity.getMainLooper()).runOneTask();
        assertNotNull(view.getAnimation());

        // Scripts come from the assets; other files from the network.
        WebResourceResponse script = client.shouldInterceptRequest(view, request(app.replace("app.htm", "pageload.js")));
        assertEquals("text/javascript", script.getMimeType());
        assertNull(client.shouldInterceptRequest(view, request(app.replace("app.htm", "style.css"))));

        // Links on the catalog stay in the page; others open outside.
        assertFalse(client.shouldOverrideUrlLoading(view, request(catalogUrl("varosi") + "/tl.cgi?q=1")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/book")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/book", intent.getDataString());
    }

    @Test
    public void cgiPagesCarryTheSessionAsQueryAndCookies() {
        storeVarosi();
        TextlibActivity activity = launchOnCatalog();
        String app = loadedUrl(activity);
        assertEquals(catalogUrl("varosi") + "/www/eng/app.htm", app);

        // Logging in adds tlsession. The shelf URL must then carry tlhand, tllang, both sessions,
        // and the catalog's submit parameters db and lib as query parameters.
        logIn(activity, "reader", "secret");
        TextlibViewModel model = viewModel(activity);
        ServerToken token = model.getServerToken().getValue();
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_polcom));
        idle();

        Uri url = Uri.parse(loadedUrl(activity));
        assertEquals("2", url.getQueryParameter("tlhand"));
        assertEquals("eng", url.getQueryParameter("tllang"));
        assertEquals(token.getUserSession(), url.getQueryParameter("tlusession"));
        assertEquals(token.getSession(), url.getQueryParameter("tlsession"));
        assertEquals("varosi", url.getQueryParameter("db"));
        assertEquals("1", url.getQueryParameter("lib"));
        String cookies = CookieManager.getInstance().getCookie(model.getCgiUrl());
        assertTrue(cookies, cookies.contains("tlsession=" + token.getSession()));
    }

    @Test
    public void sessionTimeoutsRestartWithANewToken() {
        storeVarosi();
        TextlibActivity activity = launchOnCatalog();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        TextlibViewModel model = viewModel(activity);

        String first = model.getServerToken().getValue().getUserSession();
        // _kilepve.htm on the catalog is blocked and treated as a session timeout: a toast appears
        // and a new login must produce a different user session.
        assertTrue(client.shouldOverrideUrlLoading(view, request(catalogUrl("varosi") + "/www/_kilepve.htm")));
        assertEquals(string(R.string.text_error_session_timed_out), toast());
        waitFor(() -> model.getServerToken().getValue().isValid()
                && !first.equals(model.getServerToken().getValue().getUserSession()));

        String second = model.getServerToken().getValue().getUserSession();
        // A 500 on tl.cgi is handled the same way and must yield yet another user session.
        shadowOf(webView(activity)).getWebViewClient()
                .onReceivedHttpError(webView(activity), request(catalogUrl("varosi") + "/tl.cgi"), status(500));
        waitFor(() -> model.getServerToken().getValue().isValid()
                && !second.equals(model.getServerToken().getValue().getUserSession()));
        assertNotEquals(first, second);
    }

    @Test
    public void missingLanguagePageReloadsWithoutLanguage() {
        storeVarosi();
        TextlibActivity activity = launchOnCatalog();
        WebView view = webView(activity);
        String app = loadedUrl(activity);
        // A 404 on the localized app.htm reloads the page without the language folder, here
        // www/eng/app.htm becoming www/app.htm.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request(app), status(404));
        assertEquals(catalogUrl("varosi") + "/www/app.htm", loadedUrl(activity));

        // Any other client error only tells the user.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request(catalogUrl("varosi") + "/www/x.htm"), status(404));
        // The page stays on plain app.htm; the toast begins with the failing URL.
        assertEquals(catalogUrl("varosi") + "/www/app.htm", loadedUrl(activity));
        assertTrue(toast(), toast().startsWith(catalogUrl("varosi") + "/www/x.htm"));
        // A reply without an encoding tells its reason phrase as it is.
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, request(catalogUrl("varosi") + "/www/y.png"),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, new ByteArrayInputStream(new byte[0])));
        // With a null encoding, the toast is exactly the URL, a space and the reason phrase.
        assertEquals(catalogUrl("varosi") + "/www/y.png Not Found", toast());
    }

    @Test
    public void urlChecksUseDefaultPorts() {
        WwwFragment fragment = WwwFragment.newInstance();
        // Host case is ignored and an explicit default port (80 for http, 443 for https) equals
        // none. The three false cases show that a different scheme, a non-default port such as
        // 8080, or another path fails the prefix check.
        assertTrue(fragment.isUrlStartsWith(Uri.parse("http://lib.example:80/cgi/tl.cgi?x=1"), "http://LIB.example/cgi"));
        assertTrue(fragment.isUrlStartsWith(Uri.parse("https://lib.example/cgi/a"), "https://lib.example:443/cgi"));
        assertFalse(fragment.isUrlStartsWith(Uri.parse("https://lib.example/cgi/a"), "http://lib.example/cgi"));
        assertFalse(fragment.isUrlStartsWith(Uri.parse("http://lib.example:8080/cgi/a"), "http://lib.example/cgi"));
        assertFalse(fragment.isUrlStartsWith(Uri.parse("http://lib.example/www/a"), "http://lib.example/cgi"));
    }
}
