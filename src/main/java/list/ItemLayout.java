package list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.LayoutManager under the name and members VpnHelper's scrollbar code
 * (ScrollbarHelper) calls.
 */
public abstract class ItemLayout extends RecyclerView.LayoutManager {
    public int childCount() {
        return getChildCount();
    }

    /** The adapter position of a laid-out child, as LayoutManager.getPosition reads it. */
    public static int positionOf(View view) {
        return ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
    }
}
