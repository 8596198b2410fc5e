/*
 * Asks Tasker to run the task named taskName by sending a TaskerRequest broadcast, but only after
 * TaskerRequest.checkStatus reports OK. The not-enabled and not-installed statuses each get their
 * own toast. Blocked access also opens Tasker's access settings. The method returns TYPE in every
 * case.
 */
package modules;

import torvilin.Action;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alnevo.btbutfree.R;

import ext.tasker.intent.api.TaskerRequest;

import java.util.UUID;

public class TaskerItem extends Action{
    public String taskName;
    public static final int TYPE = 0b001;
    public TaskerItem(String name, UUID buttoncode){
        super(name, buttoncode, TYPE);

    }

    @Override
    public int action(Context context, int flag) {
        TaskerRequest.Status status  = TaskerRequest.checkStatus(context);
        // Only the OK status sends the task, and a status matched by none of these branches leaves
        // the press silent.
        if(status.equals(TaskerRequest.Status.OK)){
            context.sendBroadcast(new TaskerRequest(taskName));
        }
        else if(status.equals(TaskerRequest.Status.NotEnabled)){
            Toast.makeText(context, context.getString(R.string.tasker_is_dis), Toast.LENGTH_LONG).show();
        }
        else if(status.equals(TaskerRequest.Status.NotInstalled)){
            Toast.makeText(context, context.getString(R.string.tasker_is_notinst), Toast.LENGTH_LONG).show();
        }
        else if(status.equals(TaskerRequest.Status.AccessBlocked)){
            // Starts Tasker's access settings in a new task, since the context need not be an
            // Activity, then shows the ext_access toast.
            Intent start_extintent = new Intent(TaskerRequest.accessSettingsIntent());
            start_extintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start_extintent);
            Toast.makeText(context, context.getString(R.string.ext_access), Toast.LENGTH_LONG).show();
        }
        return TYPE;
    }
}
