// Stand-in for Realm's RealmException (in-memory Realm, for running on the JVM).
package io.realm.exceptions;

/**
 * Unchecked error from the local store.
 */
public class RealmException extends RuntimeException {

    public RealmException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
