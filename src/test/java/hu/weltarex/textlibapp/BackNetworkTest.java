/*
 * Checks two activity behaviours. The back key first steps back in the web page history, then
 * returns to the previous screen, and finally exits only on a second press within two seconds. For
 * connectivity broadcasts, the first report of a connected network gives no toast, while each loss
 * and each later reconnect gives one.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class BackNetworkTest extends AppTestBase {

    @Test
    public void backStepsPageThenScreenThenExits() {
        storeVarosi();
        TextlibActivity a = launchOnCatalog();
        WebView w = webView(a);
        shadowOf(w).setCanGoBack(true);
        // Both the key event and onBackPressed are sent, and exactly one goBack is expected.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        shadowOf(w).setCanGoBack(false);
        // Opening settings pushes a screen, so the next press pops back to the web screen.
        a.onNavigationItemSelected(drawerItem(a, R.id.nav_settings));
        idle();
        a.onBackPressed();
        idle();
        assertTrue(screen(a) instanceof WwwFragment);
        a.onBackPressed();
        assertEquals(string(R.string.text_press_again_to_exit), toast());
        assertFalse(a.isFinishing());
        // A press after the 2 s window only arms it again.
        long armed = System.currentTimeMillis();
        // Waits past the two-second window, with a 100 ms margin.
        waitFor(() -> System.currentTimeMillis() > armed + 2100);
        // Reset so the next assertion sees a new toast and not the earlier one.
        ShadowToast.reset();
        a.onBackPressed();
        assertEquals(string(R.string.text_press_again_to_exit), toast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    private static void network(TextlibActivity a, NetworkInfo info) {
        // Setting null as the active network makes the activity see no connection when the
        // broadcast arrives.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void networkLossAndReconnectToast() {
        TextlibActivity a = launch();
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        network(a, up);
        assertNull(toast());
        network(a, null);
        assertEquals(string(R.string.network_not_connected), toast());
        network(a, up);
        assertEquals(string(R.string.network_connected), toast());
    }
}
