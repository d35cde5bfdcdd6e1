/*
 * Covers the login cycle through the settings and login screens. A good login shows a toast,
 * stores the user name, and lets the shelf item open tl.cgi with the session. Logout removes the
 * session on the test catalog server. Empty or wrong credentials keep the current token object.
 * Resuming with an expired token logs in again with a new user session.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.*;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;

public class SessionTest extends AppTestBase {

    /**
     * Opens settings and taps row 1, which must open the login form, then fills the form and
     * presses login; returns the form view.
     */
    private View login(TextlibActivity a, String user, String pass) {
        a.switchToFragment(SettingsFragment.newInstance());
        idle();
        clickRow(a.findViewById(R.id.settingsListView), 1);
        View v = screen(a).getView();
        ((EditText) v.findViewById(R.id.editUserName)).setText(user);
        ((EditText) v.findViewById(R.id.editPassword)).setText(pass);
        v.findViewById(R.id.buttonLogin).performClick();
        return v;
    }

    private static ServerToken token(TextlibActivity a) {
        return viewModel(a).getServerToken().getValue();
    }

    private static void shelf(TextlibActivity a) {
        a.onOptionsItemSelected(menuItem(a, R.id.action_polcom));
        idle();
    }

    @Test
    public void loginOpensPageAndShelfThenLogoutEndsSession() {
        storeVarosi();
        TextlibActivity a = launchOnCatalog();
        View v = login(a, "reader", "secret");
        waitFor(() -> webView(a) != null);
        assertEquals("logged in: reader", toast());
        assertTrue(loadedUrl(a).startsWith(catalogUrl("varosi") + "/www/"));
        assertEquals("reader", UserCredentials.Load(context().getSharedPreferences(string(R.string.app_name), 0)).getUserName());
        ServerToken t = token(a);
        shelf(a);
        assertTrue(loadedUrl(a), loadedUrl(a).startsWith(catalogUrl("varosi") + "/tl.cgi?polc=1&")
                && loadedUrl(a).contains("tlsession=" + t.getSession()));

        a.switchToFragment(LoginFragment.newInstance());
        idle();
        screen(a).getView().findViewById(R.id.buttonLogout).performClick();
        // Logout completes asynchronously, so the check waits until the token has lost its login
        // data.
        waitFor(() -> !token(a).hasLoginData());
        assertFalse(server.hasSession(t.getSession()));
        shelf(a);
        assertEquals(string(R.string.text_not_logged_in), toast());
    }

    @Test
    public void emptyFieldOrWrongPasswordKeepsToken() {
        storeVarosi();
        TextlibActivity a = launchOnCatalog();
        ServerToken t = token(a);
        login(a, "", "secret");
        // The empty-field error is checked without waiting, while the wrong password needs the
        // server's 403 reply.
        assertEquals(string(R.string.text_error) + ": " + string(R.string.text_error_empty_credentials), toast());
        login(a, "reader", "wrong");
        waitFor(() -> toast().contains("403"));
        // Neither failure replaces the token object held by the view model.
        assertSame(t, token(a));
    }

    @Test
    public void resumeWithExpiredTokenLogsInAgain() {
        storeVarosi();
        TextlibActivity a = launchOnCatalog();
        WebView w = webView(a);
        String old = token(a).getUserSession();
        // An expired token plus a pause and resume must trigger a fresh login and a new WebView.
        viewModel(a).setServerToken(new ServerToken(old, -10));
        controller.pause().resume();
        waitFor(() -> webView(a) != null && webView(a) != w);
        String now = token(a).getUserSession();
        assertTrue(!now.equals(old) && server.hasSession(now));
        assertTrue(loadedUrl(a).endsWith("app.htm"));
        // The new user session must also reach the tl.cgi cookie, not only the token.
        assertTrue(CookieManager.getInstance().getCookie(catalogUrl("varosi") + "/tl.cgi").contains("tlusession=" + now));
    }
}
