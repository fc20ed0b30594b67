/*
 * Maps an object, key and value to a string. compose feeds the result of before into after as its
 * key, keeping the original value.
 */
package processor;

public interface StringTriFunction extends FieldProcessor {
    String apply(Object object, String key, Object value);

    static StringTriFunction compose(
            final StringTriFunction before, final StringTriFunction after) {
        return (object, key, value) ->
                after.apply(object, before.apply(object, key, value), value);
    }
}
