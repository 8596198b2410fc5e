/*
 * Abstract dialog that edits one Action and reports the user's choices to an ActionListener as
 * EntryActions codes. setup must be called before the dialog is shown, because onCreate dismisses
 * a dialog that has no action. onCreateDialog inflates the subclass layout and calls
 * onActionBound. It then wires the name field and buttons, fills the voice spinner and finally
 * calls onDialogViewReady. OK and cancel both report CHANGE with the edited name, and remove
 * reports REMOVE. The test button reveals play, previous and next controls and reports TEST. The
 * voice spinner writes the chosen voice into the action's tts_label and tts_id.
 */
package torvilin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.joanzapata.android.iconify.Iconify;
import com.alnevo.btbutfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import albezo.EntryList;
import albezo.TTSChooserActivity;
import albezo.TtsEntry;
import albezo.TtsRequests;

import state.GlobalState;
import tts.TtsRequest;

/**
 * Base class for a dialog that edits a single action.
 */
public abstract class ActionDialogFragment extends DialogFragment {

    /**
     * Attaches the listener and the action to edit to the dialog.
     */
    public final void setup(final ActionListener listener, final Action action) {
        // These fields are set only here and are not saved with the fragment's state, so a
        // fragment that the system recreates starts with both null.
        this.listener = listener;
        this.action = action;
    }

    /**
     * The layout must contain ok_btn and remove_btn, which onCreateDialog uses without null
     * checks. name_edit_text, tst_btn, the test controls, tbShowHideAdv, llAdvanced and
     * spinner_tts_voice are optional.
     */
    public abstract int getLayoutId();

    /**
     *
     * @param action the Action to attach
     * @param v the inflated view
     */
    public void onActionBound(final Action action, final View v) {

    }

    /**
     *
     * @param dialogView the inflated and modified layout resource
     */
    public void onDialogViewReady(final View dialogView) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling with back or an outside touch still keeps the typed name and reports CHANGE
        // rather than discarding the edit.
        View edit = dialogView.findViewById(R.id.name_edit_text);
        if (edit != null) {
            EditText text = (EditText) edit;
            action.name = text.getText().toString();
        }
        listener.onActionResult(action, EntryActions.CHANGE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system from saved state, the dialog has no action to edit and closes.
        if (action == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // globalState is first set here. populateVoiceSpinner and onResume depend on it, and
        // onResume runs after this.
        globalState = (GlobalState) getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container, so the
        // root's own layout parameters are ignored.
        dialogView = inflater.inflate(getLayoutId(), null);
        builder.setView(dialogView);
        final View nameEditText = dialogView.findViewById(R.id.name_edit_text);
        final AppCompatButton okButton = (AppCompatButton) dialogView.findViewById(R.id.ok_btn);
        // Runs before the name field is filled and the buttons are wired, so any click listener a
        // subclass sets here on ok_btn or remove_btn is replaced below.
        onActionBound(action, dialogView);

        if (nameEditText != null) {
            final EditText nameEdit = (EditText) nameEditText;
            nameEdit.setText(action.name, TextView.BufferType.EDITABLE);
            // put cursor to the end of the name word
            nameEdit.setSelection(nameEdit.getText().length());
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is read only when OK is pressed, so typing alone does not change
                    // the action.
                    action.name = nameEdit.getText().toString();
                    listener.onActionResult(action, EntryActions.CHANGE);
                    dismiss();
                }
            });
        } else {
            // Layouts without a name field still report CHANGE on OK and leave action.name as it
            // was.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onActionResult(action, EntryActions.CHANGE);
                    dismiss();
                }
            });
        }

        Button removeBtn = (Button) dialogView.findViewById(R.id.remove_btn);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the action as it stands, without copying any pending name edit.
                listener.onActionResult(action, EntryActions.REMOVE);
                dismiss();
            }
        });

        if (dialogView.findViewById(R.id.tst_btn) != null) {
            Button tstBtn = (Button) dialogView.findViewById(R.id.tst_btn);
            tstBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click shows the control row again and sets new listeners that replace
                    // the earlier ones, so repeated clicks do not stack handlers. TEST is reported
                    // after the controls are shown, and also when the layout has no control row.
                    if (dialogView.findViewById(R.id.llControlBt) != null) {
                        LinearLayout llControlBt = (LinearLayout) dialogView.findViewById(R.id.llControlBt);
                        llControlBt.setVisibility(View.VISIBLE);
                        if (dialogView.findViewById(R.id.btPlayPause) != null) {
                            Button btPlayPause = (Button) dialogView.findViewById(R.id.btPlayPause);
                            Iconify.addIcons(btPlayPause);
                            btPlayPause.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onActionResult(action, EntryActions.PLAY_PAUSE);
                                }
                            });
                        }
                        if (dialogView.findViewById(R.id.btPrev) != null) {
                            Button btPrev = (Button) dialogView.findViewById(R.id.btPrev);
                            Iconify.addIcons(btPrev);
                            btPrev.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onActionResult(action, EntryActions.PREV);
                                }
                            });
                        }
                        if (dialogView.findViewById(R.id.btNext) != null) {
                            Button btNext = (Button) dialogView.findViewById(R.id.btNext);
                            Iconify.addIcons(btNext);
                            btNext.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onActionResult(action, EntryActions.NEXT);
                                }
                            });
                        }
                    }
                    listener.onActionResult(action, EntryActions.TEST);
                }
            });
        }
        if (dialogView.findViewById(R.id.tbShowHideAdv) != null) {
            ToggleButton tbShowHideAdv = (ToggleButton) dialogView.findViewById(R.id.tbShowHideAdv);
            tbShowHideAdv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // GONE, unlike INVISIBLE, also frees the advanced section's space in the
                    // dialog.
                    if (dialogView.findViewById(R.id.llAdvanced) != null) {
                        LinearLayout llAdv = (LinearLayout) dialogView.findViewById(R.id.llAdvanced);
                        if (isChecked) {
                            llAdv.setVisibility(View.VISIBLE);
                        } else {
                            llAdv.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        // The spinner is filled before onDialogViewReady, so subclasses see it populated.
        populateVoiceSpinner();
        onDialogViewReady(dialogView);
        return builder.create();
    }

    private void populateVoiceSpinner() {
        final Spinner sTtsVoice;
        sTtsVoice = (Spinner) dialogView.findViewById(R.id.spinner_tts_voice);
        if (sTtsVoice == null) {
            return;
        }
        // Every entry of the TTS root must be a TtsEntry, because each one is cast below to read
        // its voice name.
        EntryList ttsRoot = globalState.getTtsRoot();
        List<CharSequence> list = new ArrayList<>();
        final Map<CharSequence, UUID> labels;
        final Map<UUID, CharSequence> voices;
        // labels maps spinner text to voice id and voices maps id to text. For two voices with the
        // same name, labels keeps the id of the later one.
        labels = new HashMap<>();
        voices = new HashMap<>();

        // From Android N a detect-language entry comes first, so position 0 means automatic
        // detection there and the first stored voice on older releases.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            list.add(getString(R.string.detect_language));
            labels.put(getString(R.string.detect_language), TtsRequest.DETECT_LANGUAGE_ID);
            voices.put(TtsRequest.DETECT_LANGUAGE_ID, getString(R.string.detect_language));
        }

        // With no voices stored, the TTS chooser is opened and the spinner gets no adapter.
        // action.tts_id is left unchanged until onResume repopulates once voices exist.
        if (ttsRoot.entries.size() == 0) {
            Intent i = new Intent();
            i.setClass(getActivity(), TTSChooserActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("todo", "set_engine");
            startActivity(i);
        } else {
            // Example on Android N with voices A (id a) and B (id b): the list becomes [detect, A,
            // B], and labels maps A to a and B to b.
            for (Action entry : ttsRoot.entries) {
                final CharSequence voiceName = ((TtsEntry) entry).voiceName;
                list.add(voiceName);
                labels.put(voiceName, entry.id);
                voices.put(entry.id, voiceName);
            }
            sTtsVoice.setAdapter(new ArrayAdapter<>(globalState,
                  R.layout.spinner_item, R.id.spinner_text, list));
            sTtsVoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Fires when the user picks a voice and also after the setSelection calls
                    // below, so the action follows the item shown.
                    action.tts_label = parent.getItemAtPosition(position).toString();
                    action.tts_id = labels.get(action.tts_label);
                    Log.d(TtsRequests.TAG, "item selected, " + action.tts_id.toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // fall back to the first voice when the stored one is not in the list
            if (voices.get(action.tts_id) == null) {
                // A null tts_id also lands here, since HashMap accepts a null key. On Android N
                // and above, item 0 is the detect-language entry rather than a stored voice.
                action.tts_label = sTtsVoice.getItemAtPosition(0).toString();
                action.tts_id = labels.get(action.tts_label);
                sTtsVoice.setSelection(0);
            } else {
                // With tts_id b from the example, voices gives B and indexOf finds position 2.
                sTtsVoice.setSelection(list.indexOf(voices.get(action.tts_id)));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the spinner after returning, for example from the chooser started when the
        // voice list was empty. While the list is still empty the chooser, opened once on
        // creation, is not opened again.
        if (globalState.getTtsRoot().entries.size() != 0) {
            // Each rebuild makes new maps and a new adapter, so voices added in the chooser appear
            // in the spinner.
            populateVoiceSpinner();
        }
    }

    private ActionListener listener;
    /**
     * Protected so subclasses can read and edit the action and find views in the dialog. Both are
     * set before either hook runs.
     */
    protected Action action;
    protected View dialogView;
    private GlobalState globalState;

}
