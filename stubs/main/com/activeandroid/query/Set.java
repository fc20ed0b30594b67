// Stands in for ActiveAndroid's Set (com.activeandroid, not served): the SET and WHERE parts of an UPDATE, run over SQLite with bound arguments.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Class<? extends Model> type;
    private final String assignments;
    private String where;
    private final List<Object> arguments = new ArrayList<>();

    Set(Class<? extends Model> type, String assignments, Object[] args) {
        this.type = type;
        this.assignments = assignments;
        arguments.addAll(Arrays.asList(args));
    }

    public Set where(String clause, Object... args) {
        where = clause;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public String toSql() {
        // As in From, naming the table creates it if missing, which ActiveAndroid does at database
        // creation.
        String sql = "UPDATE " + ActiveAndroid.getTableName(type) + " SET " + assignments;
        return where == null ? sql : sql + " WHERE " + where;
    }

    public String[] getArguments() {
        return arguments.stream().map(String::valueOf).toArray(String[]::new);
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL(toSql(), arguments.toArray());
    }
}
