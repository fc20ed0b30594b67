/*
 * Wraps any single object in a one-element list made by ImmutableLists.
 */
package app.ui;

import java.util.List;

import app.player.ImmutableLists;

public final class ListUtils {
    public static List toList(Object object) {
        return ImmutableLists.unmodifiableListOf(new Object[]{object});
    }
}
