// Stand-in for Realm's OrderedRealmCollection (in-memory Realm, for running on the JVM).
package io.realm;

import java.util.List;

/**
 * An ordered collection of stored objects.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
