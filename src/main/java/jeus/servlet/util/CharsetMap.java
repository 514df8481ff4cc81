package jeus.servlet.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The built-in charset of a locale, used when a response locale is set and the context maps none.
 */
public final class CharsetMap {

    private static final Map<String, String> MAP = new HashMap<String, String>();

    static {
        put("ISO-8859-1", "ca", "da", "de", "en", "es", "fi", "fr", "is", "it", "nl", "no", "pt", "sv");
        put("ISO-8859-2", "cs", "hr", "hu", "lt", "lv", "pl", "ro", "sh", "sk", "sl", "sq");
        put("ISO-8859-5", "be", "bg", "mk", "ru", "sr", "uk");
        put("ISO-8859-6", "ar");
        put("ISO-8859-7", "el");
        put("ISO-8859-8", "iw", "he");
        put("ISO-8859-9", "tr");
        put("ISO-8859-4", "et");
        put("Shift_JIS", "ja");
        put("EUC-KR", "ko");
        put("GB2312", "zh");
        put("Big5", "zh_TW");
    }

    private CharsetMap() {
    }

    private static void put(String charset, String... locales) {
        for (String locale : locales) {
            MAP.put(locale, charset);
        }
    }

    /**
     * The charset of the full locale ("zh_TW"), else of its language, else null.
     */
    public static String getCharset(Locale locale) {
        String charset = MAP.get(locale.toString());
        return charset != null ? charset : MAP.get(locale.getLanguage());
    }
}
