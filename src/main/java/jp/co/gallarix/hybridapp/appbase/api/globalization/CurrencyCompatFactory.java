/*
 * Holds only a public no-argument constructor and declares no other members.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

final class CurrencyCompatFactory {
    public CurrencyCompatFactory() {
    }
}
