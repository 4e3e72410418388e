// Stand-in for io.realm.Realm (Realm Java): its native core cannot load on the JVM, so this Realm
// works over the in-memory RealmStore. As in Realm, each thread has one instance per
// configuration, counted by getDefaultInstance and close; it is closed when the count reaches 0.
// As in Realm, the results of a looper thread (auto-refresh) show another thread's commit only
// once that thread's looper gets to it, not in the middle of the message it is running.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static File directory;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Realm> threadRealm = new ThreadLocal<>();
    private static final List<Realm> looperRealms = new CopyOnWriteArrayList<>();

    final RealmStore store;
    private final RealmConfiguration configuration;
    private int openCount;
    private volatile boolean closed;
    private final Looper looper = Looper.myLooper();
    private long visibleVersion;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
        refresh();
        if (looper != null) {
            looperRealms.add(this);
        }
    }

    /** The store version this instance's results show. */
    long visibleVersion() {
        synchronized (store) {
            return looper == null || looper != Looper.myLooper() || store.isWriter() ? store.version : visibleVersion;
        }
    }

    /** The version the current thread reads of the store: its Realm's, else the newest. */
    static long readVersion(RealmStore store) {
        Realm realm = threadRealm.get();
        return realm != null && !realm.closed && realm.store == store ? realm.visibleVersion() : store.version;
    }

    void refresh() {
        synchronized (store) {
            visibleVersion = store.version;
        }
    }

    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
    }

    static synchronized File getDirectory() {
        return directory;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    private static synchronized RealmConfiguration defaultConfiguration() {
        // Built here even when init was never called, unlike Realm, whose getDefaultInstance
        // throws IllegalStateException before init.
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration();
        Realm realm = threadRealm.get();
        if (realm == null || realm.closed || realm.configuration != configuration) {
            realm = new Realm(configuration);
            threadRealm.set(realm);
        }
        realm.openCount++;
        return realm;
    }

    void checkOpen() {
        // Only closing is checked, unlike Realm, which also throws IllegalStateException when an
        // instance is used from a thread other than its own.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
        refresh();
    }

    /** Ends the transaction; the listeners of the results it changed are told afterwards. */
    public void commitTransaction() {
        checkOpen();
        List<RealmResults<?>> changed = store.commit();
        refresh();
        for (Realm other : looperRealms) {
            if (other != this && other.store == store) {
                new Handler(other.looper).post(other::refresh);
            }
        }
        for (RealmResults<?> results : changed) {
            results.deliver();
        }
    }

    public void cancelTransaction() {
        checkOpen();
        store.cancel();
        refresh();
    }

    public boolean isInTransaction() {
        return !closed && store.isWriter();
    }

    /** Runs the transaction; if it throws, everything it wrote is cancelled and the error passed on. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /** Stores a copy of the object; the object itself stays unmanaged. */
    public void insert(RealmObject object) {
        checkOpen();
        store.put(object, false);
    }

    /** As insert, but a row with the same primary key is overwritten. */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        store.put(object, true);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        return store.put(object, false);
    }

    /** A detached copy of a managed object, still readable after the Realm is closed. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (!store.isManaged(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return RealmStore.copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        ArrayList<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkOpen();
        store.removeAll(clazz);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes this thread's instance when every getDefaultInstance has been matched by a close. */
    @Override
    public void close() {
        // The thread is not checked, unlike Realm, which throws IllegalStateException when an
        // instance is closed on another thread.
        if (closed || --openCount > 0) {
            return;
        }
        if (store.isWriter()) {
            store.cancel();
        }
        closed = true;
        looperRealms.remove(this);
        if (threadRealm.get() == this) {
            threadRealm.remove();
        }
    }
}
