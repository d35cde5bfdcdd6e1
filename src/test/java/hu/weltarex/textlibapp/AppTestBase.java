/*
 * Prepares each Robolectric test by clearing the Volley queue singleton, starting a local
 * CatalogServer and pointing the textlib.kvtlist property at its list URL, and undoes all three
 * afterwards. Helpers store a catalog the way ServerItem.Store does, launch TextlibActivity and
 * run the main looper. Volley does its network work on its own threads and posts replies to the
 * main looper, so waitFor keeps idling the looper until a condition holds or ten seconds pass. The
 * remaining helpers read the current screen, web view, toolbar, drawer, toasts and list rows so
 * subclasses can assert on them.
 */
package hu.weltarex.textlibapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;


import hu.weltarex.textlibapp.stubs.CatalogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as TextlibActivity joins it, against the stand-in catalog server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CatalogServer server;
    protected ActivityController<TextlibActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Volley's queue is a static singleton: each test gets its own, on its own application.
        Field instance = VolleyRequestQueue.class.getDeclaredField("Instance");
        // The field is private, so it is reached by reflection and cleared before the server
        // starts.
        instance.setAccessible(true);
        instance.set(null, null);
        server = CatalogServer.start();
        // Set only once the server is up, because its URL is needed; stopServer clears it so no
        // test inherits another test's list URL.
        System.setProperty("textlib.kvtlist", server.listUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("textlib.kvtlist");
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected String catalogUrl(String id) {
        // Catalog URLs share the list URL's base: base/kvtlist.php with id varosi gives
        // base/varosi.
        return server.listUrl().replace("kvtlist.php", id);
    }

    /** Stores a catalog of the stand-in as the app stores a chosen one. */
    protected void storeCatalog(String id, String name, String db, String lib) {
        Map<String, String> submit = new HashMap<>();
        submit.put("db", db);
        submit.put("lib", lib);
        new ServerItem(name, catalogUrl(id) + "/tl.cgi", catalogUrl(id) + "/www", submit, "")
                .Store(context().getSharedPreferences(context().getString(R.string.app_name), Context.MODE_PRIVATE));
    }

    protected void storeVarosi() {
        storeCatalog("varosi", "Városi Könyvtár", "varosi", "1");
    }

    protected TextlibActivity launch() {
        // setup drives the activity through create, start and resume, and idle then runs whatever
        // those steps posted to the main looper.
        controller = Robolectric.buildActivity(TextlibActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Launches with the stored catalog and waits for its app page. */
    protected TextlibActivity launchOnCatalog() {
        TextlibActivity activity = launch();
        // Checks webView for null first, because the web screen may only appear after the
        // catalog's reply arrives.
        waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null);
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while Volley's threads answer. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline; once it passes with the condition still false, the assertion fails
        // the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives Volley's threads time to work between runs of the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static TextlibViewModel viewModel(TextlibActivity activity) {
        // Uses the same owner and factory as FragmentImpl, so it returns the view model instance
        // that the fragments share.
        return new ViewModelProvider(activity, new TextlibViewModelFactory(activity.getApplication())).get(TextlibViewModel.class);
    }

    protected static Fragment screen(TextlibActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static WebView webView(TextlibActivity activity) {
        // Null whenever the current screen is not a WwwFragment, which launchOnCatalog's wait
        // condition relies on.
        return screen(activity) instanceof WwwFragment ? screen(activity).getView().findViewById(R.id.customWebView) : null;
    }

    protected static String loadedUrl(TextlibActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    protected static String title(TextlibActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    protected static MenuItem menuItem(TextlibActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected static MenuItem drawerItem(TextlibActivity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Logs in through the view model and keeps the token, as the credentials screen does. */
    protected static void logIn(TextlibActivity activity, String user, String password) {
        TextlibViewModel model = viewModel(activity);
        // The callback only keeps the token and does not store the credentials.
        model.login(new UserCredentials(user, password), result -> model.setServerToken(result.getResult()));
        waitFor(() -> model.getServerToken().getValue().isLoggedIn());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The details text of the row at the position of the screen's list. */
    protected static String details(ListView list, int position) {
        // getView with a null convertView builds a fresh row from the adapter, so the row does not
        // need to be on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvDetails)).getText().toString();
    }

    protected static void clickRow(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    protected static String string(int id) {
        return context().getString(id);
    }
}
