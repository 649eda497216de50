package list;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;

/**
 * A RecyclerView OrientationHelper (whose constructor is private) under the member names
 * VpnHelper's scrollbar code (ScrollbarHelper) calls.
 */
public final class EdgeHelper {
    public final OrientationHelper helper;

    public EdgeHelper(OrientationHelper helper) {
        this.helper = helper;
    }

    public int startOf(View view) {
        return this.helper.getDecoratedStart(view);
    }

    public int endOf(View view) {
        return this.helper.getDecoratedEnd(view);
    }

    public int totalSpace() {
        return this.helper.getTotalSpace();
    }

    public int startAfterPadding() {
        return this.helper.getStartAfterPadding();
    }
}
