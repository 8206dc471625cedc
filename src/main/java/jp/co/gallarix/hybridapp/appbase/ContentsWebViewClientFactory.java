/*
 * Holds no state or methods, only a no-argument constructor.
 */
package jp.co.gallarix.hybridapp.appbase;

final class ContentsWebViewClientFactory {

    public ContentsWebViewClientFactory() {
    }

}
