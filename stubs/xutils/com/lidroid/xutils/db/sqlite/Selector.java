// Stand-in for xUtils 2.x (com.lidroid.xutils): query description (table class, WHERE, ORDER BY, LIMIT, OFFSET).
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where;
    private final List<String> orderBy = new ArrayList<>();
    private int limit = -1;
    private int offset = 0;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder whereBuilder) {
        this.where = whereBuilder;
        return this;
    }

    public Selector where(String columnName, String op, Object value) {
        this.where = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        // With no WHERE clause set yet, this stub starts one from the condition, unlike xUtils,
        // where and() goes straight to the WhereBuilder field and fails with a
        // NullPointerException when where() was never called.
        if (where == null) {
            return where(columnName, op, value);
        }
        where.and(columnName, op, value);
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.add(WhereBuilder.quote(columnName) + (desc ? " DESC" : " ASC"));
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The part after "SELECT * FROM table"; its values are in {@link #getArgs()}. */
    public String getClauses() {
        StringBuilder sb = new StringBuilder();
        if (where != null && !where.getSql().isEmpty()) {
            sb.append(" WHERE ").append(where.getSql());
        }
        if (!orderBy.isEmpty()) {
            sb.append(" ORDER BY ").append(String.join(", ", orderBy));
        }
        if (limit >= 0 || offset > 0) {
            sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(Math.max(offset, 0));
        }
        return sb.toString();
    }

    public List<String> getArgs() {
        return where == null ? new ArrayList<>() : where.getArgs();
    }
}
