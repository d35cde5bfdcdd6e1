package hu.weltarex.textlibapp;

/**
 * This class tells the mapping between the language settings of the application
 * and the internal TextLib language values.
 *
 */
class LanguageHelper {

    public static String getTlLangFromLanguage(String language) {
        // Hungarian is represented by an empty TextLib language value
        if (language.equals("hu")) {
            return "";
        } else if (language.equals("de")) {
            return "ger";
        } else {
            // Every other language falls back to English.
            return "eng";
        }
    }

    public static String getLanguageFromTlLang(String tlLang) {
        // returns ISO 639-1 language codes
        if (tlLang.equals("eng")) {
            return "en";
        } else if (tlLang.equals("ger")) {
            return "de";
        } else {
            // Any value other than eng or ger maps back to Hungarian, so a round trip from hu
            // holds.
            return "hu";
        }
    }
}
