/*
 * Edits a CallTextItem. A spinner chooses between a call mode (position 0) and a text-message mode
 * (position 1), a contact picker supplies the contact name and number, and a text field holds the
 * message body. Every widget writes straight into the bound item, so the item follows edits as
 * they happen. onActionBound wires the widgets and restores saved state. The picker result returns
 * through onActivityResult under request code 78290, and onItemSelected toggles the message field,
 * requests the permission the chosen mode needs and rewrites the name field.
 */
package pelmeto;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnevo.btbutfree.R;

import modules.CallTextItem;

import state.GlobalState;

import torvilin.Action;
import torvilin.ActionDialogFragment;

public final class CallTextEditFragment extends ActionDialogFragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Bound item, cast in onActionBound; changed by the watcher, the picker result and the
     * spinner.
     */
    CallTextItem item;
    GlobalState globalState = null;
    /**
     * Spinner entries from a string array resource; indexed by item.call_text when the name field
     * is composed, so call_text must stay inside its length.
     */
    String[] callTexts;
    /**
     * Message field; the watcher reads it and onItemSelected fetches it again.
     */
    EditText textContentEdit;

    @Override
    public int getLayoutId()
    {
        return R.layout.dialog_edit_calltextitem;
    }

    @Override
    public void onActionBound(Action a, View view)
    {
        item = (CallTextItem) a;
        globalState = (GlobalState) getActivity().getApplicationContext();
        callTexts = getResources().getStringArray(R.array.calltext_item_spinner_entries);

        textContentEdit = (EditText) dialogView.findViewById(R.id.tvTextContent);
        // The saved text is set before the watcher is attached, so restoring it does not trigger a
        // write back.
        textContentEdit.setText(item.text_content);
        textContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole field text on every change instead of applying the changed
                // range.
                item.text_content = textContentEdit.getText().toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        Button btChooseContact = (Button) view.findViewById(R.id.btChooseContact);
        btChooseContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // This request code must match the case label in onActivityResult, or the picked
                // contact is ignored.
                startActivityForResult(contactPickerIntent, 78290);
            }
        });

        // The name and number line is shown only when a name exists and the number is not the
        // empty string; otherwise the layout's default visibility stays.
        if(item.contact_name != null && !"".equals(item.contact_number)) {
            TextView txtNameNumber = (TextView) dialogView.findViewById(R.id.txtNameNumber);
            txtNameNumber.setText(item.contact_name + " (" + item.contact_number + ")");
            txtNameNumber.setVisibility(View.VISIBLE);
        }

        Spinner spCallText = (Spinner) view.findViewById(R.id.spCallText);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(globalState,
                R.layout.spinner_item, R.id.spinner_text, callTexts);

        spCallText.setAdapter(adapter);
        spCallText.setOnItemSelectedListener(this);
        // call_text is used directly as the spinner position; the spinner reports it through
        // onItemSelected, which applies that mode's visibility.
        spCallText.setSelection(item.call_text);

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Cancelled picks fall to default and leave the item unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 78290:
                        Uri contactURI;
                        String phoneNumber, contactName;
                        try {
                            contactURI = intent.getData();
                            ContentResolver cr = getActivity().getContentResolver();
                            // Queried with no projection, so all columns come back; only the
                            // number and display name are read.
                            Cursor c = cr.query(contactURI, null, null, null, null);
                            try {
                                // On an empty cursor the reads below throw, and the outer catch
                                // handles it.
                                c.moveToFirst();
                                int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                                phoneNumber = c.getString(phoneIndex);
                                contactName = c.getString(nameIndex);
                            } finally {
                                // The finally block closes the cursor even when a read throws.
                                c.close();
                            }

                            // Item fields change only after both values were read, so a failed
                            // read keeps the earlier contact.
                            item.contact_name = contactName;
                            item.contact_number = phoneNumber;
                            TextView txtNameNumber = (TextView) dialogView.findViewById(R.id.txtNameNumber);
                            txtNameNumber.setText(contactName + " (" + phoneNumber + ")");
                            txtNameNumber.setVisibility(View.VISIBLE);
                            EditText editText = (EditText) dialogView.findViewById(R.id.name_edit_text);
                            // For a spinner entry E and contact N the name field becomes "E N".
                            editText.setText(callTexts[item.call_text] + " " + item.contact_name);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        item.call_text = pos;

        textContentEdit = (EditText) dialogView.findViewById(R.id.tvTextContent);
        TextView tvTextLabel = (TextView) dialogView.findViewById(R.id.tvTextLabel);

        // Call mode: asks the activity for CALL_PHONE if it is not granted and hides the message
        // field; the request's answer is not handled here.
        if(pos == 0) {
            // Permission
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 213);
            }
            textContentEdit.setVisibility(View.GONE);
            tvTextLabel.setVisibility(View.GONE);
        }
        // Text mode: asks for SEND_SMS under the same request code 213, shows the field and
        // reloads the item's text into it.
        if(pos == 1) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 213);
            }
            tvTextLabel.setVisibility(View.VISIBLE);
            textContentEdit.setVisibility(View.VISIBLE);
            // This setText fires the watcher, which writes the same text back into the item.
            textContentEdit.setText(item.text_content);
        }

        // With a contact chosen, each mode change overwrites the name field with the new mode's
        // text plus the contact name, replacing manual edits.
        if(item.contact_name != null) {
            EditText editText = (EditText) dialogView.findViewById(R.id.name_edit_text);
            editText.setText(callTexts[item.call_text] + " " + item.contact_name);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
