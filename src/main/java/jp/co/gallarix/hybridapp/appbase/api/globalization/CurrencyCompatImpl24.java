package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.icu.util.Currency;

import java.util.Locale;

/**
 * Wraps android.icu.util.Currency, used from API 24.
 */
class CurrencyCompatImpl24 implements CurrencyCompat {
    public final Currency currency;

    /**
     * Construct a CurrencyCompatImpl24 object from a locale.
     *
     * @param inLocale A Locale for creating a Currency object
     */
    public CurrencyCompatImpl24(Locale inLocale) {
        // Unlike CurrencyCompatImpl, no exception is caught here, so any exception thrown for the
        // locale reaches the caller; the null checks below only cover a null return.
        currency = Currency.getInstance(inLocale);
    }

    /**
     * Returns a symbol of the currency.
     *
     * @return A symbol of the currency
     */
    @Override
    public final String getSymbol() {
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
