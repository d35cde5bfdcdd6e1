package hu.weltarex.textlibapp;

import java.util.regex.Pattern;

/**
 * The catalog's app.htm: it names each tab that the catalog offers as an element id.
 */
public class ServerConfig {
    private final String appHtm;

    public ServerConfig(String appHtm) {
        this.appHtm = appHtm;
    }

    public boolean isEnabled(String tab) {
        return Pattern.compile("id\\s*=\\s*[\"']" + Pattern.quote(tab) + "[\"']").matcher(appHtm).find();
    }
}
