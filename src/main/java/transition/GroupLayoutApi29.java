/*
 * Static pass-through to ViewGroup.suppressLayout; while suppressed, layout requests are held back
 * until it is set to false.
 */
package transition;

import android.view.ViewGroup;

/**
 * androidx.transition keeps its API 29 ViewGroup call (ViewGroupUtils.Api29Impl) package-private;
 * this is that call.
 */
public final class GroupLayoutApi29 {
    private GroupLayoutApi29() {
    }

    public static void suppressLayout(ViewGroup group, boolean suppress) {
        group.suppressLayout(suppress);
    }
}
