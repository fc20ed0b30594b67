// Stands in for ActiveAndroid's Select (com.activeandroid, not served): starts a SELECT of a model's rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
