/*
 * Maps a two-letter language code to the script its text is written in, falling back to LATIN.
 * Only exact lower-case matches count, so "RU" gives LATIN.
 */
package hu.welralio.utils;

public enum LanguageScript {

    ARABIC, CHINESE, CYRILLIC, GREEK, HEBREW, JAPANESE, LATIN;

    public static LanguageScript getByLanguageCode(String lang) {
        // Null and any code that is not exactly two characters, such as "rus" or "zh-TW", fall to
        // LATIN before any match is tried.
        if (lang == null || lang.length() != 2) {
            return LATIN;
        } else if ("ar".equals(lang)) {
            return ARABIC;
        } else if ("zh".equals(lang)) {     // Chinese
            return CHINESE;
        } else if ("ru".equals(lang) ||    // Russian
                "uk".equals(lang) ||    // Ukrainian
                "be".equals(lang) ||    // Belorussian
                "bg".equals(lang) ||    // Bulgarian
                "sr".equals(lang)) {    // Serbian
            return CYRILLIC;
        } else if ("he".equals(lang) || "yi".equals(lang)) {    // Hebrew, Yiddish
            return HEBREW;
        } else if ("el".equals(lang)) {     // Greek
            return GREEK;
        } else if ("ja".equals(lang)) {     // Japanese
            return JAPANESE;
        } else {
            return LATIN;
        }
    }

}
