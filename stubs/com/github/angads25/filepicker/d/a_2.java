// Stands in for the file picker library's FilePickerDialog (com.github.angads25.filepicker): lists
// the real folders and files under the root; a tap opens a folder or chooses a file, a long press
// chooses a folder; the chosen path goes to the listener in field a.
package com.github.angads25.filepicker.d;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class a_2 extends Dialog {
    /** selection listener */
    public com.github.angads25.filepicker.a.a_2 a;

    private final com.github.angads25.filepicker.b.a_2 properties;
    private final List<File> entries = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private File folder;

    public a_2(Context context, com.github.angads25.filepicker.b.a_2 properties) {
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
                } else if (a_2.this.properties.b != 1) {
                    choose(entry);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File entry = entries.get(position);
                if (entry.isDirectory() && a_2.this.properties.b != 0 && !entry.equals(folder.getParentFile())) {
                    choose(entry);
                    return true;
                }
                return false;
            }
        });
        setContentView(list);
        File start = properties.e != null && properties.e.canRead() ? properties.e : properties.c;
        open(start != null && start.canRead() ? start : properties.d);
    }

    private void open(File dir) {
        folder = dir;
        entries.clear();
        adapter.clear();
        if (dir == null) {
            return;
        }
        File parent = dir.getParentFile();
        if (parent != null && properties.c != null && !dir.equals(properties.c)) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] children = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || properties.b != 1 && hasExtension(file);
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
        if (properties.f == null) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : properties.f) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void choose(File entry) {
        dismiss();
        if (a != null) {
            a.a(new String[]{entry.getAbsolutePath()});
        }
    }
}
