package app.billing;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Delivers the result of an admin request to the activity on the main thread, without a token. */
public final class DeferredStatusUpdate implements Runnable {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final long dialogSession;
    public final TextView statusView;
    public final MaterialButton actionButton;
    public final AtomicBoolean busy;
    public final Exception error;

    /**
     * Everything is captured at construction so the runnable can be posted and run later, with no
     * state read at run time.
     */
    public DeferredStatusUpdate(MainActivity activity, BottomSheetDialog dialog, long dialogSession, TextView statusView, MaterialButton actionButton, AtomicBoolean busy, Exception error) {
        this.activity = activity;
        this.dialog = dialog;
        this.dialogSession = dialogSession;
        this.statusView = statusView;
        this.actionButton = actionButton;
        this.busy = busy;
        this.error = error;
    }

    @Override
    public final void run() {
        // Same call as DeferredStatusUpdateWithMessage, except that null is passed for the
        // token.
        activity.onAdminLoadFailed(dialog, dialogSession, statusView, actionButton, busy, error, null);
    }
}
