/*
 * Lets the user pick a task for the bound TaskerItem. The choose button checks the state reported
 * by TaskerRequest and, when it is OK, starts the task chooser under request code 81.
 * onActivityResult stores the returned data string as taskName, and showChosenTask writes it into
 * tvChosenTask. The item is read from the base class's action field rather than kept in a field
 * here.
 */
package pelmeto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevo.btbutfree.R;

import ext.tasker.intent.api.TaskerRequest;

import modules.TaskerItem;

import torvilin.Action;
import torvilin.ActionDialogFragment;

/**
 * Editor for a TaskerItem. It starts Tasker's task chooser and shows the
 * returned task name.
 */
public final class TaskerItemEditor extends ActionDialogFragment {
    @Override
    public int getLayoutId() {
        return R.layout.dialog_edit_taskeritem;
    }

    @Override
    public void onActionBound(Action action, View view) {
        Button btChooseTask = (Button) view.findViewById(R.id.btChooseTask);
        btChooseTask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TaskerRequest.Status code = TaskerRequest.checkStatus(getActivity());
                // Each status gets its own response. Any other status does nothing.
                if (code.equals(TaskerRequest.Status.OK)) {
                    Intent i = TaskerRequest.taskSelectIntent();
                    // Because the fragment starts the chooser, the result returns to this
                    // fragment's onActivityResult, where 81 must match.
                    startActivityForResult(i,
                            81);
                } else if (code.equals(TaskerRequest.Status.NotEnabled)) {
                    Toast.makeText(getActivity(),
                            getString(R.string.tasker_is_dis),
                            Toast.LENGTH_LONG).show();
                } else if (code.equals(TaskerRequest.Status.NotInstalled)) {
                    Toast.makeText(getActivity(),
                            getString(R.string.tasker_is_notinst),
                            Toast.LENGTH_LONG).show();
                } else if (code.equals(TaskerRequest.Status.AccessBlocked)) {
                    // When access is blocked, Tasker's access settings are opened as a new task and
                    // the ext_access message is shown.
                    Intent intent = new Intent(
                            TaskerRequest.accessSettingsIntent());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Toast.makeText(getActivity(),
                            getString(R.string.ext_access),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        showChosenTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK shows the cancelled message whatever the request code;
        // an OK result with another code changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 81) {
                ((TaskerItem) action).taskName = data.getDataString();
            }
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.task_req_cancelled),
                    Toast.LENGTH_LONG).show();
        }
        // Refreshes the label after either outcome.
        showChosenTask();
    }

    private void showChosenTask() {
        TaskerItem item = (TaskerItem) action;
        // With no task chosen the label keeps its current text. The chosen_task string is joined
        // to the name with no separator added.
        if (item.taskName != null) {
            ((TextView) dialogView.findViewById(R.id.tvChosenTask))
                    .setText(getString(R.string.chosen_task) + item.taskName);
        }
    }
}
