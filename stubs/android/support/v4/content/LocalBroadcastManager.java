// Stands in for the support library's LocalBroadcastManager: in-process broadcasts, matched by
// IntentFilter and delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The library keeps one instance for the whole process; this one is replaced when a
        // different application context asks.
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** Queues the intent for every receiver whose filter matches it; false when none does. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        // Receivers get a copy, so later changes by the sender don't reach them; the library hands
        // on the sent intent itself.
        final Intent sent = new Intent(intent);
        boolean matched = false;
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") < 0) {
                continue;
            }
            final BroadcastReceiver receiver = receivers.get(i);
            final IntentFilter filter = filters.get(i);
            matched = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRegistered(receiver, filter)) {
                        receiver.onReceive(appContext, sent);
                    }
                }
            });
        }
        return matched;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver, IntentFilter filter) {
        for (int i = 0; i < receivers.size(); i++) {
            if (receivers.get(i) == receiver && filters.get(i) == filter) {
                return true;
            }
        }
        return false;
    }
}
