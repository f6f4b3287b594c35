/*
 * Turns a locale into a tag made of its language code, plus a hyphen and the country code when
 * there is one, and falls back to the default locale when no locale or no language is given.
 */
package unnamed;

import com.zendesk.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class LocaleTags {

    private static final Map<String, String> LANGUAGE_ALIASES = new HashMap<>();

    static {
        LANGUAGE_ALIASES.put("iw", "he");
        LANGUAGE_ALIASES.put("nb", "no");
        LANGUAGE_ALIASES.put("in", "id");
        LANGUAGE_ALIASES.put("ji", "yi");
    }

    static String toLanguageTag(final Locale locale) {
        final boolean hasLocaleLanguage = locale != null && StringUtils.hasLength(locale.getLanguage());
        final Locale fromLocale;

        if (hasLocaleLanguage) {
            fromLocale = locale;
        } else {
            fromLocale = Locale.getDefault();
        }

        // Four codes are replaced, so a Hebrew locale with language "iw" and country "IL" gives
        // "he-IL", while plain English with no country gives "en".
        final String languageAlias = LANGUAGE_ALIASES.get(fromLocale.getLanguage());
        final StringBuilder localeBuilder = new StringBuilder(StringUtils.hasLength(languageAlias) ? languageAlias : fromLocale.getLanguage());

        if (StringUtils.hasLength(fromLocale.getCountry())) {
            localeBuilder.append("-").append(fromLocale.getCountry());
        }

        return localeBuilder.toString();
    }
}
