/*
 * Picks one of three jobs from the constructor used. Kind 0 calls the API client and posts its
 * outcome to the activity's main handler. On success the handler gets a DialogTask3 carrying the
 * token and result. On failure it gets a kind-1 DialogTask2 that holds the exception and the same
 * dialog controls, so its run happens where the views can be touched. Kind 2 asks the panel for
 * installed apps and posts an AppListRefresher on success, or a DialogTask3 if a RuntimeException
 * occurs.
 */
package app.billing;

import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

// Redeems a code in the background and shows the error if it fails, or loads the installed apps for the exclusion panel's app picker.
public final class DialogTask2 implements Runnable { public final int kind; public final Object owner, input;
    /**
     * Field types are shared across kinds, so input and layout are stored as Object or
     * LinearLayout and cast back by kind in run.
     */
    public final BottomSheetDialog dialog; public final java.io.Serializable payload; public final MaterialButton button;
    public final LinearLayout layout;
    /**
     * The constructor fixes the kind and payload: 0 redeems a code (payload is a String), 1 shows
     * that redeem's error (payload is an Exception), and 2 loads installed apps (payload is an
     * ArrayList, and input holds an AppListRefresher).
     */
    public DialogTask2(MainActivity activity, String code, BottomSheetDialog dialog, TextInputEditText input, MaterialButton button, TextInputLayout layout) {
        this.kind = 0; this.owner = activity; this.payload = code; this.dialog = dialog;
        this.input = input; this.button = button; this.layout = layout; }
    public DialogTask2(MainActivity activity, TextInputEditText input, BottomSheetDialog dialog, MaterialButton button, TextInputLayout layout, Exception error) {
        this.kind = 1; this.owner = activity; this.input = input; this.dialog = dialog;
        this.button = button; this.layout = layout; this.payload = error; }
    public DialogTask2(ExclusionPanel panel, BottomSheetDialog dialog, java.util.ArrayList apps, MaterialButton applyButton, AppListRefresher refresher, LinearLayout layout) {
        this.kind = 2; this.owner = panel; this.dialog = dialog; this.payload = apps;
        this.button = applyButton; this.input = refresher; this.layout = layout; }
    /**
     * Kinds other than 0 and 1 take the default branch, which only kind 2 sets up correctly.
     */
    @Override public void run() {
        switch (kind) {
        case 0: {
            String code = (String) payload; MainActivity activity = (MainActivity) owner; Handler handler = activity.mainHandler;
            // If no access token is available, requireAccessToken throwing lands in the same catch
            // as a failed redeem, so the error path still runs.
            try { String token = activity.requireAccessToken();
                StampedCode result = activity.apiClient.redeemAccessKey(
                        token, activity.deviceKeys.getOrCreateInstallId(), code);
                // The token read before the call is passed along, so the follow-up uses the same
                // token that redeemed the code.
                handler.post(new DialogTask3(activity, token, dialog, result));
            } catch (Exception error) { handler.post(new DialogTask2(activity, (TextInputEditText) input, dialog, button, (TextInputLayout) layout, error)); } return;
        }
        case 1: {
            MainActivity activity = (MainActivity) owner;
            // The activation busy flag is released before the lifecycle check, so it clears even when the activity
            // is gone.
            activity.activating.set(false);
            if (!activity.started || activity.isFinishing() || activity.isDestroyed()) return;
            // Controls are re-enabled and the dialog made cancelable again so the user can edit
            // the code and retry or close the sheet.
            activity.activateButton.setEnabled(true);
            ((TextInputEditText) input).setEnabled(true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            button.setEnabled(true);
            button.setText(R.string.payment_apply_code);
            Exception error = (Exception) payload; String message;
            // The ApiException message field is treated as a server error code. Access-key and
            // promotion variants share one string, so "promotion_rate_limited" shows
            // access_key_rate_limited. Unknown codes and other exception types fall back to
            // release_contract_failed.
            if (error instanceof ApiException) {
                String code = ((ApiException) error).message;
                if ("access_key_invalid".equals(code) || "promotion_invalid".equals(code)) message = activity.getString(R.string.access_key_invalid);
                else if ("promotion_already_redeemed".equals(code)) message = activity.getString(R.string.billing_promo_already_redeemed);
                else if ("access_key_rate_limited".equals(code) || "promotion_rate_limited".equals(code)) message = activity.getString(R.string.access_key_rate_limited);
                else if ("network_unavailable".equals(code)) message = activity.getString(R.string.network_unavailable);
                else message = activity.getString(R.string.release_contract_failed);
            } else message = activity.getString(R.string.release_contract_failed);
            ((TextInputLayout) layout).setError(message); return;
        }
        default: {
            java.util.ArrayList apps = (java.util.ArrayList) payload; AppListRefresher refresher = (AppListRefresher) input;
            ExclusionPanel panel = (ExclusionPanel) owner; Handler handler = panel.handler;
            // The app list is read on this task's thread. Only RuntimeException is caught, and
            // that path posts a DialogTask3 built from the panel instead of a refresher.
            try { java.util.List installedApps = panel.installedApps.getInstalledApps();
                handler.post(new AppListRefresher(dialog, apps, installedApps, button, refresher));
            } catch (RuntimeException ignored) { handler.post(new DialogTask3(panel, dialog, button, layout)); }
        }
        }
    }
}
