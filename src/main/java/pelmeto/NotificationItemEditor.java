/*
 * Edits a NotificationItem. When bound, it checks whether the NLService component is among the
 * enabled notification listeners and, if not, starts BtButActivity to ask for that access.
 */
package pelmeto;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.alnevo.btbut.BtButActivity;
import com.alnevo.btbutfree.R;

import modules.NotificationItem;

import torvilin.Action;
import torvilin.ActionDialogFragment;

public final class NotificationItemEditor extends ActionDialogFragment {
    NotificationItem item;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_edit_notificationitem;
    }

    @Override
    public void onActionBound(Action action, View view) {
        item = (NotificationItem) action;

        if (!isNotificationListenerEnabled()) { // the notification listener has to be enabled
            // let BtButActivity ask for the notification read permission:
            Intent intent = new Intent(getActivity(), BtButActivity.class);
            intent.putExtra("todo", "set_notification_read_perm");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Android stores the enabled notification listeners as a colon-separated string of flattened
     * component names, so a substring match on NLService's flattened name tells whether it is
     * enabled. A null setting means none are enabled.
     */
    private boolean isNotificationListenerEnabled() {
        ComponentName cn = new ComponentName(getActivity(), NLService.class);
        String flat = Settings.Secure.getString(getActivity().getContentResolver(),
                "enabled_notification_listeners");
        final boolean enabled = flat != null && flat.contains(cn.flattenToString());
        return enabled;
    }

}
