// Stand-in for Realm's RealmResults (in-memory Realm, for running on the JVM).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live answer of a query. While it has listeners it is registered with the store: each committed
 * transaction has it run the query again on the main looper and then tell its listeners.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final Realm realm;
    private final RealmQuery<E> mQuery;
    private final String mSortField;
    private final Sort mSortOrder;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new CopyOnWriteArrayList<>();
    private volatile List<E> mData;
    private boolean mChangePending;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        realm = query.realm;
        mQuery = query;
        mSortField = sortField;
        mSortOrder = sortOrder;
        mData = query.run(sortField, sortOrder);
    }

    @Override
    public E get(int location) {
        return mData.get(location);
    }

    @Override
    public int size() {
        return mData.size();
    }

    /** The first object, or defaultValue when empty. */
    public E first(E defaultValue) {
        List<E> data = mData;
        return data.isEmpty() ? defaultValue : data.get(0);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        Realm.register(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            Realm.register(this, false);
        }
    }

    /** Posts one re-run and notification to the main looper (unless one is already waiting). */
    synchronized void scheduleChange() {
        if (mChangePending) {
            return;
        }
        mChangePending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (RealmResults.this) {
                    mChangePending = false;
                }
                if (realm.mClosed) {
                    return;
                }
                mData = mQuery.run(mSortField, mSortOrder);
                for (RealmChangeListener<RealmResults<E>> listener : mListeners) {
                    // A listener removed by an earlier one in this round is not told.
                    if (mListeners.contains(listener) && !realm.mClosed) {
                        listener.onChange(RealmResults.this);
                    }
                }
            }
        });
    }
}
