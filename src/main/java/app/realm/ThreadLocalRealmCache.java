/*
 * Keeps three ThreadLocal caches of identity-keyed counters: one for RealmResults and one each for
 * v0_2 and y0_2. Each thread gets its own empty counter from initialValue the first time it reads
 * a cache. The autoRefresh flag is fixed at construction, and the default backpressure strategy is
 * LATEST.
 */
package app.realm;

import io.reactivex.BackpressureStrategy;
import io.realm.RealmResults;
import io.realm.v0_2;
import io.realm.y0_2;

import java.util.IdentityHashMap;
import java.util.Map;

public class ThreadLocalRealmCache implements RealmCache {

    private static final BackpressureStrategy defaultBackpressure = BackpressureStrategy.LATEST;

    private ThreadLocal<IdentityCounter<RealmResults>> realmCache = new ThreadLocal<IdentityCounter<RealmResults>>() {
        @Override protected IdentityCounter<RealmResults> initialValue() {
            return new IdentityCounter<RealmResults>();
        }
    };

    private ThreadLocal<IdentityCounter<v0_2>> objectCache = new ThreadLocal<IdentityCounter<v0_2>>() {
        @Override protected IdentityCounter<v0_2> initialValue() {
            return new IdentityCounter<v0_2>();
        }
    };

    private ThreadLocal<IdentityCounter<y0_2>> listCache = new ThreadLocal<IdentityCounter<y0_2>>() {
        @Override protected IdentityCounter<y0_2> initialValue() {
            return new IdentityCounter<y0_2>();
        }
    };

    private final boolean autoRefresh;

    public ThreadLocalRealmCache(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * Any two instances are equal and share hash 37, whatever their autoRefresh flag or cached
     * contents.
     */
    @Override public boolean equals(Object obj) {
        return obj instanceof ThreadLocalRealmCache;
    }

    @Override public int hashCode() {
        return 37;
    }

    // Counts kept per instance, keyed by object identity
    private static class IdentityCounter<K> {
        /**
         * IdentityHashMap compares keys with ==, so two distinct instances that are equal by
         * equals() still get separate counts.
         */
        private final Map<K, Integer> identityCounts = new IdentityHashMap<K, Integer>();
    }

}
