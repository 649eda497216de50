/*
 * Show listener that, once its bottom-sheet dialog is displayed, finds the sheet container, clears
 * its background and expands it fully with the collapsed state skipped. It works on the dialog
 * held in its field rather than on the DialogInterface argument, so it must be attached to that
 * same dialog.
 */
package app.billing;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import su.welnenix.vpn.R;

/**
 * Shown-listener for a bottom-sheet dialog. Both modes run the same steps, so the mode value does
 * not change behaviour.
 */
public final class ExpandedSheetShowListener implements DialogInterface.OnShowListener {
  public final int mode;
  public final BottomSheetDialog dialog;

  @Override
  public final void onShow(DialogInterface ignored) {
    switch(this.mode) {
      case 0: {
        View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        // The sheet view may be absent from the dialog, and then nothing is changed.
        if (sheet != null) {
          // Transparent sheet background, opened fully expanded
          sheet.setBackgroundColor(Color.TRANSPARENT);
          BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
          // Skipping the collapsed state means a downward drag hides the expanded sheet instead of
          // stopping it at the peek height.
          behavior.setSkipCollapsed(true);
          behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
      }
      break;
      default: {
        View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
          sheet.setBackgroundColor(Color.TRANSPARENT);
          BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
          behavior.setSkipCollapsed(true);
          behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
      }
    }
  }
  /**
   * The arguments come as dialog, then mode, which is the reverse of the field order.
   */
  public ExpandedSheetShowListener(BottomSheetDialog dialog, int mode) {
    this.mode = mode;
    this.dialog = dialog;
  }
}
