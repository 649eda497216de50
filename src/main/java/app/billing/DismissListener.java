package app.billing;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

import su.welnenix.vpn.MainActivity;

/**
 * Mode 0 clears the activity's network-test busy flag. Any other mode empties a text field. The target
 * must match the mode's type.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
  public final int mode;

  public final KeyEvent.Callback target;

  @Override
  public final void onDismiss(DialogInterface dialog) {
    switch(mode) {
      case 0: {
        ((MainActivity)target).networkTestRunning.set(false);
      }
      break;
      default: {
        ((TextInputEditText)target).setText("");
      }
    }
  }
  public DismissListener(KeyEvent.Callback target,int mode) {
    this.mode = mode;
    this.target = target;
  }
}
