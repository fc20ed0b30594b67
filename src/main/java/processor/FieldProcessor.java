package processor;

/**
 * Marker type of the field processors named by FieldInfo.processors.
 */
public interface FieldProcessor {
}
