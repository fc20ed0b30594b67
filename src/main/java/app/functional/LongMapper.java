/*
 * Callback type that maps one long argument to a result of type R.
 */
package app.functional;

public interface LongMapper<R> {
    R apply(long num);
}
