package builder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type for builder generation; the prefix and final method name can be configured.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Builder {
    /**
     * the prefix of the builder's method invoked to generate the object's internal field, the default is "with"
     * @return the prefix of the builder's method
     */
    String withPrefix() default "with";

    /**
     * the name of the builder's method to finally build the object, default is "build"
     * @return the final build method's name
     */
    String buildMethod() default "build";
}
