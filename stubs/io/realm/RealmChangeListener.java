// Stand-in for Realm's RealmChangeListener (in-memory Realm, for running on the JVM).
package io.realm;

/**
 * Told on the main looper after a committed transaction (or a first async load).
 */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
