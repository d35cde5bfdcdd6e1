/*
 * Drives the toolbar options menu and the navigation drawer of TextlibActivity against the test
 * catalog server. It checks which items are enabled for the stored catalog's tabs and the login
 * state. It also checks what each item does: switch to a tab of the app page, open the catalog
 * info page, open settings, render the about page, or log out and quit. Menu and drawer items are
 * fetched from the live activity and passed straight to its selection handlers.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

public class OptionsMenuDrawerTest extends AppTestBase {

    @Test
    @Config(qualifiers = "en")
    public void tabItemOpensAppPageOnItsTab() {
        storeVarosi();
        TextlibActivity a = launchOnCatalog();
        a.onOptionsItemSelected(menuItem(a, R.id.action_polcom));
        // The shelf item with an anonymous session only shows the not-logged-in toast and opens
        // nothing.
        assertEquals(string(R.string.text_not_logged_in), toast());
        a.onOptionsItemSelected(menuItem(a, R.id.action_reszletes));
        idle();
        WebView w = webView(a);
        assertEquals(catalogUrl("varosi") + "/www/eng/app.htm", loadedUrl(a));
        // A tab item loads the app page itself; the tab is chosen by the switchToTab('rk_tab')
        // script carried in the fragment's call argument.
        assertTrue(screen(a).getArguments().getString("call").contains("switchToTab('rk_tab')"));

        // Once the network is reported disconnected, a tab item only shows a toast, and the same
        // WebView instance stays in place.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        a.onOptionsItemSelected(menuItem(a, R.id.action_ujdonsagok));
        idle();
        assertEquals(string(R.string.network_not_connected), toast());
        assertSame(w, webView(a));
    }

    @Test
    public void itemsFollowTokenAndCatalogTabs() {
        storeCatalog("egyetemi", "Egyetemi Könyvtár", "egyetem", "2");
        TextlibActivity a = launchOnCatalog();
        // For this catalog, biografia and masok are on while ujdonsagok is off, so item states
        // follow the catalog's tabs; polcom and user_state wait for a login.
        assertTrue(menuItem(a, R.id.action_biografia).isEnabled() && menuItem(a, R.id.action_masok).isEnabled());
        assertFalse(menuItem(a, R.id.action_ujdonsagok).isEnabled() || menuItem(a, R.id.action_polcom).isEnabled()
                || menuItem(a, R.id.user_state).isEnabled());
        logIn(a, "diak", "jelszo");
        idle();
        assertTrue(menuItem(a, R.id.action_polcom).isEnabled() && menuItem(a, R.id.user_state).isEnabled());
        // An empty ServerToken is not valid (see RulesTest), and with it every toolbar item ends
        // up disabled.
        viewModel(a).setServerToken(new ServerToken());
        idle();
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < m.size(); i++) {
            assertFalse(m.getItem(i).isEnabled());
        }
    }

    @Test
    public void drawerItems() {
        // With no stored catalog, the catalog info item starts disabled.
        assertFalse(drawerItem(launch(), R.id.nav_kvtinfo).isEnabled());
        storeVarosi();
        TextlibActivity a = launchOnCatalog();
        assertTrue(drawerItem(a, R.id.nav_kvtinfo).isEnabled());
        a.onNavigationItemSelected(drawerItem(a, R.id.nav_kvtinfo));
        idle();
        assertEquals(catalogUrl("varosi") + "/www/app_info.htm", loadedUrl(a));
        a.onNavigationItemSelected(drawerItem(a, R.id.nav_settings));
        idle();
        assertTrue(screen(a) instanceof SettingsFragment);
        // The about page is rendered twice, first with developer settings off (0) and then on (1).
        // Only the second render lists UserSession and CgiUrl; licences and version appear both
        // times.
        for (int dev = 0; dev < 2; dev++) {
            Settings.Secure.putInt(a.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, dev);
            a.onNavigationItemSelected(drawerItem(a, R.id.nav_appinfo));
            idle();
            String d = shadowOf(webView(a)).getLastLoadData().data;
            assertTrue(d, d.contains("Version 1.0") && d.contains("Apache License") && d.contains("MIT License"));
            assertEquals(dev == 1, d.contains("UserSession=") && d.contains("CgiUrl="));
        }

        logIn(a, "reader", "secret");
        String session = viewModel(a).getServerToken().getValue().getSession();
        // Quit runs asynchronously. The wait on isFinishing comes first, then the checks that the
        // server dropped the session and that a home-screen intent was started.
        a.onNavigationItemSelected(drawerItem(a, R.id.nav_quit));
        waitFor(a::isFinishing);
        assertFalse(server.hasSession(session));
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
