// Stand-in for xUtils 2.x (com.lidroid.xutils): object/table mapper over android.database.sqlite.SQLiteDatabase.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps entity fields of String, int, long, boolean, double, float and Date types (and their
 * wrappers) to SQLite columns named after the fields, and skips fields of every other type. xUtils
 * maps more field types, such as byte, short, char and byte[], through its column converters.
 */
public class DbUtils {
    private static final Map<String, DbUtils> INSTANCES = new HashMap<>();
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<>();

    private final SQLiteDatabase db;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /** One shared instance per database file; dbDir null means the context's database folder. */
    public static synchronized DbUtils create(Context context, String dbDir, String dbName) {
        File file = dbDir == null ? context.getDatabasePath(dbName) : new File(dbDir, dbName);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String key = file.getAbsolutePath();
        DbUtils utils = INSTANCES.get(key);
        if (utils == null || !utils.db.isOpen()) {
            utils = new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
            INSTANCES.put(key, utils);
        }
        return utils;
    }

    // ---------------------------------------------------------------- tables

    public synchronized boolean tableIsExist(Class<?> entityType) throws DbException {
        TableInfo t = info(entityType);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{t.name})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo t = info(entityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(t.name)).append(" (");
        if (t.id != null) {
            sql.append(q(t.idColumn)).append(' ')
                    .append(t.autoId ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(t.id.getType()) + " PRIMARY KEY");
        }
        for (Field f : t.columns) {
            if (sql.charAt(sql.length() - 1) != '(') {
                sql.append(", ");
            }
            sql.append(q(f.getName())).append(' ').append(sqlType(f.getType()));
        }
        sql.append(')');
        exec(sql.toString());
    }

    // ---------------------------------------------------------------- writes

    public synchronized void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        insert(entity, false);
    }

    public synchronized void saveAll(List<?> entities) throws DbException {
        inTransaction(entities, false);
    }

    /**
     * A row whose id is already present is replaced through SQLite REPLACE, which deletes the old
     * row and inserts a new one.
     */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        insert(entity, true);
    }

    public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
        inTransaction(entities, true);
    }

    /** Updates the given columns (all columns when none are named) of the row with the entity's id. */
    public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
        TableInfo t = info(entity.getClass());
        Object idValue = idValue(t, entity);
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        ContentValues values = new ContentValues();
        if (updateColumnNames == null || updateColumnNames.length == 0) {
            for (Field f : t.columns) {
                put(values, f.getName(), get(f, entity));
            }
        } else {
            for (String col : updateColumnNames) {
                Field f = t.column(col);
                if (f == null) {
                    throw new DbException("no column " + col + " in " + t.name);
                }
                put(values, col, get(f, entity));
            }
        }
        try {
            db.update(q(t.name), values, q(t.idColumn) + "=?", new String[]{WhereBuilder.toArg(idValue)});
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void delete(Object entity) throws DbException {
        TableInfo t = info(entity.getClass());
        Object idValue = idValue(t, entity);
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        try {
            db.delete(q(t.name), q(t.idColumn) + "=?", new String[]{WhereBuilder.toArg(idValue)});
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        if (!tableIsExist(entityType)) {
            return;
        }
        String where = whereBuilder == null ? null : whereBuilder.getSql();
        String[] args = whereBuilder == null ? null : whereBuilder.getArgs().toArray(new String[0]);
        try {
            db.delete(q(info(entityType).name), where == null || where.isEmpty() ? null : where, args);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public synchronized void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    // ---------------------------------------------------------------- reads

    /** All rows, or null when the table does not exist. */
    public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    /** Matching rows, or null when the table does not exist. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> type = (Class<T>) selector.getEntityType();
        if (!tableIsExist(type)) {
            return null;
        }
        return query(type, selector.getClauses(), selector.getArgs());
    }

    /** The row with this id, or null. */
    public synchronized <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo t = info(entityType);
        if (t.id == null) {
            throw new DbException("no id field in " + entityType.getName());
        }
        if (idValue == null || !tableIsExist(entityType)) {
            return null;
        }
        List<String> args = new ArrayList<>();
        args.add(WhereBuilder.toArg(idValue));
        List<T> rows = query(entityType, " WHERE " + q(t.idColumn) + "=? LIMIT 1", args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first matching row, or null. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        List<T> rows = findAll(selector.limit(1));
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    // ---------------------------------------------------------------- internals

    private void inTransaction(List<?> entities, boolean replace) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        Set<Class<?>> created = new HashSet<>();
        try {
            db.beginTransaction();
            try {
                for (Object e : entities) {
                    if (created.add(e.getClass())) {
                        createTableIfNotExist(e.getClass());
                    }
                    insert(e, replace);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private void insert(Object entity, boolean replace) throws DbException {
        TableInfo t = info(entity.getClass());
        ContentValues values = new ContentValues();
        Object idValue = t.id == null ? null : get(t.id, entity);
        boolean generateId = t.autoId && (idValue == null || ((Number) idValue).longValue() == 0);
        if (t.id != null && !generateId) {
            put(values, t.idColumn, idValue);
        }
        for (Field f : t.columns) {
            put(values, f.getName(), get(f, entity));
        }
        long rowId;
        try {
            rowId = replace ? db.replaceOrThrow(q(t.name), null, values) : db.insertOrThrow(q(t.name), null, values);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        if (generateId) {
            Class<?> type = t.id.getType();
            set(t.id, entity, (type == int.class || type == Integer.class) ? (Object) (int) rowId : (Object) rowId);
        }
    }

    private <T> List<T> query(Class<T> type, String clauses, List<String> args) throws DbException {
        TableInfo t = info(type);
        List<T> result = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT * FROM " + q(t.name) + clauses, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                T entity = newInstance(type);
                if (t.id != null) {
                    read(c, t.idColumn, t.id, entity);
                }
                for (Field f : t.columns) {
                    read(c, f.getName(), f, entity);
                }
                result.add(entity);
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        return result;
    }

    private static void read(Cursor c, String column, Field f, Object entity) throws DbException {
        int i = c.getColumnIndex(column);
        if (i < 0) {
            return;
        }
        Class<?> type = f.getType();
        if (c.isNull(i)) {
            if (!type.isPrimitive()) {
                set(f, entity, null);
            }
            return;
        }
        Object v;
        if (type == String.class) {
            v = c.getString(i);
        } else if (type == int.class || type == Integer.class) {
            v = c.getInt(i);
        } else if (type == long.class || type == Long.class) {
            v = c.getLong(i);
        } else if (type == boolean.class || type == Boolean.class) {
            v = c.getInt(i) != 0;
        } else if (type == double.class || type == Double.class) {
            v = c.getDouble(i);
        } else if (type == float.class || type == Float.class) {
            v = c.getFloat(i);
        } else {
            v = new Date(c.getLong(i));
        }
        set(f, entity, v);
    }

    private static void put(ContentValues values, String name, Object v) {
        String column = q(name);
        if (v == null) {
            values.putNull(column);
        } else if (v instanceof String) {
            values.put(column, (String) v);
        } else if (v instanceof Integer) {
            values.put(column, (Integer) v);
        } else if (v instanceof Long) {
            values.put(column, (Long) v);
        } else if (v instanceof Boolean) {
            values.put(column, ((Boolean) v) ? 1 : 0);
        } else if (v instanceof Double) {
            values.put(column, (Double) v);
        } else if (v instanceof Float) {
            values.put(column, (Float) v);
        } else if (v instanceof Date) {
            values.put(column, ((Date) v).getTime());
        } else {
            values.put(column, v.toString());
        }
    }

    private Object idValue(TableInfo t, Object entity) throws DbException {
        if (t.id == null) {
            throw new DbException("no id field in " + entity.getClass().getName());
        }
        Object v = get(t.id, entity);
        if (v == null) {
            throw new DbException("id is null in " + entity.getClass().getName());
        }
        return v;
    }

    private void exec(String sql) throws DbException {
        try {
            db.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private static <T> T newInstance(Class<T> type) throws DbException {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DbException("cannot create " + type.getName() + " (needs a no-arg constructor)", e);
        }
    }

    private static Object get(Field f, Object entity) throws DbException {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void set(Field f, Object entity, Object value) throws DbException {
        try {
            f.set(entity, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new DbException(e);
        }
    }

    private static String q(String identifier) {
        return WhereBuilder.quote(identifier);
    }

    private static boolean supported(Class<?> type) {
        return type == String.class || type == int.class || type == Integer.class || type == long.class
                || type == Long.class || type == boolean.class || type == Boolean.class || type == double.class
                || type == Double.class || type == float.class || type == Float.class || type == Date.class;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static TableInfo info(Class<?> type) {
        TableInfo t = TABLES.get(type);
        if (t == null) {
            t = new TableInfo(type);
            TABLES.put(type, t);
        }
        return t;
    }

    /** Table name, id field and plain columns of one entity class. */
    private static final class TableInfo {
        final String name;
        Field id;
        String idColumn;
        boolean autoId;
        final List<Field> columns = new ArrayList<>();

        TableInfo(Class<?> type) {
            Table table = type.getAnnotation(Table.class);
            name = table != null && !table.name().isEmpty() ? table.name() : type.getName().replace('.', '_');
            List<Field> fields = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // A field of an unsupported type is dropped here without any error, so it is
                    // never created, written or read.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || !supported(f.getType()) || !seen.add(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            for (Field f : fields) {
                if (f.isAnnotationPresent(Id.class)) {
                    id = f;
                    idColumn = f.getAnnotation(Id.class).column().isEmpty() ? f.getName()
                            : f.getAnnotation(Id.class).column();
                    break;
                }
            }
            if (id == null) {
                for (Field f : fields) {
                    if (f.getName().equals("id") || f.getName().equals("_id")) {
                        id = f;
                        idColumn = f.getName();
                        break;
                    }
                }
            }
            if (id != null) {
                Class<?> it = id.getType();
                autoId = it == int.class || it == Integer.class || it == long.class || it == Long.class;
            }
            for (Field f : fields) {
                if (f != id) {
                    columns.add(f);
                }
            }
        }

        Field column(String col) {
            if (id != null && col.equals(idColumn)) {
                return id;
            }
            for (Field f : columns) {
                if (f.getName().equals(col)) {
                    return f;
                }
            }
            return null;
        }
    }
}
