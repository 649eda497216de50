package app.billing;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Delivers the result of an admin request to the activity on the main thread, with the access token. */
public final class DeferredStatusUpdateWithMessage implements Runnable {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final long dialogSession;
    public final TextView statusView;
    public final MaterialButton actionButton;
    public final AtomicBoolean busy;
    public final Exception error;
    public final String accessToken;

    /**
     * Everything is captured at construction so the update can be posted and run later on the main
     * thread.
     */
    public DeferredStatusUpdateWithMessage(MainActivity activity, BottomSheetDialog dialog, long dialogSession, TextView statusView, MaterialButton actionButton, AtomicBoolean busy, Exception error, String accessToken) {
        this.activity = activity;
        this.dialog = dialog;
        this.dialogSession = dialogSession;
        this.statusView = statusView;
        this.actionButton = actionButton;
        this.busy = busy;
        this.error = error;
        this.accessToken = accessToken;
    }

    @Override
    public final void run() {
        // Same call as DeferredStatusUpdate. The two types differ only in this token argument.
        activity.onAdminLoadFailed(dialog, dialogSession, statusView, actionButton, busy, error, accessToken);
    }
}
