// Stand-in for Realm's RealmObject (in-memory Realm, for running on the JVM).
package io.realm;

/**
 * Base class of stored objects. The in-memory store keeps the instances themselves, so they carry
 * no state of their own here.
 */
public abstract class RealmObject {
}
