package app.player;

import java.util.List;

/** Provides static methods for creating singleton immutable {@link List} instances. */
public final class SingletonLists {
    /**
     * Returns a one-element unmodifiable list; a null element throws.
     */
    public static List singletonList(Object e) {
        return ImmutableLists.unmodifiableListOf(new Object[]{e});
    }
}
