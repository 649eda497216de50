/*
 * Lets one click listener serve several bottom-sheet buttons by casting target and payload to the
 * types each mode expects, so a mismatched pair throws ClassCastException on click. Every mode
 * except server selection dismisses the dialog before acting. Entering a valid code bumps and
 * closes the token gate, releases three waiting gates, cancels two timeouts and closes open
 * dialogs, then loads the profile on the executor.
 */
package app.billing;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/**
 * Click handler whose mode picks the action: 0 opens payment for an offer, 1 selects a server, 2
 * buys a device pack, 3 applies an entered code, any other accepts the exclusion warning.
 */
public final class DialogActionListener implements View.OnClickListener {
  public final int mode;

  /**
   * The activity in modes 0 to 3, and an ExclusionPanel in the default mode.
   */
  public final Object target;

  public final BottomSheetDialog dialog;

  /**
   * Offer, ServerEntry, String, EditText or String, depending on mode.
   */
  public final Object payload;

  @Override
  public final void onClick(View view) {
    switch(this.mode) {
      case 0: {
        MainActivity activity = (MainActivity)this.target;
        this.dialog.dismiss();
        activity.choosePaymentProvider(((Offer)this.payload).period);
      }
      break;
      case 1: {
        MainActivity activity = (MainActivity)this.target;
        // The dialog isn't dismissed here; it is passed to selectServer along with the server id.
        activity.selectServer(((ServerEntry)this.payload).id, this.dialog);
      }
      break;
      case 2: {
        MainActivity activity = (MainActivity)this.target;
        this.dialog.dismiss();
        activity.buyDevicePack((String)this.payload);
      }
      break;
      case 3: {
        MainActivity activity = (MainActivity)this.target;
        final EditText codeInput = (EditText)this.payload;
        dialog.dismiss();
        // Trimming and upper-casing with Locale.ROOT lets lower-case input match independent of
        // the device locale. For example " ab12cd-00ff00-123456-abcdef " becomes
        // "AB12CD-00FF00-123456-ABCDEF", which matches.
        String code = codeInput.getText().toString().trim().toUpperCase(Locale.ROOT);
        // Expected format: four dash-separated groups of six hex digits
        if (!code.matches("[0-9A-F]{6}(?:-[0-9A-F]{6}){3}")) {
          activity.showHint(activity.getString(R.string.restore_code_error));
        } else {
          activity.showHint(activity.getString(R.string.status_loading));
          TokenGate gate = activity.welnenixApp.tokenGate;
          long token;
          // The increment and the close happen under the gate's lock, so the token handed to the
          // loader is distinct among increments made under that same lock.
          synchronized(gate) {
            token = ++gate.token;
            gate.closed = true;
          }
          // Releases the purchase, device-pack and device-list gates and removes both timeout
          // callbacks, so nothing from those flows stays waiting.
          activity.purchaseGate.release();
          activity.devicePackGate.release();
          activity.deviceListGate.release();
          activity.mainHandler.removeCallbacks(activity.purchaseTimeout);
          activity.mainHandler.removeCallbacks(activity.devicePackTimeout);
          if(activity.pairingDialog != null) {
            activity.pairingDialog.dismiss();
          }
          if(activity.accountDialog != null) {
            activity.accountDialog.dismiss();
          }
          // Loading runs off the main thread, with the normalized code and the fresh token.
          activity.executor.execute(new ProfileLoader(activity,code,token,0));
        }
      }
      break;
      default: {
        ExclusionPanel panel = (ExclusionPanel)this.target;
        // apply writes the preference asynchronously; the entry is added right after without
        // waiting for it.
        panel.prefs.prefs.edit().putBoolean("shared_address_warning_accepted",true).apply();
        dialog.dismiss();
        panel.addEntry((String)this.payload);
      }
    }
  }
  public DialogActionListener(Object target,BottomSheetDialog dialog,Object payload,int mode) {
    this.mode = mode;
    this.target = target;
    this.dialog = dialog;
    this.payload = payload;
  }
  /**
   * Shortcut for server selection that fixes mode to 1.
   */
  public DialogActionListener(MainActivity activity, ServerEntry server, BottomSheetDialog dialog) {
    this.mode = 1;
    this.target = activity;
    this.payload = server;
    this.dialog = dialog;
  }
}
