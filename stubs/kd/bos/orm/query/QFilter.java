/*
 * Stand-in of the host platform's query filter, not this project's code: a condition tested against
 * rows of the store. and/or change the filter in place and return it, folded left.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Ref;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        this.nests.add(filter);
        this.nestIsAnd.add(true);
        return this;
    }

    public QFilter or(QFilter filter) {
        this.nests.add(filter);
        this.nestIsAnd.add(false);
        return this;
    }

    public boolean test(DynamicObject row) {
        boolean result = this.testSelf(row);
        for (int i = 0; i < this.nests.size(); i++) {
            result = this.nestIsAnd.get(i) ? result && this.nests.get(i).test(row) : result || this.nests.get(i).test(row);
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        String actual = key(row.get(this.property));
        switch (this.cp) {
            case "=":
                return same(actual, key(this.value));
            case "!=":
                return !same(actual, key(this.value));
            case "in":
                return values(this.value).stream().anyMatch(v -> same(actual, key(v)));
            case "<=":
                return number(actual).compareTo(number(key(this.value))) <= 0;
            // This stub tests only =, !=, in and <=, and any other operator throws, unlike the
            // platform's QFilter, which also takes operators such as >, < and like.
            default:
                throw new UnsupportedOperationException("operator " + this.cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** An empty value, as in a database column, equals 0 and the empty string. */
    private static boolean same(String actual, String expected) {
        if (actual == null || expected == null) {
            String other = actual == null ? expected : actual;
            return other == null || "0".equals(other) || other.isEmpty();
        }
        return actual.equals(expected);
    }

    private static BigDecimal number(String text) {
        return text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static String key(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Ref) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            BigDecimal number = new BigDecimal(value.toString()).stripTrailingZeros();
            return number.signum() == 0 ? "0" : number.toPlainString();
        }
        return value.toString();
    }
}
