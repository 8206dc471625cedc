/*
 * Exposes locale and currency queries to the app's API layer. The constructor registers eight
 * named no-argument methods, each backed by a LocaleQueryHandler whose selector picks the query.
 * toLocaleMap turns one Locale into a map that those handlers place in their results.
 * putIfNotEmpty keeps blank values out of that map, so callers must treat every key as optional.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Globalization extends ApiExecutor {
    public Globalization(Context inContext) {
        super(inContext);
        // Selectors 0 to 7 must match the case labels in LocaleQueryHandler.invokeWithName; 7
        // falls to its default branch, which lists currency codes.
        registerNoArgMethod("getPreferredLanguage", new LocaleQueryHandler(this, 0));
        registerNoArgMethod("getLocaleName", new LocaleQueryHandler(this, 1));
        registerNoArgMethod("getCountry", new LocaleQueryHandler(this, 2));
        registerNoArgMethod("getPreferredLanguages", new LocaleQueryHandler(this, 3));
        registerNoArgMethod("getAvailableLocales", new LocaleQueryHandler(this, 4));
        registerNoArgMethod("getISOCountryCodes", new LocaleQueryHandler(this, 5));
        registerNoArgMethod("getISOLanguageCodes", new LocaleQueryHandler(this, 6));
        registerNoArgMethod("getISOCurrencyCodes", new LocaleQueryHandler(this, 7));
    }

    /**
     * Plain display names use the default locale and the _en keys use English. For example, a
     * locale built from just the language "en" has an empty country, so countryCode, country and
     * country_en are all left out.
     */
    public static HashMap toLocaleMap(Locale inLocale) {
        HashMap outMap = new HashMap();

        putIfNotEmpty("languageCode", inLocale.getLanguage(), outMap);
        putIfNotEmpty("language", inLocale.getDisplayLanguage(), outMap);
        putIfNotEmpty("language_en", inLocale.getDisplayLanguage(Locale.ENGLISH), outMap);

        putIfNotEmpty("countryCode", inLocale.getCountry(), outMap);
        putIfNotEmpty("country", inLocale.getDisplayCountry(), outMap);
        putIfNotEmpty("country_en", inLocale.getDisplayCountry(Locale.ENGLISH), outMap);

        putIfNotEmpty("scriptCode", inLocale.getScript(), outMap);
        putIfNotEmpty("script", inLocale.getDisplayScript(), outMap);
        putIfNotEmpty("script_en", inLocale.getDisplayScript(Locale.ENGLISH), outMap);

        putIfNotEmpty("valiantCode", inLocale.getVariant(), outMap);
        putIfNotEmpty("valiant", inLocale.getDisplayVariant(), outMap);
        putIfNotEmpty("valiant_en", inLocale.getDisplayVariant(Locale.ENGLISH), outMap);

        // Extensions go in a nested map keyed by the one-character extension key, and the entry is
        // omitted when the locale has none.
        Set<Character> extensionKeys = inLocale.getExtensionKeys();
        if (!extensionKeys.isEmpty()) {
            Map<String, String> extensionMap = new HashMap<>();
            for (Character key : extensionKeys) {
                String extVal = inLocale.getExtension(key);
                extensionMap.put(key.toString(), extVal);
            }
            outMap.put("extensions", extensionMap);
        }

        CurrencyCompat currency;
        // API 24 and above use ICU's Currency. Older releases use java.util.Currency, which holds
        // null when getInstance rejects the locale, so every currency getter returns null and the
        // four currency keys are left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currency = new CurrencyCompatImpl24(inLocale);
        } else {
            currency = new CurrencyCompatImpl(inLocale);
        }

        putIfNotEmpty("currencyCode", currency.getCurrencyCode(), outMap);
        putIfNotEmpty("currency", currency.getDefaultDisplayName(), outMap);
        putIfNotEmpty("currency_en", currency.getDisplayName(Locale.ENGLISH), outMap);
        putIfNotEmpty("currencySymbol", currency.getSymbol(), outMap);

        return outMap;
    }

    /**
     * TextUtils.isEmpty treats null and zero-length strings alike, so both are skipped rather than
     * stored.
     */
    public static void putIfNotEmpty(String inKey, String inVal, HashMap inMap) {
        if (TextUtils.isEmpty(inVal)) {
            return;
        }
        inMap.put(inKey, inVal);
    }
}
