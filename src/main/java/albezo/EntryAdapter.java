/*
 * Binds a list of Action entries to list rows. Each row shows the entry's name, hides the next
 * icon, and has an edit icon that passes the entry back to the hosting TTSChooserActivity through
 * editEntry. The adapter keeps the caller's list reference, so rows reflect whatever that list
 * holds when they are drawn.
 */
package albezo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevo.btbutfree.R;

import java.util.ArrayList;

import torvilin.Action;

public final class EntryAdapter extends BaseAdapter {
    Context context;
    ArrayList<? extends Action> entries;

    public EntryAdapter(Context context, ArrayList<? extends Action> data) {
        this.context = context;
        this.entries = data;
    }

    @Override
    public final int getCount() {
        return this.entries.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.entries.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as ids, so an entry's id changes when the list is reordered or shrinks.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Final so that the click listener below captures this position's entry, not an entry from
        // the recycled row's earlier use.
        final Action entry = this.entries.get(position);

        // Only a null convertView is inflated; recycled rows are reused as they are, so every
        // setting below is reapplied on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem, null);
        }

        ImageView editButton = (ImageView) convertView.findViewById(R.id.icon_edit);
        // The cast requires the adapter's context to be a TTSChooserActivity; any other host
        // throws ClassCastException on click.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // invoke control instance
                ((TTSChooserActivity) context).editEntry(entry);
            }
        });

        ImageView nextIcon = (ImageView) convertView.findViewById(R.id.icon_next);
        nextIcon.setVisibility(View.INVISIBLE);

        TextView txtName = (TextView) convertView.findViewById(R.id.name);
        txtName.setText(entry.name);

        return convertView;
    }
}
