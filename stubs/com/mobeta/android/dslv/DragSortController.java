// Stands in for DragSortController (com.mobeta.android.dslv): the touch listener that starts a drag
// when a row is pressed on its drag handle and drops the row where the finger is lifted.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {
    /** Drag-init modes: on touch down (the only mode here), on drag, on long press. */
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    private int dragInitMode = ON_DOWN;
    private boolean sortEnabled = true;
    /** no fling-to-remove here */
    private boolean removeEnabled;
    /** id of the drag handle inside each row */
    private int dragHandleId;

    private final DragSortListView listView;
    private int from = AdapterView.INVALID_POSITION;
    private View dragged;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    /**
     * Stored but never read, so every drag here starts on touch down, unlike the library, which
     * can also start a drag on ON_DRAG and ON_LONG_PRESS.
     */
    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                from = sortEnabled && listView.isDragEnabled() ? handleRowAt(x, y) : AdapterView.INVALID_POSITION;
                if (from != AdapterView.INVALID_POSITION) {
                    dragged = listView.getChildAt(from - listView.getFirstVisiblePosition());
                    // Only dims the row here; the library instead lifts a floating copy that
                    // follows the finger while the other rows shift.
                    dragged.setAlpha(0.5f);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                return from != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (from == AdapterView.INVALID_POSITION) {
                    return false;
                }
                dragged.setAlpha(1f);
                int start = from;
                from = AdapterView.INVALID_POSITION;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    listView.drop(start, dropPosition(y));
                }
                return true;
            default:
                return from != AdapterView.INVALID_POSITION;
        }
    }

    /** The row whose drag handle is at (x, y), or INVALID_POSITION. */
    private int handleRowAt(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragHandleId);
        if (handle == null || !handle.isShown()) {
            return AdapterView.INVALID_POSITION;
        }
        Rect hit = new Rect();
        handle.getDrawingRect(hit);
        listView.offsetDescendantRectToMyCoords(handle, hit);
        return hit.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    /** The row under y; above the first row is the first, below the last row the last. */
    private int dropPosition(int y) {
        int count = listView.getChildCount();
        if (count == 0 || y < listView.getChildAt(0).getTop()) {
            return listView.getFirstVisiblePosition();
        }
        int position = listView.pointToPosition(listView.getWidth() / 2, y);
        return position != AdapterView.INVALID_POSITION ? position : listView.getFirstVisiblePosition() + count - 1;
    }
}
