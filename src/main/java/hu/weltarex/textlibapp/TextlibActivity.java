/*
 * Hosts a single-activity Android client that shows a catalog's web pages in WebView fragments,
 * with settings, about and error pages mixed in. A shared view model supplies the server entry and
 * login token as live data, and the observers registered in onCreate react to changes by
 * rebuilding the fragment back stack and refreshing the drawer and options menus. Navigation goes
 * through switchToAppUrl, which logs in first when the token is missing or expired and then pushes
 * a WwwFragment. Back-stack entries named Drop are temporary and are popped before each new page.
 * The back key walks WebView history first, then the back stack, then asks for a second press
 * within two seconds before the app exits.
 */
package hu.weltarex.textlibapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Random;

public class TextlibActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentSwitcher {

    /**
     * Back-stack name for temporary entries, which removeTemporaryFragments pops together with
     * everything above them.
     */
    public static final String Drop = "drop";

    /**
     * Deadline for a second back press to count as exit; null means no press is pending.
     */
    private Date backButtonExpiresAt;
    /**
     * True only while clearFragmentStack is popping, so fragments can check isFragmentRemoving
     * during teardown.
     */
    private boolean clearingBackstack = false;

    /**
     * Set when onKeyDown already used the back key for WebView history, so the onBackPressed call
     * that follows skips one step instead of acting twice.
     */
    private boolean backPressed = false;
    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Public pushes are tagged Drop, so the next page switch discards them.
     */
    public void switchToFragment(Fragment fragment){
        switchToFragment(fragment, Drop);
    }

    /**
     * The bottom entry is never popped, so the container is not left empty.
     */
    public void switchToPreviousFragment(){
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    public void setActionBarTitle(int titleId) {
        setActionBarTitle(getString(titleId));
    }

    public void setActionBarTitle(String title) {
        // Setting the title only when the text differs avoids redundant action bar updates on
        // every onResume.
        if (!title.contentEquals(getSupportActionBar().getTitle()))
            getSupportActionBar().setTitle(title);
    }

    public boolean isFragmentRemoving() { return clearingBackstack; }

    /**
     * popBackStackImmediate(null, 0) pops one top entry synchronously, so the loop runs until the
     * count reaches zero; the flag stays up for the whole loop.
     */
    public void clearFragmentStack() {
        clearingBackstack = true;
        while (getSupportFragmentManager().getBackStackEntryCount()> 0) {
            getSupportFragmentManager().popBackStackImmediate(null, 0);
        }
        clearingBackstack = false;
    }

    /**
     * Does nothing until a server entry exists. Otherwise it rebuilds the stack from empty,
     * opening the app page on the "ek_tab" tab.
     */
    public void startUrl() {
        ServerItem srv = textlibViewModel.getServer().getValue();
        if (srv != null) {
            clearFragmentStack();
            switchToAppUrl(srv.getLocalizedAppPlaceholder(), "ek_tab");
        }
    }

    private TextlibViewModel textlibViewModel;
    private SpinnerDialog spinnerDialog;

    /**
     * The four animations are enter, exit, pop-enter and pop-exit. commit is asynchronous, so the
     * new fragment is not in the container until the transaction runs. The tag decides whether
     * removeTemporaryFragments will later drop this entry.
     */
    private void switchToFragment(Fragment fragment, String backTag){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(backTag);
        transaction.commit();
    }

    /**
     * Pops every entry down to and including the most recent one named Drop. If none exists,
     * nothing is popped. The drawer selection is cleared either way.
     */
    private void removeTemporaryFragments() {
        getSupportFragmentManager().popBackStackImmediate(Drop, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        clearSelectedDrawerItem();
    }

    /**
     * The HTML is passed as "data" with "nospinner" set, and each '#' is percent-encoded before
     * storing. The entry is pushed as Drop.
     */
    private void switchToHtmlFragment(String data) {
        data = data.replace("#", "%23");
        WwwFragment fragment = WwwFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        bundle.putBoolean("nospinner", true);
        fragment.setArguments(bundle);
        switchToFragment(fragment);
    }

    private void clearSelectedDrawerItem() {
        MenuItem selected = ((NavigationView)findViewById(R.id.nav_view)).getCheckedItem();
        if (selected != null)
            selected.setChecked(false);
    }

    /**
     * Temporary entries are removed first, so a URL page replaces a previous temporary page
     * instead of stacking on it. The "call" argument is present only when a callback is given.
     */
    private void switchToUrlFragment(String url, String callback, String tag) {
        removeTemporaryFragments();
        WwwFragment wwwFragment = WwwFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("url", url);
        if (callback!= null)
            args.putString("call", callback);
        wwwFragment.setArguments(args);
        switchToFragment(wwwFragment, tag);
    }

    /**
     * Opens an app URL, optionally on a given tab. For Drop, no script is built. For any other
     * tab, the script calls switchToTab if the page defines it; "rk_tab" gives
     * switchToTab('rk_tab'). The tab name also becomes the back-stack tag, so tab pages survive
     * removeTemporaryFragments. Temporary entries are removed even when the server is invalid, and
     * in that case nothing else happens. An expired or invalid token triggers an asynchronous
     * login behind the spinner.
     */
    private void switchToAppUrl(String urlPlaceholder, final String activeTab) {
        final ServerToken token = textlibViewModel.getServerToken().getValue();
        final ServerItem server = textlibViewModel.getServer().getValue();

        final String activator;
        if (activeTab.equals(Drop))
            activator = null;
        else
            activator = "(function () { if (typeof switchToTab === 'function') { switchToTab('"
                    + activeTab + "'); } })();";


        removeTemporaryFragments();
        if (server.isValid()) {
            spinnerDialog.show();
            if (token.isExpired() || !token.isValid()) {
                textlibViewModel.login(new LoginResult() {
                    @Override
                    public void onServerReply(AsyncResult<ServerToken> result) {
                        // The stack is cleared in the reply so the page after login starts from an
                        // empty stack, whether it shows the URL or the error page.
                        invalidateOptionsMenu();
                        clearFragmentStack();
                        if (result.isSuccess()) {
                            textlibViewModel.setServerToken(result.getResult());
                            switchToUrlFragment(server.getLocalizedUrl(urlPlaceholder), activator, activeTab);
                        } else {
                            // The error text is HTML-escaped before it replaces ${error}, so it
                            // cannot inject markup into the page.
                            String data = getString(R.string.server_error_html)
                                    .replace("${error}", Html.escapeHtml(TextlibViewModel.getErrorText(TextlibActivity.this,result.getError())));
                            switchToHtmlFragment(data);
                        }
                        spinnerDialog.hide();
                    }
                });
            }
            else {
                switchToUrlFragment(server.getLocalizedUrl(urlPlaceholder), activator, activeTab);
                spinnerDialog.hide();
            }
        }
    }

    private String appendUrl(String base) {
        Uri uri = Uri.parse(base);
        return uri.buildUpon().appendPath("app_info.htm").build().toString();
    }

    /**
     * Returns null when the container is empty or holds another fragment type.
     */
    private WwwFragment getWwwFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof WwwFragment)
            return (WwwFragment)fragment;
        return null;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // LocaleHelper supplies both a localized context and a configuration. The override is
        // applied right after attaching, before onCreate reads any resources.
        LocaleHelper.Result result = LocaleHelper.changeLocaleContext(newBase);
        super.attachBaseContext(result.getContext());
        applyOverrideConfiguration(result.getConfiguration());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The provider returns the same view model across configuration changes, so server and
        // token state outlive activity recreation.
        textlibViewModel = new ViewModelProvider(this, new TextlibViewModelFactory(getApplication())).get(TextlibViewModel.class);
        spinnerDialog = new SpinnerDialog(this, R.string.text_logging_in);
        setContentView(R.layout.textlib_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);

        // A token change resets the stack, stores the token, and reopens the start page through
        // startUrl.
        textlibViewModel.getServerTokenChangedEvent().observe(this, new Observer<ServerToken>() {
            @Override
            public void onChanged(ServerToken serverToken) {
                clearFragmentStack();
                textlibViewModel.setServerToken(serverToken);
                startUrl();
            }
        });

        textlibViewModel.getNetworkConnectedEvent().observe(this, new Observer<Boolean>() {
            // Remembers a reported disconnect, so the "connected" toast appears only after a drop.
            // The sequence true, false, true gives no toast, "not connected", then "connected".
            private boolean notConnected = false;

            @Override
            public void onChanged(Boolean connected) {
                if (notConnected && connected) {
                    notConnected = false;
                    textlibViewModel.toastNotify(getString(R.string.network_connected));
                } else if (!connected) {
                    notConnected = true;
                    textlibViewModel.toastNotify(getString(R.string.network_not_connected));
                }
                invalidateOptionsMenu();
            }
        });

        // Updates the drawer header and the catalog-info item whenever the server entry changes.
        // The token observer also sets that item's enabled state, so whichever fires last wins.
        textlibViewModel.getServer().observe(this, new Observer<ServerItem>() {
            @Override
            public void onChanged(ServerItem serverItem) {
                NavigationView navigationView = findViewById(R.id.nav_view);
                View headerView = navigationView.getHeaderView(0);
                TextView serverTitle = headerView.findViewById(R.id.nav_hdr_sub_text);
                Menu menu = navigationView.getMenu();
                MenuItem item = menu.findItem(R.id.nav_kvtinfo);

                if (serverItem.isValid()) {
                    serverTitle.setText(serverItem.Name);
                    item.setEnabled(true);
                }
                else {
                    serverTitle.setText(getString(R.string.catalog_not_set));
                    item.setEnabled(false);
                }
                invalidateOptionsMenu();
            }
        });

        textlibViewModel.getServerToken().observe(this, new Observer<ServerToken>() {
            @Override
            public void onChanged(ServerToken serverToken) {
                Menu menu = ((NavigationView)findViewById(R.id.nav_view)).getMenu();
                // The catalog-info item is enabled only for a non-null valid token. The login
                // toast fires only when the token carries login data.
                menu.findItem(R.id.nav_kvtinfo).setEnabled(serverToken!= null && serverToken.isValid());
                invalidateOptionsMenu();
                if (serverToken != null && serverToken.hasLoginData())
                    textlibViewModel.toastNotify(getString(R.string.text_logged_in) + ": " + serverToken.getUserName());
            }
        });

        textlibViewModel.getSwitchFragmentEvent().observe(this, new Observer<Fragment>() {
            @Override
            public void onChanged(Fragment fragment) {
                // The stack is cleared first, so a null fragment just empties it.
                clearFragmentStack();
                if (fragment!= null) {
                    switchToFragment(fragment);
                }
            }
        });

        // Must run before getServer().getValue() below, which is used without a null check. A
        // recreated activity keeps the view model's catalog, with its config.
        if (!textlibViewModel.getServer().getValue().isValid())
            textlibViewModel.load();

        // Without a valid catalog, the user lands on settings; otherwise the start URL opens.
        ServerItem item = textlibViewModel.getServer().getValue();
        if (!item.isValid()) {
            switchToFragment(SettingsFragment.newInstance());
        } else {
            startUrl();
        }
    }

    @Override
    protected void onDestroy() {
        // The spinner is destroyed before super.onDestroy. View model state is stored and the
        // network receiver is unregistered afterwards.
        spinnerDialog.destroy();
        super.onDestroy();
        textlibViewModel.store();
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(R.string.app_name);

        ServerToken token = textlibViewModel.getServerToken().getValue();
        ServerItem item = textlibViewModel.getServer().getValue();

        // Only a valid but expired token on a valid server fires the change event. Its observer
        // runs startUrl, and switchToAppUrl then logs in again.
        if (token != null && item != null && token.isValid() && token.isExpired() && item.isValid()) {
            textlibViewModel.fireServerTokenChangedEvent(token);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hidden on pause, so a pending login spinner does not stay over another activity.
        spinnerDialog.hide();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Settings drops temporary pages before pushing the settings fragment, which is itself
        // temporary.
        if (id == R.id.nav_settings) {
            removeTemporaryFragments();
            switchToFragment(SettingsFragment.newInstance());
        } else if (id == R.id.nav_kvtinfo) {
            // Catalog info opens the app_info page under the view model's www base URL as a
            // temporary entry.
            switchToUrlFragment(appendUrl(textlibViewModel.getWwwUrl()), null, Drop);
        } else if (id == R.id.nav_appinfo) {
            showAboutPage();
        } else if (id == R.id.nav_quit) {
            ServerToken token = textlibViewModel.getServerToken().getValue();
            // When logged in, the app exits after the logout reply arrives, whether the logout
            // succeeded or not.
            if (token.isLoggedIn()) {
                textlibViewModel.logout(new LoginResult() {
                    @Override
                    public void onServerReply(AsyncResult<ServerToken> result) {
                        exitApplication();
                    }
                });
            } else {
                exitApplication();
            }
        }

        // Every selection closes the drawer, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * False when there is no server entry or no config, so tab items stay disabled until a config
     * is loaded.
     */
    private boolean isTabEnabled(String tab) {
        if (textlibViewModel.getServer().getValue() != null && textlibViewModel.getServer().getValue().getConfig() != null)
            return textlibViewModel.getServer().getValue().getConfig().isEnabled(tab);
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ServerToken token = textlibViewModel.getServerToken().getValue();
        // There are two access levels. A valid token enables the browsing items, each also gated
        // by its tab in the server config. A logged-in valid token is needed for the shelf and
        // user-state items.
        boolean validLoggedIn = token != null && token.isValid() && token.isLoggedIn();
        boolean validToken= token != null && token.isValid();

        menu.findItem(R.id.action_reszletes).setEnabled(validToken && isTabEnabled("rk_tab"));
        menu.findItem(R.id.action_polcom).setEnabled(validLoggedIn);
        menu.findItem(R.id.action_ujdonsagok).setEnabled(validToken && isTabEnabled("u_tab"));
        menu.findItem(R.id.action_bongeszes).setEnabled(validToken && isTabEnabled("b_tab"));
        menu.findItem(R.id.action_biografia).setEnabled(validToken && isTabEnabled("bio_tab"));
        menu.findItem(R.id.action_masok).setEnabled(validToken && isTabEnabled("mk_tab"));
        menu.findItem(R.id.action_segitseg).setEnabled(validToken && isTabEnabled("h_tab"));
        menu.findItem(R.id.user_state).setEnabled(validLoggedIn);
        menu.findItem(R.id.user_history).setEnabled(validToken && isTabEnabled("t_tab"));
        menu.findItem(R.id.simple_search).setEnabled(validToken);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // These three values are read before any id check, for every item.
        String url = textlibViewModel.getServer().getValue().getLocalizedAppHtm();
        String cgi = textlibViewModel.getCgiUrl();
        boolean validAndLoggedIn = textlibViewModel.getServerToken().getValue().isValid() && textlibViewModel.getServerToken().getValue().isLoggedIn();

        // Checks run in order. No network blocks everything. Missing login blocks only the shelf
        // and user-state items. Every other item opens its tab through switchToAppUrl.
        if (!networkChangeReceiver.isNetworkConnected())
            textlibViewModel.toastNotify(getString(R.string.network_not_connected));
        else if (!validAndLoggedIn && (id == R.id.action_polcom || id == R.id.user_state))
            textlibViewModel.toastNotify(getString(R.string.text_not_logged_in));
        else if (id == R.id.action_reszletes)
            switchToAppUrl(url, "rk_tab");
        else if (id == R.id.action_bongeszes)
            switchToAppUrl(url, "b_tab");
        else if (id == R.id.action_masok)
            switchToAppUrl(url, "mk_tab");
        else if (id == R.id.action_biografia)
            switchToAppUrl(url, "bio_tab");
        else if (id == R.id.action_ujdonsagok)
            switchToAppUrl(url, "u_tab");
        else if (id == R.id.action_segitseg)
            switchToAppUrl(url, "h_tab");
        else if (id == R.id.simple_search)
            switchToAppUrl(url, "ek_tab");
        else if (id == R.id.user_history)
            switchToAppUrl(url, "t_tab");
        else if (id == R.id.action_polcom || id == R.id.user_state) {
            // The shelf uses polc=1; user state uses userstat=1 and aktsess=1.
            Uri.Builder builder = Uri.parse(cgi).buildUpon();
            if (id == R.id.action_polcom)
                builder.appendQueryParameter("polc", "1");
            else {
                builder.appendQueryParameter("userstat", "1");
                builder.appendQueryParameter("aktsess", "1");
            }
            // The negative sign is replaced with '0', so the value is digits only: -12345 becomes
            // "012345". Each request gets a different URL.
            builder.appendQueryParameter("__random",
                    Integer.toString(new Random().nextInt())
                            .replace("-","0"));
            // The built CGI URL is passed as the placeholder with Drop, so no tab script runs and
            // the page is temporary.
            switchToAppUrl(builder.build().toString(), Drop);
        }
        else
            return false;

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pops one entry synchronously if any exists. Otherwise the default up behavior applies.
        if (getSupportFragmentManager().popBackStackImmediate())
            return true;
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back in WebView history when possible. The flag makes the
        // following onBackPressed skip one step.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && getWwwFragment() != null && getWwwFragment().canGoBack()) {
            getWwwFragment().goBack();
            backPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Conditions are checked in priority order: the consumed flag, the open drawer, WebView
        // history, the back stack above its bottom entry, and finally double-press exit.
        if (backPressed) {
            backPressed = false;
        }
        else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getWwwFragment() != null && getWwwFragment().canGoBack()) {
            getWwwFragment().goBack();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
            clearSelectedDrawerItem();
        } else {
            Date now = new Date(System.currentTimeMillis());

            // The first press opens a 2000 ms window. Press at 0 ms with the toast shown, press
            // again at 1500 ms and the app exits. A second press at 2500 ms instead starts a new
            // window.
            if (backButtonExpiresAt == null || now.after(backButtonExpiresAt)) {
                backButtonExpiresAt = new Date(System.currentTimeMillis() + 2000);
                textlibViewModel.toastNotify(getString(R.string.text_press_again_to_exit));
            } else {
                if (now.before(backButtonExpiresAt))
                    exitApplication();
                // Reset after a second press in either case, so the next press starts a fresh
                // window.
                backButtonExpiresAt = null;
            }
        }
    }

    /**
     * Brings the home screen forward so the app leaves the foreground right after finishing.
     */
    private void fireHomeIntent() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    private void exitApplication() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // finishAfterTransition lets shared-element exit transitions run; it is used on API
            // levels that provide it.
            finishAfterTransition();
        }
        else
            finish();
        fireHomeIntent();
    }


    /**
     * Builds the about page from a template. It fills in the app version, a diagnostic token and
     * server dump shown only when developer settings are on, and two license texts. It is then
     * shown as a temporary HTML page.
     */
    private void showAboutPage() {

        String content = getString(R.string.about_html);
        try {
            String version = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            content = content.replace("${version}", Html.escapeHtml(version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String text = "";
        // A missing setting reads as the default 0, so the dump stays hidden.
        int developerSettingsEnabled = Settings.Secure.getInt(getApplication().getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

        if (developerSettingsEnabled != 0) {
            ServerToken token = textlibViewModel.getServerToken().getValue();
            ServerItem item = textlibViewModel.getServer().getValue();

            if (token != null && item != null) {
                // The text is HTML-encoded before newlines become <br/>, so the inserted tags are
                // not escaped.
                text = "<hr>" + "<pre>" + TextUtils.htmlEncode(token.toString()).replace("\n", "<br/>") + "</pre>" +
                "<pre>" + TextUtils.htmlEncode(item.toString()).replace("\n", "<br/>") + "</pre>";
            }

        }

        content = content.replace("${text}", text);

        content = content.replace("${volley_license}", generateEULA("volley_license.txt"));
        content = content.replace("${hammer_license}", generateEULA("hammer_license.txt"));

        removeTemporaryFragments();
        switchToHtmlFragment(content);
    }

    /**
     * Converts a text asset to HTML paragraphs. An empty line closes one paragraph and opens the
     * next. Non-empty lines are encoded and joined with nothing between them, so lines "a", "b",
     * "", "c" give "<p>a" + "b</p><p>c</p>". If the asset cannot be read, it returns an empty
     * string.
     */
    String generateEULA(String asset) {
        try (BufferedReader in_reader = new BufferedReader(new InputStreamReader(getAssets().open(asset)))) {
            StringBuilder licenseBuilder = new StringBuilder();
            licenseBuilder.append("<p>");
            String line;
            while ((line = in_reader.readLine()) != null) {
                if (line.isEmpty())
                    licenseBuilder.append("</p>").append("<p>");
                else
                    licenseBuilder.append(TextUtils.htmlEncode(line));
            }
            licenseBuilder.append("</p>");
            return licenseBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An inner class, so it can use the activity's system services and view model.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Field initializers run during construction, so the state is read once when the activity
         * creates the receiver.
         */
        private boolean isConnected = isNetworkConnected();

        NetworkChangeReceiver() {}

        public boolean isNetworkConnected() {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // False when there is no active network.
            return (networkInfo != null && networkInfo.isConnected());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast re-reads the state and forwards it. The observer in
            // onCreate decides which toast to show.
            isConnected = isNetworkConnected();
            textlibViewModel.fireNetworkConnectedEvent(isConnected);
        }
    }

}
