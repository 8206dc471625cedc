/*
 * Declares resolve, which produces a T from a given Supplier.
 */
package app.inject;

public interface ValueResolver {
    <T>
    T resolve(Supplier<T> supplier);

    interface Supplier<T> {
        T get();
    }
}
