/*
 * Click listener that only dismisses its bottom sheet; all three branches do the same thing, so
 * mode has no effect on behavior.
 */
package app.billing;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DialogDismissClickListener implements View.OnClickListener {
  public final int mode;

  public final BottomSheetDialog dialog;

  @Override
  public final void onClick(View view) {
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
  public DialogDismissClickListener(BottomSheetDialog dialog, int mode) {
    this.mode = mode;
    this.dialog = dialog;
  }
}
