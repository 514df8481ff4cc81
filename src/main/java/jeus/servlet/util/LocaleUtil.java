package jeus.servlet.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Locale helpers of the Accept-Language and Content-Language headers.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * The locales of an Accept-Language header, by quality (highest first, equal ones in header
     * order). "*" and entries of quality 0 are left out. Without any, the server's default locale.
     */
    public static Enumeration<Locale> getLocales(String acceptLanguage) {
        List<Locale> locales = new ArrayList<Locale>();
        if (acceptLanguage != null) {
            List<Map.Entry<Double, Locale>> found = new ArrayList<Map.Entry<Double, Locale>>();
            for (String entry : acceptLanguage.split(",")) {
                String[] parts = entry.split(";");
                String tag = parts[0].trim();
                double q = 1;
                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i].trim();
                    if (p.startsWith("q=")) {
                        try {
                            q = Double.parseDouble(p.substring(2).trim());
                        } catch (NumberFormatException e) {
                            q = 0;
                        }
                    }
                }
                if (tag.isEmpty() || tag.equals("*") || q <= 0) {
                    continue;
                }
                Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
                if (!locale.getLanguage().isEmpty()) {
                    found.add(new AbstractMap.SimpleEntry<Double, Locale>(q, locale));
                }
            }
            // a stable sort keeps the header order among equal qualities
            found.sort((a, b) -> Double.compare(b.getKey(), a.getKey()));
            for (Map.Entry<Double, Locale> entry : found) {
                locales.add(entry.getValue());
            }
        }
        if (locales.isEmpty()) {
            locales.add(Locale.getDefault());
        }
        return Collections.enumeration(locales);
    }

    /**
     * The Content-Language value of a locale: "en-US", or "en" without a country.
     */
    public static String getLanguageCountry(Locale locale) {
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
