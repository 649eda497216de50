package app.billing;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Shown-listener for a bottom-sheet dialog. Both modes run the same steps, so the mode value does
 * not change behaviour.
 */
public final class BottomSheetShowListener2 implements DialogInterface.OnShowListener {
  public final int mode;
  public final BottomSheetDialog dialog;

  @Override
  public final void onShow(DialogInterface di) {
    final BottomSheetDialog dialog = this.dialog;
    switch(this.mode) {
      case 0: {
        View sheet = dialog.findViewById(2131230860);
        // The sheet view may be absent from the dialog, and then nothing is changed.
        if (sheet != null) {
          // Transparent sheet background, opened fully expanded
          sheet.setBackgroundColor(0);
          BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
          behavior.setSkipCollapsed(true);
          behavior.setState(3);
        }
      }
      break;
      default: {
        View sheet = dialog.findViewById(2131230860);
        if (sheet != null) {
          sheet.setBackgroundColor(0);
          BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
          behavior.setSkipCollapsed(true);
          behavior.setState(3);
        }
      }
    }
  }
  public BottomSheetShowListener2(BottomSheetDialog dialog, int mode) {
    this.mode = mode;
    this.dialog = dialog;
  }
}
