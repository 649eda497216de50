package app.billing;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import R.VpnHelper;
import catalog.PlanListing;
import compat.AutofillHelper;
import su.welnenix.vpn.R;

/**
 * One listener per menu entry, with action picking the branch. Actions 0 and 5 both open the
 * account dialog, and unlisted values fall to the default branch.
 */
public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (action) {
            case 8: {
                // While busyFlag is set, only a status is shown, so a second form is never opened
                // alongside a running request.
                if (activity.refreshing.get()) {
                    activity.showHint(activity.getString(R.string.activation_in_progress));
                    return;
                }
                BottomSheetDialog dialog = activity.createDialog();
                LinearLayout layout = activity.inflateDialogLayout(dialog);
                activity.addTitle(layout, R.string.activation_title);
                TextInputLayout til = new TextInputLayout(activity, null);
                til.setHint(activity.getString(R.string.activation_hint));
                til.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                til.setBoxBackgroundColor(activity.getColor(R.color.surface_card));
                til.setBoxStrokeColor(activity.getColor(R.color.accent));
                til.setBoxStrokeWidth(activity.dp(1));
                til.setBoxStrokeWidthFocused(activity.dp(2));
                til.setHintTextColor(ColorStateList.valueOf(activity.getColor(R.color.text_secondary)));
                int pad17 = activity.dp(17);
                til.setBoxCornerRadii(pad17, pad17, pad17, pad17);
                til.setEndIconMode(1);
                til.setEndIconTintList(ColorStateList.valueOf(activity.getColor(R.color.text_secondary)));
                TextInputEditText input = new TextInputEditText(til.getContext(), null);
                input.setSingleLine(true);
                // The API 26+ value is larger by 16777216, one extra bit over the older value.
                input.setImeOptions(Build.VERSION.SDK_INT >= 26 ? 285212678 : 268435462);
                if (Build.VERSION.SDK_INT >= 26) {
                    AutofillHelper.disableAutofill(input);
                }
                input.setInputType(129);
                // Input is masked by the password transformation and capped at 64 characters by
                // the length filter.
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
                input.setTextColor(activity.getColor(R.color.text_primary));
                input.setHintTextColor(activity.getColor(R.color.text_secondary));
                til.addView(input, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
                tlp.topMargin = activity.dp(18);
                layout.addView(til, tlp);
                View confirm = activity.addPrimaryButton(layout, R.string.activate);
                // The keyboard editor action is routed to the confirm view, so both paths run the
                // same submit listener.
                View.OnClickListener submit = new ClickDispatcher(activity, input, til, dialog, confirm, 0);
                confirm.setOnClickListener(submit);
                input.setOnEditorActionListener(new EditorActionListener(0, confirm));
                dialog.setOnDismissListener(new DismissListener(input, 1));
                dialog.show();
                return;
            }
            case 7:
                activity.showPlans();
                return;
            case 6:
                view.performHapticFeedback(6);
                activity.onOrbClicked();
                return;
            case 5:
                activity.showAccountSheet();
                return;
            case 4: {
                String lang = VpnHelper.resolveAppLanguage(activity);
                BottomSheetDialog dialog = activity.createDialog();
                LinearLayout layout = activity.inflateDialogLayout(dialog);
                activity.addTitle(layout, R.string.language_title);
                // A row shows as selected when it matches the language resolved for the app.
                activity.addServerRow(layout, activity.getString(R.string.language_russian), "", "ru".equals(lang), new MenuClickListener2(activity, dialog, 2));
                activity.addServerRow(layout, activity.getString(R.string.language_english), "", "en".equals(lang), new MenuClickListener2(activity, dialog, 3));
                dialog.show();
                return;
            }
            case 3: {
                String theme = VpnHelper.readThemePreference(activity);
                BottomSheetDialog dialog = activity.createDialog();
                LinearLayout layout = activity.inflateDialogLayout(dialog);
                activity.addTitle(layout, R.string.theme_title);
                activity.addServerRow(layout, activity.getString(R.string.theme_system), "", "system".equals(theme), new MenuClickListener2(activity, dialog, 4));
                activity.addServerRow(layout, activity.getString(R.string.theme_light), "", "light".equals(theme), new MenuClickListener2(activity, dialog, 5));
                activity.addServerRow(layout, activity.getString(R.string.theme_dark), "", "dark".equals(theme), new MenuClickListener2(activity, dialog, 6));
                dialog.show();
                return;
            }
            case 2: {
                PlanListing catalog = activity.serverCatalog;
                // A null or empty catalog triggers a status message and a refresh instead of an
                // empty dialog.
                if (catalog == null || ((List) catalog.servers).isEmpty()) {
                    activity.showHint(activity.getString(R.string.server_unavailable));
                    activity.requestSubscriptionRefresh();
                    return;
                }
                List servers = (List) catalog.servers;
                BottomSheetDialog dialog = activity.createDialog();
                LinearLayout layout = activity.inflateDialogLayout(dialog);
                activity.addTitle(layout, R.string.server_select_title);
                activity.addSheetText(layout, activity.getResources().getQuantityString(R.plurals.server_count, servers.size(), servers.size()), false);
                LinearLayout listLayout = new LinearLayout(activity);
                listLayout.setOrientation(LinearLayout.VERTICAL);
                // Up to 12 servers are listed plainly. Larger catalogs get a search field and a
                // height-bounded scroll view.
                if (servers.size() <= 12) {
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -2);
                    llp.topMargin = activity.dp(6);
                    layout.addView(listLayout, llp);
                    activity.fillServerList(listLayout, catalog, dialog, "");
                    dialog.show();
                    return;
                }
                EditText search = new EditText(activity);
                search.setSingleLine(true);
                search.setHint(R.string.server_search_hint);
                search.setInputType(16385);
                search.setTextColor(activity.getColor(R.color.text_primary));
                search.setHintTextColor(activity.getColor(R.color.text_secondary));
                search.setBackgroundResource(R.drawable.field_background);
                search.setPadding(activity.dp(18), 0, activity.dp(18), 0);
                search.setMinHeight(activity.dp(54));
                LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
                slp.topMargin = activity.dp(12);
                layout.addView(search, slp);
                NestedScrollView scroll = new NestedScrollView(activity, null);
                scroll.setClipToPadding(false);
                scroll.setFillViewport(false);
                scroll.setOverScrollMode(1);
                scroll.addView(listLayout, new FrameLayout.LayoutParams(-1, -2));
                // The height is screen minus 300, at least 240 and at most 420 dp. Where dp(1) is
                // 1 px, an 800 px screen gives max(240, 500) = 500, capped to 420, and a 480 px
                // screen gives 240.
                int height = Math.max(activity.dp(240), activity.getResources().getDisplayMetrics().heightPixels - activity.dp(300));
                LinearLayout.LayoutParams slp2 = new LinearLayout.LayoutParams(-1, Math.min(activity.dp(420), height));
                slp2.topMargin = activity.dp(8);
                layout.addView(scroll, slp2);
                search.addTextChangedListener(new SearchTextWatcher(activity, listLayout, catalog, dialog));
                // Starts with an empty filter; the watcher refills the list as the query changes.
                activity.fillServerList(listLayout, catalog, dialog, "");
                dialog.show();
                return;
            }
            case 1:
                // Only the tap that flips probeRunning from false opens a dialog; further taps do
                // nothing until the flag is cleared.
                if (activity.busyFlag.compareAndSet(false, true)) {
                    BottomSheetDialog diag = activity.createDialog();
                    LinearLayout layout = activity.inflateDialogLayout(diag);
                    activity.addTitle(layout, R.string.network_test);
                    TextView output = new TextView(activity);
                    output.setText(R.string.network_test_running);
                    output.setTextColor(activity.getColor(R.color.text_secondary));
                    output.setTextSize(16.0F);
                    LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, -2);
                    olp.topMargin = activity.dp(16);
                    layout.addView(output, olp);
                    diag.setOnDismissListener(new DismissListener(activity, 0));
                    diag.show();
                    // The probe runs on the executor and reports into output.
                    activity.executor.execute(new ProbeTask(activity, output, 0));
                }
                return;
            case 0:
                activity.showAccountSheet();
                return;
            default:
                if (activity.adminAccess.held) {
                    Dialog existing = activity.adminDialog;
                    // Only one such dialog exists at a time; a dialog that is still showing blocks
                    // a new one.
                    if (existing == null || !existing.isShowing()) {
                        BottomSheetDialog dialog = activity.createDialog();
                        LinearLayout layout = activity.inflateDialogLayout(dialog);
                        activity.addTitle(layout, R.string.admin_title);
                        TextView description = new TextView(activity);
                        description.setText(R.string.admin_description);
                        description.setTextColor(activity.getColor(R.color.text_secondary));
                        description.setTextSize(13.0F);
                        description.setLineSpacing(activity.dp(2), 1.0F);
                        LinearLayout.LayoutParams description_lp = new LinearLayout.LayoutParams(-1, -2);
                        description_lp.topMargin = activity.dp(12);
                        layout.addView(description, description_lp);
                        TextView status = new TextView(activity);
                        status.setText(R.string.admin_loading);
                        status.setTextColor(activity.getColor(R.color.text_accent));
                        status.setTextSize(13.0F);
                        LinearLayout.LayoutParams status_lp = new LinearLayout.LayoutParams(-1, -2);
                        status_lp.topMargin = activity.dp(16);
                        layout.addView(status, status_lp);
                        LinearLayout panels = new LinearLayout(activity);
                        panels.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams panels_lp = new LinearLayout.LayoutParams(-1, -2);
                        panels_lp.topMargin = activity.dp(2);
                        layout.addView(panels, panels_lp);
                        MaterialButton continueButton = activity.addPrimaryButton(layout, R.string.admin_more);
                        continueButton.setVisibility(8);
                        AtomicBoolean busy = new AtomicBoolean(false);
                        // A one-element array lets the listeners share a mutable counter.
                        int[] panelCount = new int[]{0};
                        // A fresh session value is handed to both the continue listener and
                        // runAdminAction for this dialog.
                        long session = activity.adminDialogSession.incrementAndGet();
                        continueButton.setOnClickListener(new ActionClickListener2(activity, dialog, session, panels, status, continueButton, busy, panelCount));
                        // Remembers whether flag 8192 was already on the activity window, so
                        // cleanup removes only what this dialog added.
                        boolean hadSecure = (activity.getWindow().getAttributes().flags & 8192) != 0;
                        dialog.setOnDismissListener(new DialogDismissListener(activity, busy, panels, status, dialog, hadSecure));
                        // Assigned before show, so a quick second tap sees the dialog and skips.
                        activity.adminDialog = dialog;
                        activity.getWindow().addFlags(8192);
                        try {
                            dialog.show();
                            // The flag goes on the activity window before show and on the dialog
                            // window after it. The dialog window may be null.
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().addFlags(8192);
                            }
                        } catch (RuntimeException e) {
                            activity.adminDialog = null;
                            if (!hadSecure) {
                                activity.getWindow().clearFlags(8192);
                            }
                            throw e;
                        }
                        // Starts only once the dialog is showing.
                        activity.loadAdminData(dialog, session, panels, status, continueButton, busy, panelCount);
                    }
                } else {
                    activity.requestAccess();
                }
        }
    }
}
