/*
 * add appends one filter and returns the builder for chaining; toArrays returns the filters in the
 * order added, as the query helpers take them.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Collects filters that must all hold. */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArrays() {
        return filters.toArray(new QFilter[0]);
    }
}
