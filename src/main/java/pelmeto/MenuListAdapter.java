/*
 * Binds a list of Actions to the rows of the menu screen and marks the row at highlightPosition
 * with the highlight text and background colours. Each row's edit icon hands its Action to the
 * hosting MenuActivity. A MenuGroup row's next icon makes that group the menu root in GlobalState
 * and asks the activity to reload, which is how the user moves into a submenu. The context must be
 * a MenuActivity whose application is a GlobalState, since both are cast without checks.
 */
package pelmeto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevo.btbutfree.R;

import java.util.ArrayList;

import state.GlobalState;

import torvilin.Action;

public final class MenuListAdapter extends BaseAdapter {
    Context context;
    ArrayList<? extends Action> items;
    int highlightPosition;

    /**
     * The list is held by reference. A highlightPosition outside 0 to size-1, such as -1,
     * highlights no row.
     */
    public MenuListAdapter(Context context, ArrayList<? extends Action> items, int highlightPosition) {
        this.context = context;
        this.items = items;
        this.highlightPosition = highlightPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the item id, so an id follows the position, not the Action.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Action action = items.get(position);
        final GlobalState applicationContext = (GlobalState) context.getApplicationContext();

        // A recycled row keeps the listeners, colours and icon visibility of the row it showed
        // before, so every branch below sets them again for the current position.
        View vi = convertView;
        if (convertView == null) {
            LayoutInflater vi_inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = vi_inflater.inflate(R.layout.listitem, null);
        }

        ImageView edit = (ImageView) vi.findViewById(R.id.icon_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MenuActivity) context).showEditDialog(action);
            }
        });

        TextView nametxt = (TextView) vi.findViewById(R.id.name);
        nametxt.setText(action.name);

        if (position == highlightPosition) {
            nametxt.setTextColor(context.getResources().getColor(
                    R.color.highlight_item_text));
        } else {
            nametxt.setTextColor(context.getResources().getColor(
                    R.color.no_highlight_item_text));
        }

        ImageView next = (ImageView) vi.findViewById(R.id.icon_next);

        if (action instanceof MenuGroup) {
            // a recycled row may have hidden the icon before
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applicationContext.menuRoot = (MenuGroup) action;
                    ((MenuActivity) context).reloadMenu();
                }
            });
        } else {
            next.setVisibility(View.INVISIBLE);
        }

        if (position == highlightPosition) {
            vi.setBackgroundColor(context.getResources().getColor(
                    R.color.highlight_item_backg));
        } else {
            vi.setBackgroundColor(context.getResources().getColor(
                    R.color.no_highlight_item_backg));
        }
        return vi;
    }
}
