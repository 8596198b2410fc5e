/*
 * Builds one UserId for the whole process and hands it to callers once the advertising id lookup
 * has finished. The first register call reads the device and Android ids on the calling thread and
 * starts a thread for the advertising id. Callers that arrive before the lookup ends are queued
 * and called on that thread under the class lock, and later callers are called back at once on
 * their own thread. The context from the first call is the one used for all lookups, and each
 * lookup yields null on any exception.
 */
package com.pelrorio.adman;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class UserIdResolver {

    private static final String TAG = UserIdResolver.class.getSimpleName();
    /**
     * Set on the first register and never replaced.
     */
    private static UserId instance;
    // Callbacks waiting until the advertising id lookup has finished.
    private static List<UserIdCallback> pending = new ArrayList<>();

    /**
     * Synchronized, so it cannot slip in between setting resolved and clearing the queue.
     */
    public static synchronized void register(final Context context, UserIdCallback callback) {
        if (instance == null) {
            pending.add(callback);
            // Assigning instance here routes every later call to the else branch, so only one
            // lookup thread is started.
            instance = new UserId(resolveDeviceId(context), resolveAndroidId(context));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    instance.advertisingId = resolveAdvertisingId(context);
                    // Holds register off while the waiting callbacks run and the list is cleared.
                    synchronized (UserIdResolver.class) {
                        // resolved is set before the callbacks run, so a callback that calls
                        // register again on this thread re-enters the lock and is answered
                        // directly instead of being added to the list being iterated.
                        instance.resolved = true;

                        for (UserIdCallback pendingCallback : pending) {
                            pendingCallback.onUserIdReady(instance);
                        }

                        pending.clear();
                    }
                }
            }).start();
        } else {
            if (instance.resolved) {
                callback.onUserIdReady(instance);
            } else {
                pending.add(callback);
            }
        }
    }

    /**
     * Returns null if the setting cannot be read.
     */
    @SuppressLint("HardwareIds")
    private static String resolveAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null without READ_PHONE_STATE, because the thrown exception falls into the catch,
     * and also when the telephony service fails.
     */
    @SuppressLint("HardwareIds")
    private static String resolveDeviceId(Context context) {
        try {
            int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                throw new RuntimeException(Manifest.permission.READ_PHONE_STATE + " permission denied");
            }

            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            return telephonyMgr.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the user limits ad tracking or when the lookup throws.
     */
    private static String resolveAdvertisingId(Context context) {
        try {
            AdvertisingIdHelper.Info info = AdvertisingIdHelper.get(context);

            if (info.limitAdTracking) {
                throw new Exception("LimitAdTrackingEnabled");
            }

            return info.id;
        } catch (Exception e) {
            return null;
        }
    }

    public interface UserIdCallback {
        void onUserIdReady(UserId info);
    }
}
