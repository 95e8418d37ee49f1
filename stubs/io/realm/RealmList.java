// Stand-in for Realm's RealmList (in-memory Realm, for running on the JVM).
package io.realm;

import java.util.ArrayList;

/**
 * A to-many link of a stored object: a plain list of the linked instances.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
}
