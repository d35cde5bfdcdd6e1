/*
 * Builds each request to the catalog CGI with tlhand=2 and a flag naming the action, sends it
 * through the shared Volley queue, and turns the reply into an AsyncResult for the caller's
 * callback. Discover is a GET whose JSON reply gives the server version. Login and logout are form
 * POSTs that carry the session ids from the current ServerToken. Every Volley error listener
 * passes the failure through getError, so callbacks get the same kind of error text from every
 * action.
 */
package hu.weltarex.textlibapp;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to a catalog server's CGI: discover, login and logout.
 */
public class LoginDataSource {
    private final ServerItem server;
    private final Context context;

    public LoginDataSource(ServerItem server, Context context) {
        this.server = server;
        this.context = context;
    }

    public void discover(final DiscoverResult discoverResult) {
        // The two query parameters are appended to any query that CgiUrl already has.
        String url = Uri.parse(server.CgiUrl).buildUpon()
                .appendQueryParameter("tlhand", "2")
                .appendQueryParameter("caps", "1")
                .build().toString();
        send(Request.Method.GET, url, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // If the reply is not JSON, or has no integer version, the catch runs and the
                    // caller receives the JSONException.
                    discoverResult.onServerReply(new AsyncResult<>(new ServerCapabilities(new JSONObject(response).getInt("version"))));
                } catch (JSONException e) {
                    discoverResult.onServerReply(new AsyncResult<>(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                discoverResult.onServerReply(new AsyncResult<>(getError(error)));
            }
        });
    }

    public void login(UserCredentials credentials, ServerToken serverToken, final LoginResult loginResult) {
        // The server's submit values are copied first, so the fixed keys below overwrite any entry
        // with the same name and the server's own map stays unchanged.
        final Map<String, String> params = new HashMap<>(server.getParams());
        params.put("tlhand", "2");
        params.put("login", "1");
        params.put("user", credentials.getUserName());
        params.put("pass", credentials.getUserPasswordMD5());
        params.put(TextlibViewModel.TLLANG, server.getTlLang());
        params.put(TextlibViewModel.USERSESSION, serverToken.getUserSession());
        params.put(TextlibViewModel.TLSESSION, serverToken.getSession());
        send(Request.Method.POST, server.CgiUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // USERSESSION must be present or the reply counts as a failure. The session
                    // and user fall back to empty strings when missing, and the new token gets the
                    // default expiry.
                    loginResult.onServerReply(new AsyncResult<>(new ServerToken(json.optString(TextlibViewModel.TLSESSION),
                            json.getString(TextlibViewModel.USERSESSION), json.optString("user"), ServerToken.ExpirationDefaultSeconds)));
                } catch (JSONException e) {
                    loginResult.onServerReply(new AsyncResult<>(e));
                }
            }
        }, loginError(loginResult));
    }

    public void logout(final ServerToken serverToken, final LoginResult loginResult) {
        final Map<String, String> params = new HashMap<>();
        params.put("tlhand", "2");
        params.put("logout", "1");
        params.put(TextlibViewModel.USERSESSION, serverToken.getUserSession());
        params.put(TextlibViewModel.TLSESSION, serverToken.getSession());
        send(Request.Method.POST, server.CgiUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any successful HTTP reply counts as a logout. The body is not read, and the
                // caller receives the token's getLogoutToken value.
                loginResult.onServerReply(new AsyncResult<>(serverToken.getLogoutToken()));
            }
        }, loginError(loginResult));
    }

    /**
     * Shared by login and logout, so both report transport failures the same way.
     */
    private Response.ErrorListener loginError(final LoginResult loginResult) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loginResult.onServerReply(new AsyncResult<>(getError(error)));
            }
        };
    }

    /**
     * An HTTP error gives its status and body as the text; a network error its cause, such as
     * an UnknownHostException.
     */
    private static Exception getError(VolleyError error) {
        // For example, a 404 with body "not found" becomes "HTTP 404 not found", and the Volley
        // error is kept as the cause.
        if (error.networkResponse != null) {
            return new Exception("HTTP " + error.networkResponse.statusCode + " "
                    + new String(error.networkResponse.data, StandardCharsets.UTF_8), error);
        }
        if (error.getCause() instanceof Exception) {
            return (Exception) error.getCause();
        }
        // Used when there is no HTTP response and no Exception cause.
        return error;
    }

    private void send(int method, String url, final Map<String, String> params,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // For the GET discover request, params is null; Volley only asks for a form body on
        // methods that carry one.
        StringRequest request = new StringRequest(method, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // The request runs later; its listener or error listener is called when the reply or
        // failure comes back.
        VolleyRequestQueue.getInstance(context).addToRequestQueue(request);
    }
}
