/*
 * Click listener class shared by the main screen's menu entries, where the action number chosen at
 * construction decides what a click does. Most branches build a bottom sheet through the
 * activity's shared helpers, such as createDialog, inflateDialogLayout, addTitle, buttons and
 * option rows. They then attach listeners that carry the dialog and its views, and show it.
 * Long-running work never runs here: activation submit, the network probe and admin loading are
 * started through other listeners, the executor or loadAdminData. Several branches block duplicate
 * dialogs or requests with shared activity state: the activating and networkTestRunning flags, and
 * the stored admin dialog.
 */
package app.billing;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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
import catalog.ServerCatalog;
import compat.AutofillHelper;
import su.welnenix.vpn.R;

/**
 * One listener per menu entry, with action picking the branch. Actions 0 and 5 both open the
 * account dialog, and unlisted values fall to the default branch.
 */
public final class MainClickHandler implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    /**
     * Each instance is bound to one action for its whole lifetime, and all branches share the
     * activity reference.
     */
    public MainClickHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Actions are tested from 8 down to 0; any other value, including a negative one, is
        // treated as the admin entry.
        switch (action) {
            case 8: {
                // While an activation runs, only a status is shown, so a second form is never opened
                // alongside a running request.
                if (activity.activating.get()) {
                    activity.showHint(activity.getString(R.string.activation_in_progress));
                    return;
                }
                // The activation sheet masks its text, blocks autofill and keyboard learning where
                // supported, and submits through the same listener from either the button or the
                // Done key.
                BottomSheetDialog dialog = activity.createDialog();
                LinearLayout layout = activity.inflateDialogLayout(dialog);
                activity.addTitle(layout, R.string.activation_title);
                TextInputLayout inputLayout = new TextInputLayout(activity, null);
                inputLayout.setHint(activity.getString(R.string.activation_hint));
                // The outlined box uses the card surface fill with a 1 dp stroke that thickens to
                // 2 dp on focus.
                inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                inputLayout.setBoxBackgroundColor(activity.getColor(R.color.surface_card));
                inputLayout.setBoxStrokeColor(activity.getColor(R.color.accent));
                inputLayout.setBoxStrokeWidth(activity.dp(1));
                inputLayout.setBoxStrokeWidthFocused(activity.dp(2));
                inputLayout.setHintTextColor(ColorStateList.valueOf(activity.getColor(R.color.text_secondary)));
                // One radius of 17 dp is applied to all four corners of the outline box.
                int cornerRadius = activity.dp(17);
                inputLayout.setBoxCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
                // The password-toggle end icon lets the user reveal the masked code.
                inputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                inputLayout.setEndIconTintList(ColorStateList.valueOf(activity.getColor(R.color.text_secondary)));
                TextInputEditText input = new TextInputEditText(inputLayout.getContext(), null);
                input.setSingleLine(true);
                // From API 26 the keyboard is also asked not to learn from the input.
                input.setImeOptions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE
                        : EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                // Autofill is disabled only from API 26, the level where the autofill framework
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AutofillHelper.disableAutofill(input);
                }
                // The password variation tells the keyboard to treat the text as a password, in
                // addition to the visual masking set next.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Input is masked by the password transformation and capped at 64 characters by
                // the length filter.
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // setFilters replaces any existing filters with this single cap, so a longer paste
                // is cut down to its first 64 characters.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
                input.setTextColor(activity.getColor(R.color.text_primary));
                input.setHintTextColor(activity.getColor(R.color.text_secondary));
                // The field is added to the TextInputLayout with LinearLayout params, and the
                // layout itself goes into the sheet with an 18 dp top margin.
                inputLayout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                inputParams.topMargin = activity.dp(18);
                layout.addView(inputLayout, inputParams);
                View confirm = activity.addPrimaryButton(layout, R.string.activate);
                // The keyboard editor action is routed to the confirm view, so both paths run the
                // same submit listener.
                View.OnClickListener submit = new ClickDispatcher(activity, input, inputLayout, dialog, confirm, 0);
                // ClickDispatcher mode 0 receives the field, its layout, the dialog and the
                // confirm view itself.
                confirm.setOnClickListener(submit);
                input.setOnEditorActionListener(new EditorActionListener(0, confirm));
                // On dismiss, DismissListener mode 1 gets the input field, whereas the network
                // test branch below passes the activity.
                dialog.setOnDismissListener(new DismissListener(input, 1));
                dialog.show();
                return;
            }
            case 7:
                activity.showPlans();
                return;
            case 6:
                // The haptic plays on the clicked view before the orb action, whatever
                // onOrbClicked then does.
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                activity.onOrbClicked();
                return;
            case 5:
                activity.showAccountSheet();
                return;
            case 4: {
                // The language is resolved once when the sheet opens, so the checked row shows the
                // value from that moment.
                String lang = VpnHelper.resolveAppLanguage(activity);
                BottomSheetDialog dialog = activity.createDialog();
                LinearLayout layout = activity.inflateDialogLayout(dialog);
                activity.addTitle(layout, R.string.language_title);
                // A row shows as selected when it matches the language resolved for the app.
                activity.addOptionRow(layout, activity.getString(R.string.language_russian), "", "ru".equals(lang), new SheetActionListener(activity, dialog, 2));
                // SheetActionListener modes 2 and 3 handle the Russian and English rows, and modes
                // 4 to 6 below handle the theme rows.
                activity.addOptionRow(layout, activity.getString(R.string.language_english), "", "en".equals(lang), new SheetActionListener(activity, dialog, 3));
                dialog.show();
                return;
            }
            case 3: {
                // The stored theme is compared with system, light and dark, so any other stored
                // value leaves every row unselected.
                String theme = VpnHelper.readThemePreference(activity);
                BottomSheetDialog dialog = activity.createDialog();
                LinearLayout layout = activity.inflateDialogLayout(dialog);
                activity.addTitle(layout, R.string.theme_title);
                activity.addOptionRow(layout, activity.getString(R.string.theme_system), "", "system".equals(theme), new SheetActionListener(activity, dialog, 4));
                activity.addOptionRow(layout, activity.getString(R.string.theme_light), "", "light".equals(theme), new SheetActionListener(activity, dialog, 5));
                activity.addOptionRow(layout, activity.getString(R.string.theme_dark), "", "dark".equals(theme), new SheetActionListener(activity, dialog, 6));
                dialog.show();
                return;
            }
            case 2: {
                ServerCatalog catalog = activity.serverCatalog;
                // A null or empty catalog triggers a status message and a refresh instead of an
                // empty dialog.
                if (catalog == null || catalog.servers.isEmpty()) {
                    activity.showHint(activity.getString(R.string.server_unavailable));
                    // The branch returns right after requesting a refresh, so no sheet opens on
                    // this click.
                    activity.requestSubscriptionRefresh();
                    return;
                }
                // servers is used only for the count and the size threshold; fillServerList reads
                // the servers from catalog itself.
                List servers = catalog.servers;
                BottomSheetDialog dialog = activity.createDialog();
                LinearLayout layout = activity.inflateDialogLayout(dialog);
                activity.addTitle(layout, R.string.server_select_title);
                // The count string uses the full catalog size, for example 15 servers, even after
                // a search narrows the visible list.
                activity.addSheetText(layout, activity.getResources().getQuantityString(R.plurals.server_count, servers.size(), servers.size()), false);
                LinearLayout listLayout = new LinearLayout(activity);
                listLayout.setOrientation(LinearLayout.VERTICAL);
                // Up to 12 servers are listed plainly. Larger catalogs get a search field and a
                // height-bounded scroll view.
                if (servers.size() <= 12) {
                    // With 12 or fewer servers, the rows are added straight into the sheet with a
                    // 6 dp margin and no scroll container.
                    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    listParams.topMargin = activity.dp(6);
                    layout.addView(listLayout, listParams);
                    activity.fillServerList(listLayout, catalog, dialog, "");
                    dialog.show();
                    return;
                }
                // The search field is a plain EditText with sentence capitalization and the app's
                // field background, at least 54 dp tall.
                EditText search = new EditText(activity);
                search.setSingleLine(true);
                search.setHint(R.string.server_search_hint);
                search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                search.setTextColor(activity.getColor(R.color.text_primary));
                search.setHintTextColor(activity.getColor(R.color.text_secondary));
                search.setBackgroundResource(R.drawable.field_background);
                search.setPadding(activity.dp(18), 0, activity.dp(18), 0);
                search.setMinHeight(activity.dp(54));
                LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                searchParams.topMargin = activity.dp(12);
                layout.addView(search, searchParams);
                NestedScrollView scroll = new NestedScrollView(activity, null);
                scroll.setClipToPadding(false);
                // With fillViewport off, the list keeps its own content height inside the bounded
                // area, and overscroll effects appear only when the content is taller than that
                // area.
                scroll.setFillViewport(false);
                scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                scroll.addView(listLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The height is screen minus 300, at least 240 and at most 420 dp. Where dp(1) is
                // 1 px, an 800 px screen gives max(240, 500) = 500, capped to 420, and a 480 px
                // screen gives 240.
                int height = Math.max(activity.dp(240), activity.getResources().getDisplayMetrics().heightPixels - activity.dp(300));
                // -1 is MATCH_PARENT for the width, and the height is the bounded value computed
                // above.
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, Math.min(activity.dp(420), height));
                scrollParams.topMargin = activity.dp(8);
                layout.addView(scroll, scrollParams);
                // The watcher gets the same container, catalog and dialog as the first fill, so it
                // refills that same list.
                search.addTextChangedListener(new SearchTextWatcher(activity, listLayout, catalog, dialog));
                // Starts with an empty filter; the watcher refills the list as the query changes.
                activity.fillServerList(listLayout, catalog, dialog, "");
                dialog.show();
                return;
            }
            case 1:
                // Only the tap that flips networkTestRunning from false opens a dialog; further taps do
                // nothing until the flag is cleared.
                if (activity.networkTestRunning.compareAndSet(false, true)) {
                    BottomSheetDialog dialog = activity.createDialog();
                    LinearLayout layout = activity.inflateDialogLayout(dialog);
                    activity.addTitle(layout, R.string.network_test);
                    TextView output = new TextView(activity);
                    output.setText(R.string.network_test_running);
                    output.setTextColor(activity.getColor(R.color.text_secondary));
                    output.setTextSize(16.0F);
                    LinearLayout.LayoutParams outputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    outputParams.topMargin = activity.dp(16);
                    layout.addView(output, outputParams);
                    dialog.setOnDismissListener(new DismissListener(activity, 0));
                    // The sheet is shown before the probe starts, so the running text is on screen
                    // before the probe can report.
                    dialog.show();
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
                        // The admin sheet holds a description, a status line that starts with the
                        // loading text, an empty panels container for loaded results, and a hidden
                        // continue button.
                        BottomSheetDialog dialog = activity.createDialog();
                        LinearLayout layout = activity.inflateDialogLayout(dialog);
                        activity.addTitle(layout, R.string.admin_title);
                        TextView description = new TextView(activity);
                        description.setText(R.string.admin_description);
                        description.setTextColor(activity.getColor(R.color.text_secondary));
                        description.setTextSize(13.0F);
                        description.setLineSpacing(activity.dp(2), 1.0F);
                        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        descriptionParams.topMargin = activity.dp(12);
                        layout.addView(description, descriptionParams);
                        TextView status = new TextView(activity);
                        status.setText(R.string.admin_loading);
                        status.setTextColor(activity.getColor(R.color.text_accent));
                        status.setTextSize(13.0F);
                        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        statusParams.topMargin = activity.dp(16);
                        layout.addView(status, statusParams);
                        LinearLayout panels = new LinearLayout(activity);
                        panels.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams panelsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        panelsParams.topMargin = activity.dp(2);
                        layout.addView(panels, panelsParams);
                        MaterialButton continueButton = activity.addPrimaryButton(layout, R.string.admin_more);
                        // Nothing in this branch makes the continue button visible; here it is
                        // only wired to its listener.
                        continueButton.setVisibility(View.GONE);
                        // busy starts false and is shared by the continue listener, the dismiss
                        // listener and loadAdminData.
                        AtomicBoolean busy = new AtomicBoolean(false);
                        // A one-element array lets the listeners share a mutable counter.
                        int[] panelCount = new int[]{0};
                        // A fresh session value is handed to both the continue listener and
                        // loadAdminData for this dialog.
                        long session = activity.adminDialogSession.incrementAndGet();
                        continueButton.setOnClickListener(new AdminMoreClickListener(activity, dialog, session, panels, status, continueButton, busy, panelCount));
                        // Remembers whether FLAG_SECURE was already on the activity window, so
                        // cleanup removes only what this dialog added.
                        boolean hadSecure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
                        // Dismiss cleanup receives the same busy flag and views as the loader,
                        // plus hadSecure.
                        dialog.setOnDismissListener(new DialogDismissListener(activity, busy, panels, status, dialog, hadSecure));
                        // Assigned before show, so a quick second tap sees the dialog and skips.
                        activity.adminDialog = dialog;
                        // FLAG_SECURE on the activity window keeps its content out of screenshots
                        // and screen recordings while the admin sheet is open.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        try {
                            dialog.show();
                            // The flag goes on the activity window before show and on the dialog
                            // window after it. The dialog window may be null.
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            }
                        } catch (RuntimeException e) {
                            // If show throws, the stored dialog and the added flag are undone
                            // before rethrowing, so a failed show leaves no dialog recorded and
                            // starts no loading.
                            activity.adminDialog = null;
                            if (!hadSecure) {
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            }
                            throw e;
                        }
                        // Starts only once the dialog is showing.
                        activity.loadAdminData(dialog, session, panels, status, continueButton, busy, panelCount);
                    }
                } else {
                    // Without held admin access the click only calls recheckAdminAccess and opens
                    // nothing.
                    activity.recheckAdminAccess();
                }
        }
    }
}
