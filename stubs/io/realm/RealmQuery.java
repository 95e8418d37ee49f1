// Stand-in for Realm's RealmQuery (in-memory Realm, for running on the JVM).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * A query over the stored objects of one class. Conditions name fields by their declared names and
 * are ANDed; or() inside a group starts another alternative. Numbers compare by value whatever their
 * boxed or primitive type.
 */
public class RealmQuery<E> {

    private interface Condition {
        boolean matches(Object object);
    }

    /** Alternatives (ORed), each a list of ANDed conditions. */
    private static class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        @Override
        public boolean matches(Object object) {
            for (List<Condition> all : alternatives) {
                boolean ok = true;
                for (Condition c : all) {
                    if (!c.matches(object)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return true;
                }
            }
            return false;
        }
    }

    final Realm realm;
    private final Class<E> mClass;
    private final Group mRoot = new Group();
    private final Deque<Group> mGroups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        mClass = clazz;
        mGroups.push(mRoot);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return addEqual(field, value);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return addEqual(field, value);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return addEqual(field, value);
    }

    public RealmQuery<E> isNotNull(final String field) {
        return add(new Condition() {
            @Override
            public boolean matches(Object object) {
                return valueOf(object, field) != null;
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        add(group);
        mGroups.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        mGroups.peek().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        mGroups.pop();
        return this;
    }

    /** The first match, or null when none. */
    public E findFirst() {
        List<E> all = run(null, null);
        return all.isEmpty() ? null : all.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String field, Sort order) {
        return new RealmResults<>(this, field, order);
    }

    /** Results already holding the answer; listeners added by the next main-looper turn are told once. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(this, null, null);
        results.scheduleChange();
        return results;
    }

    public long count() {
        return run(null, null).size();
    }

    /** Runs the query on the store, sorted by the field's value (nulls last) when one is given. */
    List<E> run(final String sortField, Sort order) {
        List<E> out = new ArrayList<>();
        synchronized (Realm.LOCK) {
            for (Object o : Realm.objectsOf(mClass)) {
                if (mRoot.matches(o)) {
                    out.add(mClass.cast(o));
                }
            }
            if (sortField != null) {
                final int sign = order == Sort.DESCENDING ? -1 : 1;
                Collections.sort(out, new Comparator<E>() {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    @Override
                    public int compare(E a, E b) {
                        // Unlike Realm, which rejects an unknown sort field when findAllSorted is
                        // called, this stub fails only here, once two matches are compared; with
                        // fewer than two matches nothing throws.
                        Comparable va = (Comparable) valueOf(a, sortField);
                        Comparable vb = (Comparable) valueOf(b, sortField);
                        if (va == null || vb == null) {
                            return va == vb ? 0 : va == null ? 1 : -1;
                        }
                        return sign * va.compareTo(vb);
                    }
                });
            }
        }
        return out;
    }

    private RealmQuery<E> addEqual(final String field, final Object value) {
        return add(new Condition() {
            @Override
            public boolean matches(Object object) {
                // Unlike Realm, which rejects an unknown field name or a value of the wrong type
                // when equalTo is called, this stub checks nothing then: an unknown name throws
                // from valueOf only once an object is matched, so an empty store raises no error,
                // and a value of another type simply fails to match.
                return same(valueOf(object, field), value);
            }
        });
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> alternatives = mGroups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** Reads the declared field of that name (in the class or a superclass). */
    private static Object valueOf(Object object, String field) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + field + "' not found in " + object.getClass().getName());
    }
}
