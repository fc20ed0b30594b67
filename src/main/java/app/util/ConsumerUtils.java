/*
 * Passes an item to a consumer unless it is null or an empty string. Whitespace-only strings and
 * empty collections still pass.
 */
package app.util;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class ConsumerUtils {

  public static <E> void acceptIfNotEmpty(E item, Consumer<E> itemConsumer) {
    boolean shouldAccept = true;
    if (item instanceof String) {
      shouldAccept = StringUtils.isNotEmpty((String) item);
    }
    if (shouldAccept && item != null) {
      itemConsumer.accept(item);
    }
  }

}
