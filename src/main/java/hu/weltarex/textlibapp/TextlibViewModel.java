/*
 * Holds the app's shared session state (the selected server, the credentials, the server token and
 * several UI events) as LiveData, and runs login and logout against the selected server. Login is
 * a chain of callbacks: check the inputs, build a LoginDataSource, call discover for the server's
 * capabilities, reject old server versions, fetch the localized app.htm (falling back to the plain
 * one), store it as the server config, and then hand off to the data source's login. Every failure
 * along that chain is reported through the same LoginResult callback. load and store keep the
 * server and the credentials in the app's private SharedPreferences.
 */
package hu.weltarex.textlibapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.UnknownHostException;
import java.util.Map;

public class TextlibViewModel extends AndroidViewModel {
    public static final String TLLANG = "tllang";
    public static final String TLSESSION = "tlsession";
    public static final String USERSESSION = "tlusession";
    
    private final MutableLiveData<ServerItem> serverItem = new MutableLiveData<>();
    private final MutableLiveData<ServerToken> serverToken = new MutableLiveData<>();
    private final MutableLiveData<UserCredentials> userCredentials = new MutableLiveData<>();
    private final MutableLiveData<Boolean> networkConnected = new MutableLiveData<>();
    /**
     * A separate event stream from serverToken: firing it does not change the stored token.
     */
    private final MutableLiveData<ServerToken> tokenChanged = new MutableLiveData<>();
    /**
     * Carries the fragment a screen should switch to; observers see only the latest posted value.
     */
    private final MutableLiveData<Fragment> switchEvent = new MutableLiveData<>();
    private LoginDataSource loginDataSource;

    public TextlibViewModel(@NonNull Application application) {
        super(application);

        // Seeds the server, credentials and token with empty objects, so methods such as getWwwUrl
        // and store can call getValue() without first checking for null.
        clear();
    }

    public LiveData<ServerItem> getServer() {
        return serverItem;
    }

    public void toastNotify(String msg) {
        Toast toast = Toast.makeText(getApplication(), msg, Toast.LENGTH_LONG);
        // Tints the toast background orange and the message text black; this relies on the toast
        // view containing android.R.id.message.
        toast.getView().getBackground().setColorFilter(Color.parseColor("#ffaa00"), PorterDuff.Mode.SRC_IN);
        TextView v = toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.parseColor("#000000"));
        toast.show();
    }

    /**
     * Rebuilds the login data source for the new item, or clears it if the item is invalid. It
     * then sets the item's language from the current app locale before publishing, so observers
     * receive an item whose language is already set.
     */
    public void setServer(ServerItem item) {
        setLoginDataSource(item);
        item.setTlLang(LanguageHelper.getTlLangFromLanguage(LocaleHelper.getLanguage(getApplication().getApplicationContext())));
        serverItem.setValue(item);
    }
    
    /**
     * Changes the current item in place without calling setValue, so observers are not notified;
     * does nothing if the value is null.
     */
    public void setServerLanguage(String language) {
        ServerItem item = serverItem.getValue();
        if (item != null) {
            item.setTlLang(LanguageHelper.getTlLangFromLanguage(language));
        }
    }

    /**
     * Returns true only for an item that isValid. An invalid item also drops any previous data
     * source, so a later logout reports it as not set.
     */
    private boolean setLoginDataSource(ServerItem item) {
        if (item.isValid()) {
            loginDataSource = new LoginDataSource(item, getApplication().getApplicationContext());
        } else {
            loginDataSource = null;
        }

        return loginDataSource != null;
    }

    public LiveData<ServerToken> getServerToken() {
        return serverToken;
    }

    public void setServerToken(ServerToken token) {
        serverToken.setValue(token);
    }

    public String getWwwUrl() {
        return serverItem.getValue().KvtUrl;
    }

    public String getCgiUrl() {
        return serverItem.getValue().CgiUrl;
    }

    public Map<String, String> getParams() {
        return serverItem.getValue().getParams();
    }

    public LiveData<UserCredentials> getUserCredentials() {
        return userCredentials;
    }

    public void setUserCredentials(UserCredentials credentials) {
        userCredentials.setValue(credentials);
    }

    public LiveData<ServerToken> getServerTokenChangedEvent() {
        return tokenChanged;
    }
    /**
     * postValue lets this be fired from a background thread, unlike the setters that use setValue
     * and must run on the main thread.
     */
    public void fireServerTokenChangedEvent(ServerToken token) {
        tokenChanged.postValue(token);
    }

    public LiveData<Boolean> getNetworkConnectedEvent() {
        return networkConnected;
    }
    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public void fireNetworkConnectedEvent(boolean connected) {
        networkConnected.setValue(connected);
    }

    public LiveData<Fragment> getSwitchFragmentEvent() { return switchEvent; }
    public void fireSwitchFragmentEvent(Fragment frag) { switchEvent.postValue(frag); }

    /**
     * Builds "label: detail". ExceptionText supplies a string resource id, and unknown hosts and
     * Volley timeouts both map to the catalog-unavailable text. Other exceptions add their
     * localized message, and a null error leaves only the label and colon.
     */
    static String getErrorText(Context ctx, Exception error) {
        String text = ctx.getString(R.string.text_error) + ": ";
        if (error instanceof ExceptionText) {
            text += ctx.getString(((ExceptionText)error).getId());
        } else if (error instanceof UnknownHostException) {
            text += ctx.getString(R.string.catalog_not_available);
        } else if (error instanceof TimeoutError) {
            text += ctx.getString(R.string.catalog_not_available);
        } else if (error != null) {
            text += error.getLocalizedMessage();
        }
        return text;
    }
    
    /**
     * On success, stores the response body as the server config and continues with the field
     * loginDataSource, which login() has just rebuilt. The serverItem and serverToken parameters
     * shadow the LiveData fields of the same names.
     */
    public void loadAppHtm(final String uri, final ServerItem serverItem, final UserCredentials credentials, final ServerToken serverToken, final LoginResult loginResult) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, uri,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    serverItem.setConfig(new ServerConfig(response));
                    loginDataSource.login(credentials, serverToken, loginResult);
                }
            }, 
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // fall back to the non-localized app.htm when the localized one is missing
                    if (uri.equals(serverItem.getLocalizedAppHtm())  &&  !uri.equals(serverItem.getAppHtm())) {
                        // Marks the server as lacking localized pages before retrying. Because the
                        // retry uses the plain app.htm URL, the inequality check stops a second
                        // fallback, so at most one retry happens.
                        serverItem.setLangSupported(false);
                        loadAppHtm(serverItem.getAppHtm(), serverItem, credentials, serverToken, loginResult);
                    }
                    else {
                        loginResult.onServerReply(new AsyncResult<>(new Exception("Cannot fetch app.htm")));
                    }
                }
            });

        VolleyRequestQueue.getInstance(getApplication().getApplicationContext()).addToRequestQueue(stringRequest);

    }

    /**
     * The checks run in order, so null credentials are reported before a missing server. Each call
     * builds a fresh LoginDataSource, replacing the one setServer made.
     */
    public void login(ServerItem serverItem, UserCredentials credentials, ServerToken serverToken, LoginResult loginResult) {
        if (credentials == null) {
            loginResult.onServerReply(new AsyncResult<>(new Exception("User credentials are not provided")));
        }
        else if (serverItem == null  || !serverItem.isValid()) {
            loginResult.onServerReply(new AsyncResult<>(new Exception("Server is not set")));
        }
        else {
            if (!setLoginDataSource(serverItem)) {
                loginResult.onServerReply(new AsyncResult<>(new Exception("Cannot set login data source")));
            } else {
                loginDataSource.discover(new DiscoverResult() {
                    @Override
                    public void onServerReply(AsyncResult<ServerCapabilities> discoverResult) {
                        if (discoverResult.isSuccess()) {
                            serverItem.setCapabilities(discoverResult.getResult());

                            // A server reporting a version below 1649 ends the login with a
                            // resource-based error that getErrorText can render.
                            if (serverItem.getVersion() < 1649) {
                                loginResult.onServerReply(new AsyncResult<>(new ExceptionText(R.string.text_error_old_server)));
                            } else {
                                // Starts with the localized page; loadAppHtm handles the fallback
                                // to the plain one itself.
                                loadAppHtm(serverItem.getLocalizedAppHtm(), serverItem, credentials, serverToken, loginResult);
                            }
                        } else {
                            loginResult.onServerReply(new AsyncResult<>(discoverResult.getError()));
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the stored server, credentials and token. The seeded empty credentials are not null, so
     * they pass the first check in login.
     */
    public void login(LoginResult loginResult) {
        UserCredentials credentials = userCredentials.getValue();
        login(getServer().getValue(), credentials, getServerToken().getValue(), loginResult);
    }

    /**
     * Same as the overload above, but with caller-supplied credentials.
     */
    public void login(UserCredentials credentials, LoginResult loginResult) {
        login(getServer().getValue(), credentials, getServerToken().getValue(), loginResult);
    }
    
    /**
     * On success, the token returned by the logout becomes the stored token. On failure, the
     * stored token is reset to an empty one. The caller gets the result either way, and fails at
     * once if no data source exists yet.
     */
    public void logout(ServerToken serverToken, LoginResult loginResult) {
        if (loginDataSource != null) {
            loginDataSource.logout(serverToken, new LoginResult() {
                @Override
                public void onServerReply(AsyncResult<ServerToken> logoutResult) {
                    if (logoutResult.isSuccess()) {
                        setServerToken(logoutResult.getResult());
                    }
                    else {
                        setServerToken(new ServerToken());
                    }
                    loginResult.onServerReply(logoutResult);
                }
            });
        }
        else {
            loginResult.onServerReply(new AsyncResult<>(new Exception("Login data source is not set")));
        }
    }

    public void logout(LoginResult loginResult) {
        logout(getServerToken().getValue(), loginResult);
    }

    /**
     * Both load and store use a preferences file named after the app_name string.
     */
    private static SharedPreferences getPreferences(Application application) {
        return application.getSharedPreferences(application.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Credentials are published before the server, and setServer also rebuilds the login data
     * source from the loaded item.
     */
    public void load() {
        SharedPreferences prefs = getPreferences(getApplication());
        ServerItem item = ServerItem.Load(prefs);
        UserCredentials credentials = UserCredentials.Load(prefs);

        setUserCredentials(credentials);
        setServer(item);
    }

    /**
     * Writes both objects into the same preferences file. UserCredentials.Store commits its edit
     * asynchronously with apply.
     */
    public void store() {
        SharedPreferences prefs = getPreferences(getApplication());
        serverItem.getValue().Store(prefs);
        userCredentials.getValue().Store(prefs);
    }

    /**
     * Called only from the constructor, so the LiveData holding the server, credentials and token
     * start out with non-null values.
     */
    private void clear() {
        serverToken.setValue(new ServerToken());
        userCredentials.setValue(new UserCredentials());
        serverItem.setValue(new ServerItem());
    }
}
