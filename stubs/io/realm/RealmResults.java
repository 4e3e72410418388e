// Stand-in for io.realm.RealmResults (Realm Java): live results of a RealmQuery over the in-memory
// RealmStore. Reads run the query again after any change their Realm sees; iteration walks a
// snapshot, as in Realm.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    /** A listener and the looper of the thread that added it, where it is called. */
    private static final class Registration {
        final RealmChangeListener<?> listener;
        final Looper looper;

        Registration(RealmChangeListener<?> listener, Looper looper) {
            this.listener = listener;
            this.looper = looper;
        }
    }

    final Realm realm;
    final RealmQuery<E> query;
    /** Rows and values last reported to the listeners; kept by RealmStore. */
    Object[] fingerprint;
    private List<E> rows;
    private long version = -1;
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        realm.checkOpen();
        synchronized (realm.store) {
            long visible = realm.visibleVersion();
            if (version != visible) {
                rows = query.evaluate();
                version = visible;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    public Realm getRealm() {
        return realm;
    }

    /** Queries run at once here, so results are always loaded. */
    public boolean load() {
        rows();
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realm.checkOpen();
        listeners.add(new Registration(listener, Looper.myLooper()));
        if (realm.store.watch(this, true)) {
            deliver();
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        realm.store.watch(this, false);
    }

    /** After a commit changed these results: each listener is called on its own thread's looper. */
    void deliver() {
        for (Registration registration : listeners) {
            // On a thread without a looper this stub calls the listener at once; Realm refuses to
            // add such a listener and throws IllegalStateException.
            if (registration.looper == null) {
                notify(registration);
            } else {
                new Handler(registration.looper).post(() -> notify(registration));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void notify(Registration registration) {
        if (listeners.contains(registration) && !realm.isClosed()) {
            realm.refresh();   // as in Realm, the listener reads the version that it is told of
            ((RealmChangeListener<RealmResults<E>>) registration.listener).onChange(this);
        }
    }
}
