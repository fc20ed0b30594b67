/*
 * Callback type that takes no arguments and produces a value of type T.
 */
package app.functional;

public interface ValueSupplier<T> {
    T get();
}
