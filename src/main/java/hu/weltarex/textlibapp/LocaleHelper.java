/*
 * Stores the chosen language code in the app's private preferences file, which is named after the
 * app_name string, and reads it back with the default locale's language as the fallback.
 * changeLocaleContext copies the current configuration, sets a locale built from that code and
 * returns both the derived context and the configuration, so the caller can apply either one.
 */
package hu.weltarex.textlibapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the app's chosen language (an ISO 639-1 code; the device's language until one is chosen)
 * and makes contexts for its locale.
 */
public class LocaleHelper {
    private static final String LANGUAGE = "language";

    public static class Result {
        private final Context context;
        private final Configuration configuration;

        Result(Context context, Configuration configuration) {
            this.context = context;
            this.configuration = configuration;
        }

        public Context getContext() {
            return context;
        }

        public Configuration getConfiguration() {
            return configuration;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public static String getLanguage(Context context) {
        return getPreferences(context).getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLanguage(Context context, String language) {
        getPreferences(context).edit().putString(LANGUAGE, language).apply();
    }

    public static Result changeLocaleContext(Context context) {
        // The configuration is copied, so the original context's resources keep their locale and
        // only the returned context sees the change.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(getLanguage(context)));
        return new Result(context.createConfigurationContext(configuration), configuration);
    }
}
