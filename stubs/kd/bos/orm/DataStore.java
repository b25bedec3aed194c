/*
 * Stand-in of the host platform's database: one in-memory table per entity, records kept by id in
 * the order they were first saved. Stored and loaded records are copies.
 */
package kd.bos.orm;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static long lastId;

    private DataStore() {
    }

    /** Gives a record with id 0 a new id. */
    public static synchronized void assignId(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", ++lastId);
        }
    }

    /** Stores a copy of the record; a record with id 0 first gets a new id, written back on it. */
    public static synchronized void save(DynamicObject record) {
        assignId(record);
        table(record.getDataEntityType().getName()).put(record.getLong("id"), record.copy());
    }

    /** The stored records with these ids, in the ids' order; unknown ids are left out. */
    public static synchronized DynamicObject[] load(String entityName, Object[] ids) {
        Map<Long, DynamicObject> table = table(entityName);
        return Stream.of(ids).map(id -> table.get(Long.valueOf(String.valueOf(id)))).filter(r -> r != null)
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    /**
     * The stored records that meet every filter, sorted by orderBy when it is given. With
     * selectFields (comma-separated, dotted names allowed) only those fields and id are copied.
     */
    public static synchronized DynamicObject[] query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> rows = table(entityName).values().stream()
                .filter(r -> filters == null || Stream.of(filters).allMatch(f -> f.test(r)));
        if (orderBy != null) {
            rows = rows.sorted(Comparator.comparing(r -> (Comparable) r.get(orderBy), Comparator.nullsLast(Comparator.naturalOrder())));
        }
        return rows.map(r -> selectFields == null ? r.copy() : select(r, selectFields)).toArray(DynamicObject[]::new);
    }

    public static synchronized void delete(String entityName, Object id) {
        table(entityName).remove(Long.valueOf(String.valueOf(id)));
    }

    /** A copy of every table, to put back with restore(). */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, table) -> copy.put(name, new LinkedHashMap<>(table)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** Empties every table (ids keep counting). */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    private static DynamicObject select(DynamicObject record, String selectFields) {
        DynamicObject row = new DynamicObject(record.getDataEntityType());
        row.set("id", record.get("id"));
        for (String field : selectFields.split(",")) {
            String top = field.trim().split("\\.")[0];
            row.set(top, record.get(top));
        }
        return row;
    }
}
