// Stand-in for xUtils 2.x (com.lidroid.xutils): builds a parameterised WHERE clause (col op ?).
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WhereBuilder {
    private static final Set<String> OPERATORS = new HashSet<>(Arrays.asList(
            "=", "==", "!=", "<>", "<", "<=", ">", ">=", "like", "not like", "glob"));

    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append(null, columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    /**
     * Unlike xUtils 2.x, which also accepts IN and BETWEEN (and their NOT forms) and writes values
     * straight into the SQL text, this stub throws for any operator outside OPERATORS and binds
     * each value as a ? argument.
     */
    private WhereBuilder append(String join, String columnName, String op, Object value) {
        String o = op == null ? "" : op.trim().toLowerCase(Locale.ROOT);
        if (!OPERATORS.contains(o)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        if (sql.length() > 0) {
            sql.append(' ').append(join).append(' ');
        }
        sql.append(quote(columnName));
        if (value == null && (o.equals("=") || o.equals("=="))) {
            sql.append(" IS NULL");
        } else if (value == null && (o.equals("!=") || o.equals("<>"))) {
            sql.append(" IS NOT NULL");
        } else {
            sql.append(' ').append(o.toUpperCase(Locale.ROOT)).append(" ?");
            args.add(toArg(value));
        }
        return this;
    }

    /** Quotes an SQL identifier. */
    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** Converts a Java value to the text bound for it (booleans as 1/0, dates as epoch millis). */
    public static String toArg(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    public String getSql() {
        return sql.toString();
    }

    public List<String> getArgs() {
        return args;
    }
}
