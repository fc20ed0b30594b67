/*
 * Interface that extends FieldProcessor and adds no methods of its own.
 */
package processor;

public interface CombinableFunction extends FieldProcessor {
}
