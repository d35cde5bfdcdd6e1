/*
 * Checks the first screen in three cases. With no stored catalog, the app opens settings with four
 * rows and the catalog row reads "not set". With a stored catalog, it logs in anonymously, opens
 * the English app page and sets the tlhand, tllang and tlusession cookies. With the server down,
 * the WebView shows an error page.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTestBase {

    @Test
    public void withoutCatalogOpensSettings() {
        TextlibActivity activity = launch();
        assertTrue(screen(activity) instanceof SettingsFragment);
        assertEquals("Settings", title(activity));
        ListView list = activity.findViewById(R.id.settingsListView);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("not set", details(list, 0));
    }

    @Test
    @Config(qualifiers = "en")
    public void storedCatalogLogsInAnonymouslyAndOpensLocalizedAppPage() {
        storeVarosi();
        TextlibActivity activity = launchOnCatalog();
        String url = loadedUrl(activity);
        assertEquals(catalogUrl("varosi") + "/www/eng/app.htm", url);
        String token = viewModel(activity).getServerToken().getValue().getUserSession();
        assertTrue(server.hasSession(token));
        String cookies = CookieManager.getInstance().getCookie(catalogUrl("varosi") + "/tl.cgi");
        assertTrue(cookies, cookies.contains("tlhand=2") && cookies.contains("tllang=eng") && cookies.contains("tlusession=" + token));
    }

    @Test
    public void failedLoginShowsServerError() {
        storeVarosi();
        // Stopping the server before launch makes the login fail. The page then arrives as loaded
        // data carrying the error text, not as a URL.
        server.stop();
        TextlibActivity activity = launch();
        waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadData() != null);
        String data = shadowOf(webView(activity)).getLastLoadData().data;
        assertTrue(data, data.contains(string(R.string.text_error) + ": "));
    }
}
