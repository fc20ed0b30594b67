/*
 * Copies the array into a new list, rejecting any null element with an exception, and returns a
 * read-only view of that copy.
 */
package app.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists {
    public static List unmodifiableListOf(Object[] array) {
        List copy = new ArrayList<>(array.length);
        for (Object x : array) {
            copy.add(Objects.requireNonNull(x));
        }
        return Collections.unmodifiableList(copy);
    }
}
