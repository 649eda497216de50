package app.billing;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Shown-listener for a bottom-sheet dialog. Both modes run the same steps, so the mode value does
 * not change behaviour.
 */
public final class BottomSheetShowListener2 implements DialogInterface.OnShowListener {
  public final int mode;
  public final n0.f dialog;

  @Override
  public final void onShow(DialogInterface di) {
    final n0.f dialog = this.dialog;
    switch(this.mode) {
      case 0: {
        View sheet = dialog.findViewById(2131230860);
        // The sheet view may be absent from the dialog, and then nothing is changed.
        if (sheet != null) {
          // Transparent sheet background, opened fully expanded
          sheet.setBackgroundColor(0);
          BottomSheetBehavior behavior = BottomSheetBehavior.A(sheet);
          behavior.J = true;
          behavior.H(3);
        }
      }
      break;
      default: {
        View sheet = dialog.findViewById(2131230860);
        if (sheet != null) {
          sheet.setBackgroundColor(0);
          BottomSheetBehavior behavior = BottomSheetBehavior.A(sheet);
          behavior.J = true;
          behavior.H(3);
        }
      }
    }
  }
  public BottomSheetShowListener2(n0.f dialog, int mode) {
    this.mode = mode;
    this.dialog = dialog;
  }
}
