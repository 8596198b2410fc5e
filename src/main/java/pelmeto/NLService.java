/*
 * A notification listener that answers local broadcasts carrying the "NL_request" action. A
 * "clearall" command cancels the notifications the listener can cancel. A "list" command first
 * checks whether this listener is enabled in the secure settings, then collects each active
 * notification's app label, title and text into ActiveNotificationObj entries. It sends them as a
 * Gson JSON array in the "data" extra of an "NL_response" local broadcast. The receiver is
 * registered in onCreate and unregistered in onDestroy, so commands are handled only while the
 * service exists.
 */
package pelmeto;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnevo.btbutfree.R;

import java.util.ArrayList;

import modules.ActiveNotificationObj;

/** The NLService is used for clearing all notifications, and listing the existing ones */
public class NLService extends NotificationListenerService {

    /**
     * Assigned from the receiving context on each list request and used only there.
     */
    private PackageManager packageManager;
    private NLCommandReceiver commandReceiver;
    private String tag= this.getClass().getSimpleName();

    /** Initializes the NLService, registers receivers */
    @Override
    public void onCreate() {
        super.onCreate();
        commandReceiver = new NLCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("NL_request");
        // LocalBroadcastManager delivers only within this app's process, so requests come from the
        // app itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);
    }

    /** Unregisters the command receiver */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
    }

    /** Called when a notification is posted */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        StringBuilder infoText = new StringBuilder();
        infoText.append("ID :")
                .append(sbn.getId())
                .append("t")
                .append(sbn.getNotification().tickerText)
                .append("t")
                .append(sbn.getPackageName());
    }

    /** Called when a notification is removed */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        StringBuilder infoText = new StringBuilder();
        infoText.append("ID :")
                .append(sbn.getId())
                .append("t")
                .append(sbn.getNotification().tickerText)
                .append("t")
                .append(sbn.getPackageName());
    }

    /** NLService receiver for clearing the notifications, and for listing the active notifications  */
    final class NLCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every request needs a "command" extra, since a missing one throws on equals; unknown
            // commands fall through with no response.
            if(intent.getStringExtra("command").equals("clearall")) {
                //TODO do permission checking?
                //TODO each app clears the ones it self has posted?
                NLService.this.cancelAllNotifications();
            }
            else if(intent.getStringExtra("command").equals("list")) {

                // Check if notification permission is set
                ComponentName cn = new ComponentName(context, NLService.class);
                boolean isEnabled = false;
                // A null setting counts as disabled; otherwise the check is a substring test of
                // this component's flattened name against the stored list.
                String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
                isEnabled = flat != null && flat.contains(cn.flattenToString());

                ArrayList<ActiveNotificationObj> notificationArrayList = new ArrayList<ActiveNotificationObj>();

                // When disabled, the response holds a single placeholder entry with an empty app
                // and the permission message as title and text.
                if (isEnabled == true) {

                    packageManager = context.getPackageManager();

                    // A null result also yields a single error entry; an empty array yields an
                    // empty list in the response.
                    StatusBarNotification barNotifications[] = NLService.this.getActiveNotifications();
                    if(barNotifications == null) {
                        notificationArrayList.add(new ActiveNotificationObj("", context.getString(R.string.error_getting_notifications),
                                context.getString(R.string.error_getting_notifications)));
                    } else {

                        for (final StatusBarNotification barNotification : barNotifications) {

                            final String packageName = barNotification.getPackageName();

                            // Get app name
                            String app = null;
                            try {
                                // Any failure in the label lookup, not only a missing package,
                                // gives "Unknown App".
                                app = packageManager.getApplicationLabel(packageManager.getApplicationInfo(barNotification.getPackageName(), PackageManager.GET_META_DATA)).toString();
                            } catch (final Exception e) {
                                app = "Unknown App";
                            }

                            final Bundle extras = barNotification.getNotification().extras;


                            // Get title
                            String notificationTitle = "";
                            // The title is the first non-null of EXTRA_TITLE, EXTRA_TITLE_BIG and
                            // tickerText, else "no title".
                            if(extras.containsKey(Notification.EXTRA_TITLE) && extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                                notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                            }else if(extras.containsKey(Notification.EXTRA_TITLE_BIG) && extras.getCharSequence(Notification.EXTRA_TITLE_BIG) != null) {
                                notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString();
                            } else if(extras.containsKey(Notification.EXTRA_TITLE) &&extras.getCharSequence(Notification.EXTRA_TITLE) != null){
                                notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                            }else if(barNotification.getNotification().tickerText != null) {
                                notificationTitle = barNotification.getNotification().tickerText.toString();
                            } else {
                                notificationTitle = "no title";
                            }

                            // Get text
                            String notificationText = "no text";
                            // The text is the first non-null of big text, summary, text and info
                            // text, else "no text"; e.g. a notification with both EXTRA_TEXT and
                            // EXTRA_BIG_TEXT yields the big text.
                            if(extras.containsKey(Notification.EXTRA_BIG_TEXT) && extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null) {
                                notificationText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
                            }else if(extras.containsKey(Notification.EXTRA_SUMMARY_TEXT) && extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) != null){
                                notificationText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString();
                            }else if(extras.containsKey(Notification.EXTRA_TEXT) && extras.getCharSequence(Notification.EXTRA_TEXT) != null){
                                notificationText = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                            }else if(extras.containsKey(Notification.EXTRA_INFO_TEXT) && extras.getCharSequence(Notification.EXTRA_INFO_TEXT) != null) {
                                notificationText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString();
                            }else if(extras.containsKey(Notification.EXTRA_TEXT) && extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                                notificationText = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                            }

                            ActiveNotificationObj obj = new ActiveNotificationObj(app, notificationTitle, notificationText);
                            // One entry per active notification, in the order the listener
                            // returned them.
                            notificationArrayList.add(obj);
                        }
                    }
                } else {
                    notificationArrayList.add(new ActiveNotificationObj("", context.getString(R.string.notification_not_set_permission),
                            context.getString(R.string.notification_not_set_permission)));
                }


                // The TypeToken supplies the generic list type for serialization.
                String notificationArrayListIntentExtraData = new Gson().toJson(notificationArrayList, new TypeToken<ArrayList<ActiveNotificationObj>>() {}.getType());

                // A response is sent for every list command, including the permission and error
                // cases.
                Intent responseIntent = new Intent("NL_response");
                responseIntent.putExtra("data", notificationArrayListIntentExtraData);
                LocalBroadcastManager.getInstance(context).sendBroadcast(responseIntent);
            }
        }
    }

}
