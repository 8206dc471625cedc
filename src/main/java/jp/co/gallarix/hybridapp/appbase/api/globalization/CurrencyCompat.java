/*
 * Declares the currency lookups (symbol, code and display names) that the locale-based
 * implementations provide.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Locale;

interface CurrencyCompat {
    String getSymbol();

    String getCurrencyCode();

    String getDefaultDisplayName();

    String getDisplayName(Locale inLocale);
}
