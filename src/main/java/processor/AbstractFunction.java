/*
 * Abstract class that implements FieldProcessor and declares no members of its own.
 */
package processor;

public abstract class AbstractFunction implements FieldProcessor {
}
