/*
 * Callback type that combines arguments of types T and U into a result of type R.
 */
package app.functional;

public interface PairFunction<T, U, R> {
    R apply(T t, U u);
}
