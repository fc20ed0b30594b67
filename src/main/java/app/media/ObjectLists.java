/*
 * Wraps one object in a one-element list built by ImmutableLists.unmodifiableListOf.
 */
package app.media;

import app.player.ImmutableLists;

import java.util.List;

public final class ObjectLists {
    public static List wrapList(Object object) {
        return ImmutableLists.unmodifiableListOf(new Object[]{object});
    }
}
