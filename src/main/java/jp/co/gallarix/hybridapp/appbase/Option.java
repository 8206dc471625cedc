/*
 * A value that may be absent, where orNull returns null when absent.
 */
package jp.co.gallarix.hybridapp.appbase;

public interface Option<T> {

    T get();

    T orNull();

    boolean isPresent();
}
