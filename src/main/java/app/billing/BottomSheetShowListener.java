/*
 * Resizes and expands the picker's bottom sheet once the dialog is shown and its views exist.
 */
package app.billing;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import su.welnenix.vpn.R;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {

    public final BottomSheetDialog dialog;

    public final ViewGroup container;

    public final ExclusionPanel screen;
    public BottomSheetShowListener(ExclusionPanel screen, BottomSheetDialog dialog, ViewGroup container) {
        this.screen = screen;
        this.dialog = dialog;
        this.container = container;
    }

    @Override
    public void onShow(DialogInterface ignored) {
        View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        // Without the standard sheet view there is nothing to resize, so the dialog keeps its
        // default layout.
        if (sheet == null) {
            return;
        }
        sheet.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams layout = sheet.getLayoutParams();
        int hostHeight = container.getHeight();
        // A host that has not been laid out yet reports a height of 0, so the display height is
        // used instead. With a 2000 px host the sheet gets round(2000 × 0.88) = 1760 px.
        int available = hostHeight > 0 ? hostHeight : screen.activity.getResources().getDisplayMetrics().heightPixels;
        layout.height = Math.round(available * 0.88F);
        sheet.setLayoutParams(layout);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        // Skipping the collapsed state opens the sheet straight at its full height.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
