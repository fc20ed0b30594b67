package builder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * this tells to skip the method in generating {@link Builder} classes
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Skip {
}
