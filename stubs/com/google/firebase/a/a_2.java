// Stands in for Firebase Remote Config (FirebaseRemoteConfig), under the short names the code
// calls. There is no config server here: a fetch completes from the stand-in's own defaults
// (show_ads true), overlaid with the values a test has set through setValueForTest.
package com.google.firebase.a;

import com.google.android.gms.b.b_2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class a_2 {
    private static a_2 instance;
    private static final Map<String, String> testValues = new HashMap<>();

    /** guards the settings */
    public final ReadWriteLock e = new ReentrantReadWriteLock();
    /** the config's state; c.d is developer mode */
    public final State c = new State();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private final Map<String, String> active = new HashMap<>();

    public static final class State {
        public boolean d;
    }

    public static final class Info {
        private final f_2 settings;

        Info(f_2 settings) {
            this.settings = settings;
        }

        /** settings */
        public f_2 a() {
            return settings;
        }
    }

    /** getInstance */
    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** Sets the value the next fetch returns for key; null drops it again. Only for tests. */
    public static synchronized void setValueForTest(String key, String value) {
        if (value == null) {
            testValues.remove(key);
        } else {
            testValues.put(key, value);
        }
    }

    /** The settings changed: a value fetched under the old ones is not activated. */
    public synchronized void e() {
        fetched = null;
    }

    /** Sets the defaults. */
    public synchronized void c() {
        defaults.put("show_ads", "true");
    }

    /** getInfo */
    public Info d() {
        e.readLock().lock();
        try {
            return new Info(new f_2(c.d));
        } finally {
            e.readLock().unlock();
        }
    }

    /** fetch(cacheExpirationSeconds): always fresh, as nothing is cached. */
    public b_2<Void> a(long cacheExpirationSeconds) {
        synchronized (a_2.class) {
            synchronized (this) {
                fetched = new HashMap<>(defaults);
                fetched.put("show_ads", "true");
                fetched.putAll(testValues);
            }
        }
        return new b_2<>(true);
    }

    /** activateFetched */
    public synchronized boolean b() {
        if (fetched == null) {
            return false;
        }
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    /** getBoolean(key, namespace): the active value, else the default, else false. */
    public synchronized boolean a(String key, String namespace) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null && ("true".equalsIgnoreCase(value) || "1".equals(value));
    }
}
