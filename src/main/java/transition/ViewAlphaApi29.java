/*
 * Static pass-through to View's transition alpha, which is kept apart from the view's own alpha so
 * a transition can fade the view without changing getAlpha.
 */
package transition;

import android.view.View;

/**
 * androidx.transition keeps its API 29 View calls (ViewUtilsApi29) package-private; these are
 * the two transition-alpha calls.
 */
public final class ViewAlphaApi29 {
    private ViewAlphaApi29() {
    }

    public static void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    public static float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }
}
