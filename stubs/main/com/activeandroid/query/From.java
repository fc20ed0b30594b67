// Stands in for ActiveAndroid's From (com.activeandroid, not served): the table part of a SELECT or DELETE, run over SQLite with bound arguments.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String orderBy;
    private final List<Object> arguments = new ArrayList<>();

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(delete ? "DELETE FROM " : "SELECT * FROM ")
                .append(ActiveAndroid.getTableName(type));
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return sql.toString();
    }

    public String[] getArguments() {
        return arguments.stream().map(String::valueOf).toArray(String[]::new);
    }

    /**
     * The matching models; a DELETE is run and gives null.
     */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().execSQL(toSql(), arguments.toArray());
            return null;
        }
        return query(toSql());
    }

    /**
     * The first matching model or null.
     */
    public <T extends Model> T executeSingle() {
        List<T> list = query(toSql() + " LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    private <T extends Model> List<T> query(String sql) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, getArguments())) {
            while (cursor.moveToNext()) {
                list.add((T) Model.fromCursor(type, cursor));
            }
        }
        return list;
    }
}
