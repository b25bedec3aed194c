/*
 * Stand-in of the host platform's query filter: conditions joined by "and", each a property
 * (dotted names walk through references), a comparison ("=", "in", "not in") and a value. Values
 * are compared as strings, a referenced record by its id. As in a database, a condition on a field
 * that the entity does not have fails.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equals(cp) && !"not in".equals(cp)) {
            throw new UnsupportedOperationException("comparison " + cp);
        }
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** host: whether the record meets every condition. */
    public boolean test(DynamicObject record) {
        for (Object[] condition : conditions) {
            String field = ((String) condition[0]).split("\\.")[0];
            if (record.getDataEntityType().getProperties().stream().noneMatch(p -> p.getName().equals(field))) {
                throw new IllegalArgumentException(record.getDataEntityType().getName() + " has no field " + field);
            }
            String actual = text(record.get((String) condition[0]));
            boolean hit;
            if ("=".equals(condition[1])) {
                hit = Objects.equals(actual, text(condition[2]));
            } else {
                hit = ((Collection<?>) condition[2]).stream().anyMatch(value -> Objects.equals(actual, text(value)));
                hit = "in".equals(condition[1]) ? hit : !hit;
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).get("id"));
        }
        return value == null ? null : String.valueOf(value);
    }
}
