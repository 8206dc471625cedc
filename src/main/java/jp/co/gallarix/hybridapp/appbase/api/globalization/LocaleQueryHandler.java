/*
 * Answers one globalization query per instance, with a selector fixed at construction deciding
 * which locale or currency value each invocation computes. The result goes to the owner's
 * fireEvent together with the caller's callback id. Queries 3 and 4 reuse
 * Globalization.toLocaleMap to describe each locale as a map, while the others send plain strings
 * or string lists.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.icu.util.Currency;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class LocaleQueryHandler implements ApiExecutor.NoArgMethod {
    /**
     * Values 0 to 6 pick a named case, and every other value takes the currency-code branch.
     */
    public final int selector;
    public final Globalization owner;

    /**
     * Construct a LocaleQueryHandler
     *
     * @param inOwner    JavaScript object for packaging this query's result
     * @param inSelector A flag indicating query content
     */
    public LocaleQueryHandler(Globalization inOwner, int inSelector) {
        selector = inSelector;
        owner = inOwner;
    }

    /**
     * Runs the query selected for this handler and reports its result.
     *
     * @param inCallbackId A callback id
     */
    @Override
    public final void invokeWithName(String inCallbackId) {
        switch (selector) {
            case 2: {
                owner.fireEvent(inCallbackId, Locale.getDefault().getCountry());
                break;
            }
            case 0: {
                // Passing Locale.US gives the language name in English whatever the device
                // language, e.g. "Japanese" for a Japanese default.
                owner.fireEvent(inCallbackId, Locale.getDefault().getDisplayLanguage(Locale.US));
                break;
            }
            case 1: {
                // toString joins language, country and variant with underscores, e.g. "ja_JP".
                owner.fireEvent(inCallbackId, Locale.getDefault().toString());
                break;
            }
            case 3: {
                ArrayList outList = new ArrayList();

                // The list is in the user's preference order, and the result list keeps that
                // order.
                LocaleListCompat locales = LocaleListCompat.getDefault();

                int numLocales = locales.size();
                for (int i = 0; i < numLocales; i++) {
                    Locale locale = locales.get(i);
                    outList.add(Globalization.toLocaleMap(locale));
                }
                owner.fireEvent(inCallbackId, outList);
                break;
            }
            case 4: {
                ArrayList outList = new ArrayList();
                // Every locale the runtime supports is converted, which can make this a long list.
                Locale[] locales = Locale.getAvailableLocales();
                for (Locale locale : locales) {
                    outList.add(Globalization.toLocaleMap(locale));
                }
                owner.fireEvent(inCallbackId, outList);
                break;
            }
            case 5: {
                owner.fireEvent(inCallbackId, Arrays.asList(Locale.getISOCountries()));
                break;
            }
            case 6: {
                owner.fireEvent(inCallbackId, Arrays.asList(Locale.getISOLanguages()));
                break;
            }
            default: {
                Set<String> currencies;
                // ICU currencies are used from API 24 on. Both branches reduce the currency
                // objects to their codes in a set, so duplicate codes collapse.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Set<Currency> availableCurrencies = Currency.getAvailableCurrencies();
                    Set<String> temp = new HashSet(availableCurrencies.size());
                    for (Currency currency : availableCurrencies) {
                        temp.add(currency.getCurrencyCode());
                    }
                    currencies = temp;
                } else {
                    // Below Android N, use java.util.Currency
                    Set<java.util.Currency> availableCurrencies = java.util.Currency.getAvailableCurrencies();
                    Set<String> temp = new HashSet(availableCurrencies.size());
                    for (java.util.Currency currency : availableCurrencies) {
                        temp.add(currency.getCurrencyCode());
                    }
                    currencies = temp;
                }
                // The set is copied into a list, so the order is whatever the HashSet iterates in,
                // not sorted.
                owner.fireEvent(inCallbackId, new ArrayList(currencies));
                break;
            }
        }
    }
}
