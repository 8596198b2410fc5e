// Stands in for DragSortListView (com.mobeta.android.dslv): a ListView whose rows are reordered by
// dragging their handle; the drop is reported to the DropListener.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {
    private DropListener dropListener;
    private DragSortController floatViewManager;
    private boolean dragEnabled = true;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setFloatViewManager(DragSortController manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    boolean isDragEnabled() {
        return dragEnabled && floatViewManager != null;
    }

    void drop(int from, int to) {
        if (dropListener != null) {
            // Passes raw list positions, header rows included; the library subtracts the header
            // count first.
            dropListener.drop(from, to);
        }
    }

    public interface DropListener {
        void drop(int from, int to);
    }
}
