// Stands in for the file picker library's FilePickerDialog (com.github.angads25.filepicker): lists
// the real folders and files under the root; a tap opens a folder or chooses a file, a long press
// chooses a folder; the chosen path goes to the dialog selection listener.
package com.github.angads25.filepicker.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilePickerDialog extends Dialog {
    private DialogSelectionListener callbacks;

    private final DialogProperties properties;
    private final List<File> entries = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private File folder;

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context);
        this.properties = properties;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File entry = entries.get(position);
                if (entry.isDirectory()) {
                    open(entry);
                } else if (FilePickerDialog.this.properties.selection_type != DialogConfigs.DIR_SELECT) {
                    choose(entry);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File entry = entries.get(position);
                if (entry.isDirectory() && FilePickerDialog.this.properties.selection_type != DialogConfigs.FILE_SELECT && !entry.equals(folder.getParentFile())) {
                    choose(entry);
                    return true;
                }
                return false;
            }
        });
        setContentView(list);
        File start = properties.offset != null && properties.offset.canRead() ? properties.offset : properties.root;
        open(start != null && start.canRead() ? start : properties.error_dir);
    }

    public void setDialogSelectionListener(DialogSelectionListener callbacks) {
        this.callbacks = callbacks;
    }

    private void open(File dir) {
        folder = dir;
        entries.clear();
        adapter.clear();
        if (dir == null) {
            return;
        }
        File parent = dir.getParentFile();
        if (parent != null && properties.root != null && !dir.equals(properties.root)) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] children = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || properties.selection_type != DialogConfigs.DIR_SELECT && hasExtension(file);
            }
        });
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                entries.add(child);
                adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
    }

    private boolean hasExtension(File file) {
        if (properties.extensions == null) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : properties.extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends exactly one path and closes at once, because selection_mode is never read; in
     * MULTI_MODE the library instead collects the checked entries and returns them all when its
     * select button is pressed.
     */
    private void choose(File entry) {
        dismiss();
        if (callbacks != null) {
            callbacks.onSelectedFilePaths(new String[]{entry.getAbsolutePath()});
        }
    }
}
