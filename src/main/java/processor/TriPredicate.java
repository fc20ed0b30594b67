/*
 * FieldProcessor whose test returns a boolean for an object, a key and a value.
 */
package processor;

public interface TriPredicate extends FieldProcessor {
    boolean test(Object object, String key, Object value);
}
