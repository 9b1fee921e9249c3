package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the business platform (not the platform itself): a condition on one property,
 * with the operators {@code =} and {@code like} ({@code %} wildcards), joined by {@link #and}.
 * Values compare as the platform's database stores them: true/false as "1"/"0", a reference by
 * its id.
 */
public class QFilter {

    private final String property;

    private final String op;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    /** Whether the object passes this condition and every one joined to it. */
    public boolean test(DynamicObject obj) {
        String actual = stored(obj.get(property));
        String expected = stored(value);
        boolean passed;
        if ("like".equals(op)) {
            String regex = "\\Q" + expected.replace("%", "\\E.*\\Q") + "\\E";
            passed = actual != null && Pattern.matches(regex, actual);
        } else if ("=".equals(op)) {
            passed = Objects.equals(actual, expected);
        } else {
            throw new IllegalArgumentException("operator not supported: " + op);
        }
        for (QFilter other : ands) {
            passed = passed && other.test(obj);
        }
        return passed;
    }

    private static String stored(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }
}
