// Stand-in for Realm's Realm (in-memory Realm, for running on the JVM).
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.realm.exceptions.RealmException;

/**
 * One process-wide in-memory store (class -> stored instances) shared by every instance. Objects
 * handed out are the stored ones, so changes made to them are seen everywhere. After a transaction
 * commits, every results with listeners is queried again and its listeners are told on the main
 * looper. All reads and writes of the store hold {@link #LOCK}.
 */
public class Realm {

    static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    /** Results that currently have listeners, by identity (as lists, equal results are equal). */
    private static final Set<RealmResults<?>> LIVE = Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
    private static Context sAppContext;

    volatile boolean mClosed;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Sets up the store. A new application (a new process, or a new Robolectric test) starts with
     * an empty store, as the in-memory data does not outlive its process.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            if (app != sAppContext) {
                sAppContext = app;
                STORE.clear();
                LIVE.clear();
            }
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction while holding the store, then has every live results re-run and its
     * listeners told on the main looper.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            transaction.execute(this);
        }
        List<RealmResults<?>> live;
        synchronized (LOCK) {
            live = new ArrayList<RealmResults<?>>(LIVE);
        }
        for (RealmResults<?> results : live) {
            results.scheduleChange();
        }
    }

    /** Removes every stored object of the class. */
    public void delete(Class<?> clazz) {
        synchronized (LOCK) {
            STORE.remove(clazz);
        }
    }

    /** Adds a new object of the class (made with its no-arg constructor) and returns it. */
    public <E> E createObject(Class<E> clazz) {
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Cannot create " + clazz.getName(), e);
        }
        synchronized (LOCK) {
            List<Object> list = STORE.get(clazz);
            if (list == null) {
                list = new ArrayList<>();
                STORE.put(clazz, list);
            }
            list.add(object);
        }
        return object;
    }

    /** Marks the instance closed; the listeners of results it made are no longer told. */
    public void close() {
        mClosed = true;
        synchronized (LOCK) {
            for (Iterator<RealmResults<?>> it = LIVE.iterator(); it.hasNext(); ) {
                if (it.next().realm == this) {
                    it.remove();
                }
            }
        }
    }

    /** A copy of the stored objects of the class; the caller holds LOCK. */
    static List<Object> objectsOf(Class<?> clazz) {
        List<Object> list = STORE.get(clazz);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    static void register(RealmResults<?> results, boolean live) {
        synchronized (LOCK) {
            if (live && !results.realm.mClosed) {
                LIVE.add(results);
            } else {
                LIVE.remove(results);
            }
        }
    }
}
