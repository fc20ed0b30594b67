// Stands in for ActiveAndroid's Update (com.activeandroid, not served): starts an UPDATE of a model's rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Set set(String assignments, Object... args) {
        return new Set(type, assignments, args);
    }
}
