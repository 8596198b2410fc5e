/*
 * Edits a TTSTimeItem through one checkbox that starts from tts24format and writes every change
 * straight back into the item.
 */
package pelmeto;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alnevo.btbutfree.R;

import modules.TTSTimeItem;

import torvilin.Action;
import torvilin.ActionDialogFragment;

public final class TtsTimeItemEditor extends ActionDialogFragment {
    TTSTimeItem item;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_edit_ttstimeitem;
    }

    @Override
    public void onActionBound(Action action, View view) {
        item = (TTSTimeItem) action;

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb24_format);
        checkBox.setChecked(item.tts24format);
        // There is no save step, because the field changes the moment the box is toggled.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                item.tts24format = isChecked;
            }
        });
    }

}
