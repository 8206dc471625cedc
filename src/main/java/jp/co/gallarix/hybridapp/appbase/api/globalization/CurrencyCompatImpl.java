package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Currency;
import java.util.Locale;

/**
 * Wraps java.util.Currency, used below API 24.
 */
class CurrencyCompatImpl implements CurrencyCompat {
    public final Currency currency;

    /**
     * Construct a CurrencyCompatImpl object from a locale.
     *
     * @param inLocale A Locale for creating a Currency object
     */
    public CurrencyCompatImpl(Locale inLocale) {
        // Catching here keeps a currency-less locale from failing the whole locale map; a null
        // currency makes every getter return null.
        Currency instance;
        try {
            instance = Currency.getInstance(inLocale);
        } catch (IllegalArgumentException e) {
            // Locales without a supported country have no currency
            instance = null;
        }
        currency = instance;
    }

    /**
     * Returns a symbol of the currency.
     *
     * @return A symbol of the currency
     */
    @Override
    public final String getSymbol() {
        // Null results are dropped by Globalization.putIfNotEmpty, so the key is simply absent
        // from the map.
        return null != currency ? currency.getSymbol() : null;
    }

    /**
     * Returns a currency code of the currency.
     *
     * @return A currency code of the currency
     */
    @Override
    public final String getCurrencyCode() {
        return null != currency ? currency.getCurrencyCode() : null;
    }

    /**
     * Returns a default currency display name for the default {@link Locale.Category#DISPLAY DISPLAY} locale.
     *
     * @return A display name of the currency
     */
    @Override
    public final String getDefaultDisplayName() {
        return null != currency ? currency.getDisplayName() : null;
    }

    /**
     * Returns a currency display name for the locale.
     *
     * @param inLocale A locale for which the display name is retrieved.
     * @return A display name of the currency
     */
    @Override
    public final String getDisplayName(Locale inLocale) {
        return null != currency ? currency.getDisplayName(inLocale) : null;
    }
}
