/*
 * Maps an object, key and value to a new value. andThen feeds the result of before into after as
 * its value, keeping the object and key.
 */
package processor;

public interface ObjectTriFunction extends FieldProcessor {
    Object apply(Object object, String key, Object value);

    static ObjectTriFunction andThen(
            final ObjectTriFunction before, final ObjectTriFunction after) {
        return (object, key, value) ->
                after.apply(object, key, before.apply(object, key, value));
    }
}
