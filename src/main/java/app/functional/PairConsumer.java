/*
 * Callback type that takes two arguments of types T and U and returns nothing.
 */
package app.functional;

public interface PairConsumer<T, U> {
    void accept(T t, U u);
}
