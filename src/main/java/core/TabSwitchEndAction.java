/*
 * Finishes hiding the previous tab after its fade-out, unless animationToken changed after the
 * switch began. It then restores alpha and translation, so the hidden view shows with no leftover
 * animation state when it is next made visible.
 */
package core;

import android.view.View;

import su.welnenix.vpn.MainActivity;

/**
 * End action of the fade-out of the previous tab; a newer switch (another animationToken) leaves
 * the views to that switch.
 */
public final class TabSwitchEndAction implements Runnable {
    public final MainActivity activity;
    public final int token;
    public final View previous;
    public final View target;

    public TabSwitchEndAction(MainActivity activity, int token, View previous, View target) {
        this.activity = activity;
        this.token = token;
        this.previous = previous;
        this.target = target;
    }

    @Override
    public final void run() {
        if (token != activity.animationToken) {
            return;
        }
        previous.setVisibility(View.GONE);
        // These resets come after GONE, so the view is already invisible when its properties jump
        // back.
        previous.setAlpha(1.0F);
        previous.setTranslationX(0.0F);
    }
}
