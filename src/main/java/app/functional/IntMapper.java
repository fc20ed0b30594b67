/*
 * Callback type that maps one int argument to a result of type R.
 */
package app.functional;

public interface IntMapper<R> {
    R apply(int num);
}
