/*
 * Callback type that reduces a value of type T to a primitive int.
 */
package app.functional;

public interface ToIntMapper<T> {
    int applyAsInt(T t);
}
