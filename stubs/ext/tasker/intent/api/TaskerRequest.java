// Stands in for Tasker's intent API (the other app that runs the user's tasks): the broadcast that
// runs a task, its status check through the PackageManager, and Tasker's task-select and
// external-access screens.
package ext.tasker.intent.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

public class TaskerRequest extends Intent {
    static final String PACKAGE = "net.dinglisch.android.taskerm";
    static final String PERMISSION_RUN_TASKS = "net.dinglisch.android.tasker.PERMISSION_RUN_TASKS";

    public enum Status { OK, NotEnabled, NotInstalled, AccessBlocked }

    /** The broadcast that asks Tasker to run the named task. */
    public TaskerRequest(String taskName) {
        super("net.dinglisch.android.tasker.ACTION_TASK");
        putExtra("task_name", taskName);
    }

    /** NotInstalled without Tasker, NotEnabled while it is disabled, AccessBlocked without the right to run its tasks. */
    public static Status checkStatus(Context context) {
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Status.NotInstalled;
        }
        if (!info.enabled) {
            return Status.NotEnabled;
        }
        if (context.checkPermission(PERMISSION_RUN_TASKS, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return Status.AccessBlocked;
        }
        return Status.OK;
    }

    /** Tasker's task chooser; it answers with the task name as the result's data string. */
    public static Intent taskSelectIntent() {
        return new Intent("net.dinglisch.android.tasker.ACTION_TASK_SELECT");
    }

    /** Tasker's preferences, where external access is allowed. */
    public static Intent accessSettingsIntent() {
        return new Intent("net.dinglisch.android.tasker.ACTION_OPEN_PREFS");
    }
}
