package app.billing;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Delivers the result of an admin request to the activity on the main thread, without a message. */
public final class DeferredStatusUpdate implements Runnable {
    public final MainActivity activity;
    public final BottomSheetDialog session;
    public final long requestId;
    public final TextView statusView;
    public final MaterialButton actionButton;
    public final AtomicBoolean busy;
    public final Exception error;

    /**
     * Everything is captured at construction so the runnable can be posted and run later, with no
     * state read at run time.
     */
    public DeferredStatusUpdate(MainActivity activity, BottomSheetDialog session, long requestId, TextView statusView, MaterialButton actionButton, AtomicBoolean busy, Exception error) {
        this.activity = activity;
        this.session = session;
        this.requestId = requestId;
        this.statusView = statusView;
        this.actionButton = actionButton;
        this.busy = busy;
        this.error = error;
    }

    @Override
    public final void run() {
        int zero = MainActivity.ZERO;
        // Same call as DeferredStatusUpdateWithMessage, except that null is passed for the
        // message.
        activity.onAdminLoadFailed(session, requestId, statusView, actionButton, busy, error, null);
    }
}
