/*
 * Interface that extends FieldProcessor and declares no methods.
 */
package processor;

public interface MarkerFunction extends FieldProcessor {
}
