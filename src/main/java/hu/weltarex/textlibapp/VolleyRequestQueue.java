/*
 * A lazily created, process-wide holder for one Volley RequestQueue, through which
 * TextlibViewModel sends its HTTP requests.
 */
package hu.weltarex.textlibapp;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

class VolleyRequestQueue {

    private static VolleyRequestQueue Instance;
    private RequestQueue RequestQueue;
    private final Context Context;

    private VolleyRequestQueue(Context context) {
        Context = context;
        RequestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context argument.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (Instance == null) {
            Instance = new VolleyRequestQueue(context);
        }
        return Instance;
    }

    public RequestQueue getRequestQueue() {
        if (RequestQueue == null) {
            // The queue is created on first use and built from the application context of whatever
            // context was stored.
            RequestQueue = Volley.newRequestQueue(Context.getApplicationContext());
        }
        return RequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
