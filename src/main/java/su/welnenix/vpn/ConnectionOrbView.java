/*
 * Draws a round connect button whose look follows a VpnState: a filled disc, then either a turning
 * 270-degree arc while loading or a power symbol otherwise. setMode stores the state, starts or
 * stops the looping animator through updateAnimation, and plays a short shrink. Attach and detach
 * also pass through the animator, so the arc only turns while loading and on screen. onDraw reads
 * mode and progress and shrinks the canvas slightly while the view is pressed.
 */
package su.welnenix.vpn;

import actions.ViewAction;

import helpers.ViewUpdateListener;

import app.billing.VpnState;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class ConnectionOrbView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * A 900 ms linear loop from 0 to 1 that repeats until cancelled.
     */
    public final ValueAnimator animator;
    public VpnState mode = VpnState.LOADING;
    /**
     * Rotation fraction of the loading arc, 0 to 1; set back to 0 whenever the animator is
     * cancelled, so the next run starts at the top.
     */
    public float progress;

    public ConnectionOrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ViewUpdateListener(2, this));
        // The view is not attached yet during construction, so a LOADING view stays idle here;
        // onAttachedToWindow starts the loop later.
        updateAnimation();
    }

    public void setMode(VpnState mode) {
        // Setting the same state again returns early, with no shrink and no redraw.
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        updateAnimation();
        // Shrinks to 97% over 90 ms as feedback for the change; the end action runs when that
        // shrink finishes.
        animate().scaleX(0.970f).scaleY(0.970f).setDuration(90).withEndAction(new ViewAction(4, this)).start();
        invalidate();
    }

    public VpnState getMode() {
        return mode;
    }

    // The spinner only runs while loading and attached.
    public final void updateAnimation() {
        if (mode == VpnState.LOADING && isAttachedToWindow()) {
            // The isStarted guard stops repeated calls while loading from restarting the loop at
            // zero.
            if (!animator.isStarted()) animator.start();
        } else if (animator.isStarted()) {
            animator.cancel();
            progress = 0f;
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancelled before super, so nothing drives progress on a detached view; reattaching while
        // still loading restarts it through onAttachedToWindow.
        animator.cancel();
        progress = 0f;
        super.onDetachedFromWindow();
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on pressed-state changes so the 0.975 press scale in onDraw appears and goes
        // away.
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Saved so restoreToCount undoes the press scale and it does not carry into later drawing.
        int save = canvas.save();
        if (isPressed()) canvas.scale(0.975f, 0.975f, cx, cy);
        // All radii scale off the shorter side; a 200x160 view gives a disc radius of 57.6 and an
        // icon radius of 17.28.
        float size = Math.min(getWidth(), getHeight());
        int accent = getContext().getColor(R.color.vpn_accent);
        int surface = getContext().getColor(R.color.orb_surface);
        int activeText = getContext().getColor(R.color.vpn_active_text);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        // ON inverts the palette, with an accent disc and an activeText icon; every other state
        // uses the surface disc and an accent icon.
        paint.setColor(mode == VpnState.ON ? accent : surface);
        canvas.drawCircle(cx, cy, size * 0.360f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(mode == VpnState.ON ? activeText : accent);
        // setColor also sets alpha, so the colour must come first; LOCKED then dims the icon to
        // 125 of 255.
        paint.setAlpha(mode == VpnState.LOCKED ? 125 : 255);
        if (mode == VpnState.LOADING) {
            paint.setStrokeWidth(size * 0.018f);
            float r = size * 0.108f;
            bounds.set(cx - r, cy - r, cx + r, cy + r);
            // The start angle is -90 (12 o'clock) plus progress*360; at progress 0.25 the arc
            // starts at 0 degrees, 3 o'clock.
            canvas.drawArc(bounds, -90f + progress * 360f, 270f, false, paint);
        } else {
            // Power symbol: open ring plus vertical bar.
            paint.setStrokeWidth(size * 0.012f);
            float r = size * 0.108f;
            bounds.set(cx - r, cy - r, cx + r, cy + r);
            // Starting at -48 and sweeping 276 degrees leaves an 84-degree gap centred on -90, the
            // top, where the bar sits.
            canvas.drawArc(bounds, -48f, 276f, false, paint);
            // The bar runs from 1.23 r above the centre, past the ring, down to 0.16 r below it.
            canvas.drawLine(cx, cy - r * 1.23f, cx, cy + r * 0.16f, paint);
        }
        canvas.restoreToCount(save);
    }
}
