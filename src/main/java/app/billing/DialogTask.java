/*
 * Runs one deferred UI step chosen by `kind`. Each branch first rechecks that its captured ids,
 * tokens and dialogs still match the activity's current state, and does nothing when they have
 * gone stale. The fields are shared across kinds, and `run` casts `view` and `target` to whatever
 * the matching constructor stored in them.
 */
package app.billing;

import android.app.Dialog;
import android.widget.LinearLayout;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import su.welnenix.vpn.R;

/**
 * One task type, with kind fixed by the constructor used. 0 ends the payment and account state, 1
 * releases the ticket and schedules verification, and 2 shows the recovery code in the account
 * dialog.
 */
public final class DialogTask implements Runnable {
    /**
     * Only 0 and 1 have their own cases in `run`; every other value, including the 2 set below,
     * takes the default branch.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Typed as `Object` because the content depends on `kind`: for kind 0 both are dialogs, for
     * kind 1 this is a `TicketLock` and `target` a `Runnable`, and for kind 2 this is a dialog and
     * `target` a `LinearLayout`.
     */
    public final Object view;
    public final long requestId;
    public final long sequence;
    public final String paymentId;
    public final Object target;

    /**
     * For kind 0, requestId holds the device-list ticket, sequence the session token and paymentId
     * the access token.
     */
    public DialogTask(MainActivity activity, BottomSheetDialog accountDialog, BottomSheetDialog pairingDialog, long requestId, long sessionToken, String accessToken) {
        this.kind = 0;
        this.activity = activity;
        this.view = accountDialog;
        this.target = pairingDialog;
        this.requestId = requestId;
        this.sequence = sessionToken;
        this.paymentId = accessToken;
    }

    /**
     * For kind 1, `view` holds the ticket lock and `target` holds the verification task that `run`
     * posts later.
     */
    public DialogTask(MainActivity activity, TicketLock ticketLock, long requestId, long sequence, String paymentId, Runnable verifyTask) {
        this.kind = 1;
        this.activity = activity;
        this.view = ticketLock;
        this.requestId = requestId;
        this.sequence = sequence;
        this.paymentId = paymentId;
        this.target = verifyTask;
    }

    /**
     * For kind 2, paymentId holds the recovery code, which may be null.
     */
    public DialogTask(MainActivity activity, BottomSheetDialog dialog, long requestId, long sequence, LinearLayout section, String recoveryCode) {
        this.kind = 2;
        this.activity = activity;
        this.view = dialog;
        this.requestId = requestId;
        this.sequence = sequence;
        this.target = section;
        this.paymentId = recoveryCode;
    }

    @Override
    public final void run() {
        boolean accountDialogRendered;
        // Case 1 breaks out to the code after the switch; case 0 and the default branch return
        // inside it.
        switch (kind) {
            case 1:
                break;
            case 0:
                // `releaseIf` is evaluated first, so it is attempted whatever the dialog state is.
                // The flag is true only when the release succeeds, the activity still points at
                // these two dialogs, and both are showing.
                if (!activity.deviceListGate.releaseIf(requestId) || activity.accountDialog != view || (
                        activity.pairingDialog != target || !((Dialog) view).isShowing() ||
                                !((Dialog) target).isShowing())) {
                    accountDialogRendered = false;
                } else {
                    accountDialogRendered = true;
                }

                // The teardown needs both the token gate to match the session token and the access
                // token to still be current. Otherwise nothing below runs, even when the dialogs
                // were confirmed as rendered.
                if (activity.welnenixApp.tokenGate.matches(sequence) && activity.isCurrentToken(paymentId))
                {
                    // Dismissal happens only when both dialogs were confirmed showing, so casting
                    // and dismissing cannot hit dialogs that were replaced.
                    if (accountDialogRendered) {
                        ((Dialog) target).dismiss();
                        ((Dialog) view).dismiss();
                    }

                    activity.deviceStatus = null;
                    // The tunnel is stopped through `tunnelManager` when the activity is not
                    // started or is going away, and through `stopTunnel` otherwise.
                    if (!activity.started || activity.isFinishing() || activity.isDestroyed()) {
                        activity.tunnelManager.postAction(null);
                    } else {
                        activity.stopTunnel(null);
                    }

                    activity.welnenixApp.subscriptions.publishState(null, false, true);
                    // The hint and the subscription refresh need a live activity. The success hint
                    // also needs the dialogs to have been rendered.
                    if (activity.started && !activity.isFinishing() && !activity.isDestroyed())
                    {
                        if (accountDialogRendered) {
                            activity.showHint(activity.getString(R.string.device_pairing_success));
                        }

                        activity.requestSubscriptionRefresh();
                    }
                }
                return;
            default:
                // Each check returns silently: the activity must be live, the same account dialog
                // must still be showing, its session must equal `requestId`, and the token gate
                // must match.
                if (!activity.started || activity.isFinishing() || activity.isDestroyed())
                    return;
                if (activity.accountDialog != view || !((Dialog) view).isShowing())
                    return;
                if (activity.accountDialogSession.get() != requestId)
                    return;
                if (!activity.welnenixApp.tokenGate.matches(sequence))
                    return;
                ((LinearLayout) target).removeAllViews();
                activity.addSheetText(((LinearLayout) target), activity.getString(R.string.recovery_code_info), false);
                // Without a recovery code a dash is shown and no copy action is attached.
                String displayCode = paymentId != null ? paymentId : "—";
                ActionClickListener copyListener = paymentId != null ? new ActionClickListener(activity, 1, paymentId) : null;
                activity.addCodeCard((LinearLayout) target, displayCode, copyListener);
                return;
        }
        // Kind 1 goes on only when the lock releases for this `requestId` and the session token
        // still matches. It then clears the hint, posts the verification task 2800 ms later and
        // refreshes state.
        if (((TicketLock) view).releaseIf(requestId)) {
            if (activity.isSessionToken(sequence, paymentId)) {
                if (activity.started && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showHint("");
                    activity.mainHandler.postDelayed((Runnable) target, 2800L);
                    activity.refreshState();
                }
            }
        }
    }
}
