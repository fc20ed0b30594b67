/*
 * Callback type that maps one value of type T to a result of type R.
 */
package app.functional;

public interface ValueFunction<T, R> {
    R apply(T t);
}
