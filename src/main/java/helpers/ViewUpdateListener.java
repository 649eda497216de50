/*
 * On each frame, writes the animated Float into the orb's progress field and calls invalidate so
 * the next draw uses it.
 */
package helpers;

import android.animation.ValueAnimator;

import su.welnenix.vpn.ConnectionOrbView;

/**
 * Spinner frames of the orb: stores the animated value as its progress and redraws it.
 */
public final class ViewUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final ConnectionOrbView view;

    public ViewUpdateListener(int mode, ConnectionOrbView view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The cast expects a float animator; any other value type throws ClassCastException here.
        view.progress = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
