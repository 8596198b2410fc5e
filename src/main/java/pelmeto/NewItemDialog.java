/*
 * Offers a choice of new menu entry: a menu group or one of six module item types, each made with
 * its default name and a fresh UUID from GlobalState.newUuid. A pick is reported to actionListener
 * as EntryActions.ADD and then the dialog is dismissed. Any other way of closing reports CANCEL
 * with a null item. itemAdded links the click handlers to onDismiss and is reset each time the
 * dialog is built, and actionListener must be set before the dialog is shown.
 */
package pelmeto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnevo.btbutfree.R;

import modules.AssistantItem;
import modules.CallTextItem;
import modules.MediaItem;
import modules.NotificationItem;
import modules.TTSTimeItem;
import modules.TaskerItem;

import state.GlobalState;

import torvilin.ActionListener;
import torvilin.EntryActions;

public final class NewItemDialog extends DialogFragment {
    /**
     * Set by a button before dismiss(), so onDismiss knows an ADD was already reported and sends
     * no CANCEL.
     */
    boolean itemAdded;
    /**
     * Receives every result. It is package-private and never assigned in this class, so the code
     * that creates the dialog must set it.
     */
    ActionListener actionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system from saved state, the dialog has no listener to report to and
        // closes.
        if (actionListener == null) {
            // With showsDialog off, this instance does not build its dialog through
            // onCreateDialog.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_newitem, null);
        builder.setView(dialogView);

        // Reset on every build so a true value left from an earlier pick cannot suppress the next
        // CANCEL.
        itemAdded = false;

        // Each button is built in code with the button-bar style at full width, and all of them
        // are placed into the layout's two containers at the end.
        AppCompatButton btCreateMenu = new AppCompatButton(dialogView.getContext(), null,
                R.attr.buttonBarButtonStyle);
        btCreateMenu.setText(getString(R.string.new_menu_group));
        btCreateMenu.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btCreateMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new group takes the same string as its name that the button shows as its
                // text.
                actionListener.onActionResult(new MenuGroup(getString(R.string.new_menu_group),
                        GlobalState.newUuid()), EntryActions.ADD);
                // Set before dismiss() so onDismiss sees it; every button below follows the same
                // three steps.
                itemAdded = true;
                dismiss();
            }
        });

        // The group button goes into llGroup and the module buttons into llModules.
        ViewGroup llGroup = (ViewGroup) dialogView.findViewById(R.id.llGroup);
        ViewGroup llModules = (ViewGroup) dialogView.findViewById(R.id.llModules);

        AppCompatButton btCreateCallTextItem = new AppCompatButton(dialogView.getContext(), null,
                R.attr.buttonBarButtonStyle);
        btCreateCallTextItem.setText(getString(R.string.calltext_item_name_add));
        btCreateCallTextItem.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btCreateCallTextItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each module item takes its default name from its own string resource.
                CallTextItem newItem = new CallTextItem(
                        getActivity().getString(R.string.calltext_item_def_name), GlobalState.newUuid());
                actionListener.onActionResult(newItem, EntryActions.ADD);
                itemAdded = true;
                dismiss();
            }
        });

        AppCompatButton btCreateTTSTimeItem = new AppCompatButton(dialogView.getContext(),
                null, R.attr.buttonBarButtonStyle);
        btCreateTTSTimeItem.setText(getString(R.string.ttstime_item_name_add));
        btCreateTTSTimeItem.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btCreateTTSTimeItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TTSTimeItem newItem = new TTSTimeItem(
                        getActivity().getString(R.string.ttstime_item_def_name), GlobalState.newUuid());
                actionListener.onActionResult(newItem, EntryActions.ADD);
                itemAdded = true;
                dismiss();
            }
        });

        AppCompatButton btCreateMediaItem = new AppCompatButton(dialogView.getContext(), null,
                R.attr.buttonBarButtonStyle);
        btCreateMediaItem.setText(getString(R.string.media_item_name_add));
        btCreateMediaItem.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btCreateMediaItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MediaItem newItem = new MediaItem(
                        getActivity().getString(R.string.media_item_def_name), GlobalState.newUuid());
                actionListener.onActionResult(newItem, EntryActions.ADD);
                itemAdded = true;
                dismiss();
            }
        });

        AppCompatButton btCreateAssistantItem = new AppCompatButton(dialogView.getContext(),
                null, R.attr.buttonBarButtonStyle);
        btCreateAssistantItem.setText(getString(R.string.assistant_item_name_add));
        btCreateAssistantItem.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btCreateAssistantItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AssistantItem newItem = new AssistantItem(
                        getActivity().getString(R.string.assistant_item_def_name), GlobalState.newUuid());
                actionListener.onActionResult(newItem, EntryActions.ADD);
                itemAdded = true;
                dismiss();
            }
        });

        AppCompatButton btCreateTaskerItem = new AppCompatButton(dialogView.getContext(), null,
                R.attr.buttonBarButtonStyle);
        btCreateTaskerItem.setText(getString(R.string.tasker_item_name_add));
        btCreateTaskerItem.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btCreateTaskerItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TaskerItem newItem = new TaskerItem(
                        getActivity().getString(R.string.tasker_item_def_name), GlobalState.newUuid());
                actionListener.onActionResult(newItem, EntryActions.ADD);
                itemAdded = true;
                dismiss();
            }
        });

        AppCompatButton btCreateNotificationItem = new AppCompatButton(dialogView.getContext(),
                null, R.attr.buttonBarButtonStyle);
        btCreateNotificationItem.setText(getString(R.string.notification_item_name_add));
        btCreateNotificationItem.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btCreateNotificationItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NotificationItem newItem = new NotificationItem(
                        getActivity().getString(R.string.notification_item_def_name), GlobalState.newUuid());
                actionListener.onActionResult(newItem, EntryActions.ADD);
                itemAdded = true;
                dismiss();
            }
        });

        // The order of these addView calls is the order the user sees.
        llGroup.addView(btCreateMenu);
        llModules.addView(btCreateCallTextItem);
        llModules.addView(btCreateTTSTimeItem);
        llModules.addView(btCreateMediaItem);
        llModules.addView(btCreateAssistantItem);
        llModules.addView(btCreateTaskerItem);
        llModules.addView(btCreateNotificationItem);

        // The dialog has no builder buttons, so closing it without a pick ends only in onDismiss.
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a close without a pick, such as a back press or a tap outside, reaches here with
        // itemAdded false, and the listener then gets null with CANCEL.
        if (!itemAdded) {
            actionListener.onActionResult(null, EntryActions.CANCEL);
        }
    }

}
