/*
 * Holds one catalog server's fixed identity (name, CGI URL, www URL and submit values) together
 * with state learned at run time: the language, the app.htm config, the discover capabilities and
 * whether localized pages exist. Store and Load persist only the name, the URLs and the submit
 * values, so a loaded item starts with an empty language, version 0 and the language assumed
 * supported. app.htm URLs are built under the www URL, with a language segment added when a
 * language is set and supported.
 */
package hu.weltarex.textlibapp;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A catalog server: its name, CGI and www URLs, submit values and what is known of it.
 */
public class ServerItem {
    /**
     * Stands for the localized app.htm until the screen opens, when getLocalizedUrl resolves it.
     */
    private static final String LocalizedAppPlaceholder = "app:localized";

    public final String Name;
    public final String CgiUrl;
    public final String KvtUrl;
    /**
     * Kept as the map passed in, and getParams returns that same object, so a caller that changes
     * it changes this server's values.
     */
    private final Map<String, String> params;
    private String tlLang;
    private ServerConfig config;
    private ServerCapabilities capabilities;
    /**
     * Starts true, so the localized path is used until setLangSupported(false) is called.
     */
    private boolean langSupported = true;

    public ServerItem(String name, String cgiUrl, String kvtUrl, Map<String, String> params, String tlLang) {
        Name = name;
        CgiUrl = cgiUrl;
        KvtUrl = kvtUrl;
        this.params = params;
        this.tlLang = tlLang;
    }

    public ServerItem() {
        this("", "", "", new HashMap<>(), "");
    }

    public boolean isValid() {
        // Only the three strings are checked; the submit values and the language may be empty.
        return !Name.isEmpty() && !CgiUrl.isEmpty() && !KvtUrl.isEmpty();
    }

    public String getTlLang() {
        return tlLang;
    }

    public void setTlLang(String tlLang) {
        this.tlLang = tlLang;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public ServerConfig getConfig() {
        return config;
    }

    public void setConfig(ServerConfig config) {
        this.config = config;
    }

    public void setCapabilities(ServerCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public int getVersion() {
        // 0 means no discover reply has been recorded.
        return capabilities == null ? 0 : capabilities.getVersion();
    }

    public void setLangSupported(boolean langSupported) {
        this.langSupported = langSupported;
    }

    public String getAppHtm() {
        return Uri.parse(KvtUrl).buildUpon().appendPath("app.htm").build().toString();
    }

    public String getLocalizedAppHtm() {
        // For the www URL base/www and tlLang hu, this gives base/www/hu/app.htm. With no
        // language, or with the language marked unsupported, it gives base/www/app.htm.
        if (!langSupported || tlLang.isEmpty()) {
            return getAppHtm();
        }
        return Uri.parse(KvtUrl).buildUpon().appendPath(tlLang).appendPath("app.htm").build().toString();
    }

    public String getLocalizedAppPlaceholder() {
        return LocalizedAppPlaceholder;
    }

    public String getLocalizedUrl(String url) {
        return LocalizedAppPlaceholder.equals(url) ? getLocalizedAppHtm() : url;
    }

    public void Store(SharedPreferences prefs) {
        prefs.edit()
                .putString("server_name", Name)
                .putString("server_cgi", CgiUrl)
                .putString("server_www", KvtUrl)
                .putString("server_submit", new JSONObject(params).toString())
                .apply();
    }

    public static ServerItem Load(SharedPreferences prefs) {
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject submit = new JSONObject(prefs.getString("server_submit", "{}"));
            Iterator<String> keys = submit.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, submit.optString(key));
            }
        } catch (JSONException ignored) {
        }
        return new ServerItem(prefs.getString("server_name", ""), prefs.getString("server_cgi", ""),
                prefs.getString("server_www", ""), params, "");
    }

    @NonNull
    @Override
    public String toString() {
        return "Name=" + Name + "\n"
                + "CgiUrl=" + CgiUrl + "\n"
                + "KvtUrl=" + KvtUrl + "\n"
                + "TlLang=" + tlLang + "\n"
                + "Version=" + getVersion() + "\n"
                + "Params=" + params;
    }
}
