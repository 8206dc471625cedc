/*
 * Final class whose only member is an empty public constructor.
 */
package jp.co.gallarix.hybridapp.appbase;

final class ContentsWebChromeClientFactory {
    public ContentsWebChromeClientFactory() {}
}
