/*
 * Checks that choosing a language in the language list recreates the activity and switches its
 * locale. It also checks that the app then loads the matching catalog app page and sets or clears
 * the tllang cookie on the catalog's tl.cgi URL. The choice must survive destroying and
 * relaunching the activity. Every assert after pick must use the activity pick returns.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.*;

import android.view.MenuItem;
import android.webkit.CookieManager;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

public class LanguageTest extends AppTestBase {

    /** Picks the language row, then Detailed search from the options menu of the recreated activity. */
    private TextlibActivity pick(TextlibActivity a, int row) {
        a.switchToFragment(LanguageFragment.newInstance());
        idle();
        clickRow(a.findViewById(R.id.languageListView), row);
        TextlibActivity b = controller.get();
        // Picking a row must recreate the activity, so a is stale from here on and only b is live.
        assertNotSame(a, b);
        MenuItem item = menuItem(b, R.id.action_reszletes);
        // The menu is prepared by hand so the item's enabled state reflects the recreated activity
        // before it is checked.
        b.onPrepareOptionsMenu(((Toolbar) b.findViewById(R.id.toolbar)).getMenu());
        assertTrue(item.isEnabled());
        b.onOptionsItemSelected(item);
        idle();
        return b;
    }

    private String cookie() {
        return CookieManager.getInstance().getCookie(catalogUrl("varosi") + "/tl.cgi");
    }

    private static String locale(TextlibActivity a) {
        return a.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void chosenLanguageSetsLocalePageAndCookie() {
        storeVarosi();
        String www = catalogUrl("varosi") + "/www";
        TextlibActivity a = pick(launchOnCatalog(), 2);
        assertEquals("de", locale(a));
        assertEquals(www + "/ger/app.htm", loadedUrl(a));
        assertTrue(cookie().contains("tllang=ger"));

        // A fresh launch still gives German, so the choice is stored and is not only held by the
        // destroyed activity.
        controller.pause().stop().destroy();
        a = launchOnCatalog();
        assertEquals("de", locale(a));
        assertEquals(www + "/ger/app.htm", loadedUrl(a));

        a = pick(a, 0);
        assertEquals("hu", locale(a));
        assertEquals(www + "/app.htm", loadedUrl(a));
        // Hungarian maps to the empty language code (see RulesTest), so the page has no language
        // folder and no tllang cookie remains.
        assertFalse(cookie().contains("tllang"));
    }
}
