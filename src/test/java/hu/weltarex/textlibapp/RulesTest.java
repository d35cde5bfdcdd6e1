/*
 * Tests the app's rules away from the activity: catalog list parsing, localized app.htm URLs, tab
 * detection in a config page, and mapping between Android languages and catalog language codes. It
 * also covers token states, MD5 hashing of credentials and error texts. Most tests build the
 * objects directly. oddListEntries serves its own list over a one-shot HTTP server, and
 * fallbackToPlainAppHtm logs in against the test catalog server.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.*;

import android.app.Application;
import com.android.volley.TimeoutError;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.*;
import org.junit.Test;

public class RulesTest extends AppTestBase {
    @Test
    public void oddListEntries() throws Exception {
        // The six entries hold three that are not objects (1, "x", null), which are dropped,
        // leaving three items. A submit that is not an object gives no params, and the number 5 is
        // read back as the string "5".
        byte[] body = ("[1,\"x\",null,{\"nev\":\"A\",\"cgi\":\"c\",\"tlwww\":\"w\",\"submit\":{\"db\":\"d\",\"n\":5}},"
                + "{\"nev\":\"B\"},{\"nev\":\"C\",\"submit\":\"s\"}]").getBytes();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        try {
            // The list URL is taken from the textlib.kvtlist property. Port 0 lets the system pick
            // a free port, which is then read back from the server.
            System.setProperty("textlib.kvtlist", "http://127.0.0.1:" + s.getAddress().getPort() + "/l");
            ServerListViewModel m = new ServerListViewModel((Application) context());
            m.load();
            waitFor(() -> m.getServerList().getValue() != null);
            List<ServerItem> l = m.getServerList().getValue().getResult();
            assertEquals(3, l.size());
            ServerItem a = l.get(0), b = l.get(1);
            assertEquals("c", a.CgiUrl);
            assertEquals("w", a.KvtUrl);
            assertEquals(Map.of("db", "d", "n", "5"), a.getParams());
            assertEquals("B", b.Name);
            // Missing cgi and tlwww fields come out as empty strings, since null would turn this
            // concatenation into "nullnull".
            assertEquals("", b.CgiUrl + b.KvtUrl);
            assertTrue(b.getParams().isEmpty());
            assertTrue(l.get(2).getParams().isEmpty());
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void localizedUrls() {
        // With code eng the page sits in an eng folder. The placeholder resolves to that same URL,
        // and any other URL passes through unchanged.
        ServerItem i = new ServerItem("n", "c", "http://h/www", Map.of(), "eng");
        assertEquals("http://h/www/eng/app.htm", i.getLocalizedAppHtm());
        assertEquals("http://h/www/eng/app.htm", i.getLocalizedUrl(i.getLocalizedAppPlaceholder()));
        assertEquals("http://h/x", i.getLocalizedUrl("http://h/x"));
        // Switching language support off, or using an empty code, drops the folder and gives the
        // plain app.htm.
        i.setLangSupported(false);
        assertEquals("http://h/www/app.htm", i.getLocalizedAppHtm());
        i = new ServerItem("n", "c", "http://h/www", Map.of(), "");
        assertEquals("http://h/www/app.htm", i.getLocalizedAppHtm());
    }

    @Test
    public void fallbackToPlainAppHtm() {
        String base = catalogUrl("egyetemi");
        ServerItem i = new ServerItem("E", base + "/tl.cgi", base + "/www", Map.of("db", "egyetem", "lib", "2"), "eng");
        List<AsyncResult<ServerToken>> r = new ArrayList<>();
        // An anonymous login with empty credentials and an empty token. Afterwards the placeholder
        // must resolve to the plain app.htm, and the fetched config must enable bio_tab.
        new TextlibViewModel((Application) context()).login(i, new UserCredentials(), new ServerToken(), r::add);
        waitFor(() -> !r.isEmpty());
        assertTrue(r.get(0).isSuccess());
        assertTrue(i.getConfig().isEnabled("bio_tab"));
        assertEquals(base + "/www/app.htm", i.getLocalizedUrl(i.getLocalizedAppPlaceholder()));
    }

    @Test
    public void configIsEnabled() {
        // A tab counts only as an element id, in either quote style. bio_tab appearing as element
        // text does not enable it.
        ServerConfig c = new ServerConfig("<div id=\"rk_tab\"></div><p id='u_tab'>bio_tab</p>");
        assertTrue(c.isEnabled("rk_tab"));
        assertTrue(c.isEnabled("u_tab"));
        assertFalse(c.isEnabled("mk_tab"));
        assertFalse(c.isEnabled("bio_tab"));
    }

    @Test
    public void languageMapsBothWays() {
        // Each pair must map both ways. An unknown language falls back to eng, and an unknown code
        // falls back to hu.
        String[][] pairs = {{"hu", ""}, {"en", "eng"}, {"de", "ger"}};
        for (String[] p : pairs) {
            assertEquals(p[1], LanguageHelper.getTlLangFromLanguage(p[0]));
            assertEquals(p[0], LanguageHelper.getLanguageFromTlLang(p[1]));
        }
        assertEquals("eng", LanguageHelper.getTlLangFromLanguage("fr"));
        assertEquals("hu", LanguageHelper.getLanguageFromTlLang("fre"));
    }

    @Test
    public void tokenStates() {
        ServerToken t = new ServerToken("s", "u", "reader", 60);
        assertTrue(t.isValid() && !t.isExpired() && t.hasLoginData() && t.isLoggedIn());
        // A negative last argument gives an expired token that still holds login data but is no
        // longer logged in.
        ServerToken old = new ServerToken("s", "u", "reader", -10);
        assertTrue(old.isExpired() && old.hasLoginData() && !old.isLoggedIn());
        // The logout token keeps only the user session and empties session and user name, so it
        // stays valid without login data.
        ServerToken out = t.getLogoutToken();
        assertEquals("u", out.getUserSession());
        assertEquals("", out.getSession() + out.getUserName());
        assertTrue(out.isValid() && !out.hasLoginData());
        assertTrue(new ServerToken("u", 60).isValid());
        assertFalse(new ServerToken("u", 60).hasLoginData());
        assertFalse(new ServerToken().isValid());
    }

    @Test
    public void credentials() {
        // MD5 gives 32 lowercase hex digits, and the empty string is hashed too rather than
        // rejected.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", UserCredentials.MD5("secret"));
        assertEquals("d47674ac2c7e54972b55dccb0338e717", UserCredentials.MD5(""));
        assertTrue(new UserCredentials("reader", "secret").isValid());
        assertFalse(new UserCredentials("reader", "").isValid());
        assertFalse(new UserCredentials("", "secret").isValid());
    }

    @Test
    public void errorText() {
        // Each text is text_error, then ": ", then a detail. The detail is the resource from
        // ExceptionText; catalog_not_available for an unknown host or a Volley timeout; the
        // message for other exceptions; and nothing for null.
        String e = string(R.string.text_error) + ": ";
        String na = e + string(R.string.catalog_not_available);
        assertEquals(e + string(R.string.text_error_old_server),
                TextlibViewModel.getErrorText(context(), new ExceptionText(R.string.text_error_old_server)));
        assertEquals(na, TextlibViewModel.getErrorText(context(), new UnknownHostException("x")));
        assertEquals(na, TextlibViewModel.getErrorText(context(), new TimeoutError()));
        assertEquals(e + "boom", TextlibViewModel.getErrorText(context(), new Exception("boom")));
        assertEquals(e, TextlibViewModel.getErrorText(context(), null));
    }
}
