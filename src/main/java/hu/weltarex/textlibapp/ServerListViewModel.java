/*
 * Fetches the catalog server list as a JSON array with Volley and publishes it as an AsyncResult
 * through LiveData. load() takes the URL from the textlib.kvtlist system property or the built-in
 * default, adds test=1 when developer settings are on, and queues a GET request. The response
 * callback turns each JSON object into a ServerItem; success and failure are both posted, so
 * observers get a value for either outcome.
 */
package hu.weltarex.textlibapp;

import android.app.Application;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ServerListViewModel extends AndroidViewModel {
    private final static String kvtListUrl = "https://catalog.example/app/kvtlist.php";
    /**
     * Written only with postValue from Volley callbacks, so it stays null until the first request
     * finishes.
     */
    final MutableLiveData<AsyncResult<ArrayList<ServerItem>>> serverList = new MutableLiveData<>();

    public ServerListViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<AsyncResult<ArrayList<ServerItem>>> getServerList() {
        return serverList;
    }

    public void load() {
        // A textlib.kvtlist system property overrides the default URL.
        String url_string = System.getProperty("textlib.kvtlist", kvtListUrl);

        // Developer settings count as on for any nonzero value; a missing setting defaults to 0,
        // meaning off.
        boolean isTestMode = Settings.Secure.getInt(getApplication().getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0) != 0;

        if (isTestMode) {
            // Appends rather than replaces: path?a=b becomes path?a=b&test=1, and a URL without a
            // query gets ?test=1.
            url_string = Uri.parse(url_string).buildUpon()
                    .appendQueryParameter("test", "1")
                    .build().toString();
        }

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url_string, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        serverList.postValue(new AsyncResult<>(getItemFromResponse(response)));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        serverList.postValue(new AsyncResult<>(error));
                    }
                });

        // Adding request to request queue
        VolleyRequestQueue.getInstance(getApplication().getApplicationContext()).addToRequestQueue(req);
    }

    /**
     * Entries that are not JSON objects are skipped and missing fields become empty strings
     * through optString. Example: [{"nev":"A","cgi":"c","submit":{"u":"x"}}, 5] yields one item
     * built from "A", "c" and "", with login map {u=x}.
     */
    private ArrayList<ServerItem> getItemFromResponse(JSONArray response) {
        final ArrayList<ServerItem> ret = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {
            final JSONObject json = response.optJSONObject(i);
            if (json != null) {
                final Map<String, String> login_map = new HashMap<>();
                final JSONObject submit = json.optJSONObject("submit");
                if (submit != null) {
                    final Iterator<String> keys = submit.keys();
                    while(keys.hasNext()) {
                        final String key = keys.next();
                        // optString turns numbers and booleans into text, so every submit value
                        // ends up a string.
                        login_map.put(key, submit.optString(key));
                    }
                }

                final ServerItem item = new ServerItem(json.optString("nev"), json.optString("cgi"),
                        json.optString("tlwww"), login_map, "");
                ret.add(item);
            }
        }

        return ret;
    }
}
