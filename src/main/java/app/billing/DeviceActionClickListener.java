/*
 * Click listener with two roles, chosen by the constructor that built it. Mode 0 opens a
 * confirmation sheet for removing a device and hands the decision to a delete listener. Mode 1
 * normalizes and checks an activation code, then confirms that the account and pairing dialogs are
 * still current and showing. It takes a ticket from the device list gate and reads the session
 * token. Finally it locks the form and runs the activation on the executor. Fields hold
 * mode-specific types as their supertypes and are cast back in onClick.
 */
package app.billing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;
import R.VpnHelper;

/**
 * Mode 0 confirms deleting a device, and mode 1 submits an activation code. Target is a
 * DeviceEntry in mode 0 and the payment dialog in mode 1.
 */
public final class DeviceActionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final TextView codeInput;
    public final LinearLayout inputLayout;
    public final MaterialButton button;
    public final Object target;
    /**
     * Mode 0 keeps codeInput, inputLayout and button as plain supertypes and passes them unchanged
     * to the delete listener.
     */
    public DeviceActionClickListener(MainActivity activity, BottomSheetDialog dialog,
                                    TextView codeInput, LinearLayout inputLayout, MaterialButton button, DeviceEntry target) {
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.codeInput = codeInput;
        this.inputLayout = inputLayout;
        this.button = button;
        this.target = target;
    }

    /**
     * Mode 1 takes its parameters in a different order from mode 0, and the casts in onClick rely
     * on the narrower types stored here.
     */
    public DeviceActionClickListener(MainActivity activity, TextInputEditText codeInput,
                                    TextInputLayout inputLayout, BottomSheetDialog dialog, BottomSheetDialog target, MaterialButton button) {
        this.mode = 1;
        this.activity = activity;
        this.codeInput = codeInput;
        this.inputLayout = inputLayout;
        this.dialog = dialog;
        this.target = target;
        this.button = button;
    }

    @Override
    public void onClick(View ignored) {
        // Only the two constructors set mode, to 0 or 1; any value other than 0 takes the
        // activation branch.
        switch (mode) {
            case 0:
            // A new confirmation sheet is built on every click, with the device name formatted
            // into its message.
            BottomSheetDialog confirmation = activity.createDialog();
            LinearLayout container = activity.inflateDialogLayout(confirmation);
            activity.addTitle(container, R.string.devices_delete_title);
            activity.addSheetText(container, activity.getString(R.string.devices_delete_message, ((DeviceEntry) target).name), false);
            MaterialButton delete = activity.addPrimaryButton(container, R.string.devices_delete);
            // The delete listener receives both dialogs along with the input and button views.
            delete.setOnClickListener(new DismissAndDeleteListener(
                    activity,
                    confirmation,
                    dialog,
                    codeInput,
                    inputLayout,
                    button,
                    ((DeviceEntry) target)));
            // This listener deletes nothing itself; removal waits for the delete button's
            // listener.
            confirmation.show();
                break;
            default:
            // The raw editable text is normalized before matching, so the pattern is checked
            // against the formatted code rather than against the exact keystrokes.
            String normalized = VpnHelper.formatActivationCode(((TextInputEditText) codeInput).getText());
            // Accepted codes are five dash-separated groups of four characters from a 30-symbol
            // set without 0, 1, I, L, O or U, e.g. ABCD-EFGH-JKMN-PQRS-TVWX. A null result is
            // rejected the same way.
            if (normalized == null || !normalized.matches("[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}(?:-[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}){4}")) {
                ((TextInputLayout) inputLayout).setError(activity.getString(R.string.activation_code_error));
            } else if (activity.accountDialog != dialog
                        || activity.pairingDialog != target
                        || !dialog.isShowing()
                        || !((BottomSheetDialog) target).isShowing()) {
            } else {
                // Reached only while both dialogs are still the activity's current ones and
                // showing. Otherwise the click is ignored with no error.
                TicketLock gate = activity.deviceListGate;
                // The ticket is taken before the session token is read, and every exit below
                // either hands it to the task or releases it again.
                long ticket = gate.acquire();
                // acquire() returning 0 means no ticket was granted, and the user sees a billing
                // error.
                if (ticket == 0L) {
                    ((TextInputLayout) inputLayout).setError(activity.getString(R.string.billing_error));
                } else {
                    // A zero from currentToken is treated as having no session.
                    long sessionToken = activity.welnenixApp.tokenGate.currentToken();
                    if (sessionToken == 0L) {
                        // Without a session the ticket is released at once so later attempts can
                        // acquire it. No error is shown.
                        gate.releaseIf(ticket);
                    } else {
                        TextInputEditText input = (TextInputEditText) codeInput;
                        // Input and button are disabled before the background task starts, so the
                        // code cannot be submitted twice. The task receives them along with the
                        // ticket.
                        input.setEnabled(false);
                        // This listener never re-enables the input or the button; both are handed
                        // to the task.
                        button.setEnabled(false);
                        button.setText(R.string.action_activating);
                        // The task gets the normalized code rather than the raw text, together
                        // with the session token, the ticket, both dialogs and the form views.
                        activity.executor.execute(new ActivityTask2(
                                activity,
                                normalized,
                                sessionToken,
                                dialog,
                                ((BottomSheetDialog) target),
                                ticket,
                                input,
                                button,
                                ((TextInputLayout) inputLayout)));
                    }
                }
            }
                break;
        }
    }
}
