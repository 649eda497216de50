package app.billing;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Delivers the result of an admin request to the activity on the main thread, with a message. */
public final class DeferredStatusUpdateWithMessage implements Runnable {
    public final MainActivity activity;
    public final BottomSheetDialog session;
    public final long requestId;
    public final TextView statusView;
    public final MaterialButton actionButton;
    public final AtomicBoolean busy;
    public final Exception error;
    public final String message;

    /**
     * Everything is captured at construction so the update can be posted and run later on the main
     * thread.
     */
    public DeferredStatusUpdateWithMessage(MainActivity activity, BottomSheetDialog session, long requestId, TextView statusView, MaterialButton actionButton, AtomicBoolean busy, Exception error, String message) {
        this.activity = activity;
        this.session = session;
        this.requestId = requestId;
        this.statusView = statusView;
        this.actionButton = actionButton;
        this.busy = busy;
        this.error = error;
        this.message = message;
    }

    @Override
    public final void run() {
        int zero = MainActivity.ZERO;
        // Same call as DeferredStatusUpdate. The two types differ only in this message argument.
        activity.onAdminLoadFailed(session, requestId, statusView, actionButton, busy, error, message);
    }
}
