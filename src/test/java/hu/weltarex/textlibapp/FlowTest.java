/*
 * Walks the settings flows against the local catalog server. It covers the settings rows and the
 * screens they open, the catalog list with its reload and failure cases, choosing a catalog,
 * refusing an old server, clearing the web cache and keeping the choice across a restart. Helpers
 * click list rows through the adapter's views and wait for the screen or list each step should
 * produce.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.*;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.*;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class FlowTest extends AppTestBase {
    static ListView list(TextlibActivity a, int id) {
        return a.findViewById(id);
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the file name matches the one AppTestBase and LocaleHelper
        // use.
        return context().getSharedPreferences(string(R.string.app_name), 0);
    }

    /** Opens the catalog list from Settings and waits for its rows. */
    static ListView catalogs(TextlibActivity a) {
        // Settings row 0 opens the catalog list, which gets its adapter only after the list reply
        // arrives.
        clickRow(list(a, R.id.settingsListView), 0);
        waitFor(() -> list(a, R.id.serverListView).getAdapter() != null);
        return list(a, R.id.serverListView);
    }

    static void reload(TextlibActivity a) {
        ((ServerListFragment) screen(a)).onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
    }

    static void tap(ListView l, int i) {
        // Clicks the row view itself rather than the list item, so this depends on a listener set
        // on the row; the looper is not idled here.
        l.getAdapter().getView(i, null, l).performClick();
    }

    TextlibActivity chooseVarosi() {
        TextlibActivity a = launch();
        tap(catalogs(a), 0);
        waitFor(() -> screen(a) instanceof SettingsFragment);
        return a;
    }

    @Test
    public void settingsRows() {
        storeVarosi();
        new UserCredentials("reader", "secret").Store(prefs());
        TextlibActivity a = launchOnCatalog();
        a.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        idle();
        // Rows in order: catalog name, user name, cache and language. Each row's details text and
        // the screen it opens are checked.
        String[] rows = {"Városi Könyvtár", "reader", string(R.string.text_cache_details), string(R.string.text_language_details)};
        Class<?>[] opens = {ServerListFragment.class, LoginFragment.class, SettingsFragment.class, LanguageFragment.class};
        for (int i = 0; i < 4; i++) {
            assertEquals(rows[i], details(list(a, R.id.settingsListView), i));
            clickRow(list(a, R.id.settingsListView), i);
            assertTrue(opens[i].isInstance(screen(a)));
            // Row 2 clears the cache and stays on settings, so there is no screen to go back from.
            if (i == 2) {
                assertEquals(string(R.string.text_cache_cleared), toast());
            } else {
                a.onBackPressed();
                idle();
            }
        }
    }

    @Test
    public void catalogList() {
        TextlibActivity a = launch();
        ListView l = catalogs(a);
        // Three catalogs are listed while developer settings are off.
        assertEquals(3, l.getAdapter().getCount());
        TextView name = l.getAdapter().getView(0, null, l).findViewById(R.id.tvDescription);
        assertEquals("Városi Könyvtár", name.getText().toString());
        assertEquals(catalogUrl("varosi") + "/www", details(l, 0));
        // With developer settings on, the reloaded list is expected to gain a fourth catalog,
        // teszt.
        Settings.Secure.putInt(context().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        reload(a);
        waitFor(() -> list(a, R.id.serverListView).getAdapter().getCount() == 4);
        assertEquals(catalogUrl("teszt") + "/www", details(list(a, R.id.serverListView), 3));
        // The list URL points at a page that is not a catalog list, so the reload is expected to
        // return to settings with an error toast.
        System.setProperty("textlib.kvtlist", catalogUrl("varosi") + "/www/app_info.htm");
        reload(a);
        waitFor(() -> screen(a) instanceof SettingsFragment);
        assertNotNull(toast());
        ShadowToast.reset();
        System.setProperty("textlib.kvtlist", server.listUrl());
        catalogs(a);
        // With the server stopped, the reload is expected to fail in the same way.
        server.stop();
        reload(a);
        waitFor(() -> screen(a) instanceof SettingsFragment);
        assertNotNull(toast());
    }

    @Test
    public void chooseCatalog() {
        TextlibActivity a = chooseVarosi();
        assertEquals("Városi Könyvtár", details(list(a, R.id.settingsListView), 0));
        assertEquals("Városi Könyvtár", prefs().getString("server_name", ""));
        // Choosing a catalog is also expected to open a session that the server knows.
        assertTrue(server.hasSession(viewModel(a).getServerToken().getValue().getUserSession()));
        // For the varosi catalog, reszletes is enabled and biografia is not.
        assertTrue(menuItem(a, R.id.action_reszletes).isEnabled());
        assertFalse(menuItem(a, R.id.action_biografia).isEnabled());
    }

    @Test
    public void oldCatalogRefused() {
        TextlibActivity a = launch();
        // Row 2 is the old catalog: the refusal shows the old-server error and nothing is stored.
        tap(catalogs(a), 2);
        waitFor(() -> toast() != null);
        assertTrue(toast().contains(string(R.string.text_error_old_server)));
        assertFalse(prefs().contains("server_name"));
    }

    @Test
    public void clearCache() {
        TextlibActivity a = launch();
        WebView[] w = {null};
        // The WebView is captured when its view is created, because settings is on screen
        // afterwards and webView() would return null.
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            public void onFragmentViewCreated(FragmentManager m, Fragment f, View v, Bundle b) {
                if (f instanceof WwwFragment) w[0] = v.findViewById(R.id.customWebView);
            }
        }, false);
        clickRow(list(a, R.id.settingsListView), 2);
        assertTrue(shadowOf(w[0]).wasClearCacheCalled());
        assertTrue(screen(a) instanceof SettingsFragment);
        assertEquals(string(R.string.text_cache_cleared), toast());
    }

    @Test
    public void storedAtNextStart() {
        chooseVarosi();
        // Destroying the activity and launching a new one shows that the catalog is read back from
        // preferences.
        controller.pause().stop().destroy();
        TextlibActivity a = launchOnCatalog();
        assertEquals("Városi Könyvtár", viewModel(a).getServer().getValue().Name);
        assertTrue(loadedUrl(a).startsWith(catalogUrl("varosi") + "/www/"));
    }
}
