package list;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.State under the name and member VpnHelper's scrollbar code (ScrollbarHelper) calls.
 */
public class ItemState extends RecyclerView.State {
    public int itemCount() {
        return getItemCount();
    }
}
