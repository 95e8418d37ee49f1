// Stand-in for Realm's Sort (in-memory Realm, for running on the JVM).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
