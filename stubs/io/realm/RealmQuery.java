// Stands in for Realm Java's native engine (io.realm), which cannot load on a desktop JVM: a plain
// in-memory store with only the members the SDK calls.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Finds stored objects of one class by their field values. */
public class RealmQuery<E extends RealmModel> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private String sortField;
    private long limit = -1;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(object -> Objects.equals(Realm.Store.read(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, (Object[]) values);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return in(fieldName, (Object[]) values);
    }

    private RealmQuery<E> in(String fieldName, Object[] values) {
        final List<Object> valueList = Arrays.asList(values);
        conditions.add(object -> valueList.contains(Realm.Store.read(object, fieldName)));
        return this;
    }

    /** Ascending; null values first. */
    public RealmQuery<E> sort(String fieldName) {
        sortField = fieldName;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        // Any value is kept here: a negative one means no limit and 0 makes findAll return
        // nothing. Realm Java throws IllegalArgumentException for a limit below 1.
        this.limit = limit;
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAll() {
        synchronized (store) {
            final List<E> found = new ArrayList<>();
            for (RealmModel object : store.objects(clazz)) {
                if (conditions.stream().allMatch(condition -> condition.test(object))) {
                    found.add((E) object);
                }
            }
            if (sortField != null) {
                found.sort(Comparator.comparing(object -> (Comparable) Realm.Store.read(object, sortField),
                        Comparator.nullsFirst(Comparator.naturalOrder())));
            }
            // The results are a fixed copy of the matches at the time of the call, unlike Realm
            // Java, whose results are live and follow later changes to the store.
            return new RealmResults<>(store, limit < 0 ? found : found.subList(0, (int) Math.min(limit, found.size())));
        }
    }

    /** The first stored match, or null. */
    public E findFirst() {
        final RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
