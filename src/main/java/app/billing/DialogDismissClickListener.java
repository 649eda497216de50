package app.billing;

import android.view.View;

/**
 * Click handler that only dismisses its dialog. Every mode does the same.
 */
public final class DialogDismissClickListener implements View.OnClickListener {
  public final int mode;

  public final n0.f dialog;

  @Override
  public final void onClick(View view) {
    final n0.f dialog = this.dialog;
    switch(this.mode) {
      case 0: {
        dialog.dismiss();
      }
      break;
      case 1: {
        dialog.dismiss();
        break;
      }
      default: {
        dialog.dismiss();
      }
    }
  }
  public DialogDismissClickListener(n0.f dialog, int mode) {
    this.mode = mode;
    this.dialog = dialog;
  }
}
