// Stand-in for io.realm.RealmQuery (Realm Java): filters and sort order over the rows of one
// model class in the in-memory RealmStore. Field names are checked against the model's fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> filters = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private RealmQuery(RealmQuery<E> query) {
        this(query.realm, query.clazz);
        filters.addAll(query.filters);
        order = query.order;
    }

    /**
     * Only String and Boolean equality exist here; Realm also has overloads for numbers and dates,
     * and a Case argument.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = RealmStore.column(clazz, fieldName, String.class);
        filters.add(row -> Objects.equals(RealmStore.get(field, row), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field field = RealmStore.column(clazz, fieldName, Boolean.class, boolean.class);
        filters.add(row -> Objects.equals(RealmStore.get(field, row), value));
        return this;
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        Field field = RealmStore.column(clazz, fieldName);
        filters.add(row -> RealmStore.get(field, row) != null);
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /** Sorts by the first field, ties by the next; nulls come before every value. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        Comparator<Object> comparator = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            Field field = RealmStore.column(clazz, fieldNames[i]);
            Comparator<Object> byField = Comparator.comparing(row -> (Comparable<Object>) RealmStore.get(field, row),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(sortOrders[i] == Sort.DESCENDING ? byField.reversed() : byField);
        }
        order = comparator;
        return this;
    }

    /** Live results: they run this query again whenever the store has changed. */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, new RealmQuery<>(this));
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    /** The matching rows in stored order, then sorted (stable) if an order was given. */
    List<E> evaluate() {
        realm.checkOpen();
        ArrayList<E> matches = new ArrayList<>();
        outer:
        for (RealmObject row : realm.store.rows(clazz)) {
            for (Predicate<Object> filter : filters) {
                if (!filter.test(row)) continue outer;
            }
            matches.add(clazz.cast(row));
        }
        if (order != null) {
            matches.sort(order);
        }
        return matches;
    }
}
