/*
 * Dispatches taps on the app's bottom-sheet menus by the mode chosen at construction. Simple modes
 * delegate straight to MainActivity methods, passing the current sheet. The payment mode picks a
 * route from the subscription's provider list. The pairing and restore modes build a new input
 * panel in code and wire its button to another listener that does the actual work. The pairing
 * panel is recorded in activity.pairingDialog, so repeated taps cannot stack panels.
 */
package app.billing;

import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.wireguard.android.backend.Tunnel;

import java.util.Collections;
import java.util.List;

import su.welnenix.vpn.MainActivity;
import R.VpnHelper;
import su.welnenix.vpn.R;

/**
 * Menu click handler. Mode 0 connects, 1 picks auto server, 2 and 3 set language, 4 to 6 set
 * theme, 7 lists payment providers, 8 opens device pairing, and any other mode opens restore-code entry.
 */
public final class SheetActionListener implements View.OnClickListener {
  /**
   * Fixed per instance, so one listener class serves every menu row through this number.
   */
  public final int mode;

  public final MainActivity activity;

  public final BottomSheetDialog dialog;

  @Override
  public final void onClick(View view) {
    switch(mode) {
      case 0: {
        MainActivity this0 = activity;
        final BottomSheetDialog dialog = this.dialog;
        this0.getClass();
        dialog.dismiss();
        // Connects only when stateBase is 2 and the tunnel is not already up.
        int stateBase = VpnHelper.toAccessState(this0.subscription);
        if (stateBase == 2 && this0.tunnelManager.state != Tunnel.State.UP) {
          this0.startConnect(this0.selectedServerId);
        }
      }
      break;
      case 1: {
        // Modes 1 to 6 pass this listener's dialog on to the called method.
        activity.selectServer("auto",dialog);
      }
      break;
      case 2: {
        activity.applyLanguage("ru",dialog);
      }
      break;
      case 3: {
        activity.applyLanguage("en",dialog);
      }
      break;
      case 4: {
        activity.applyTheme("system",dialog);
      }
      break;
      case 5: {
        activity.applyTheme("light",dialog);
      }
      break;
      case 6: {
        activity.applyTheme("dark",dialog);
      }
      break;
      case 7: {
        // Dismissing first means the menu closes even when only the unsupported hint follows.
        dialog.dismiss();
        // Missing subscription state counts as no providers.
        List providers = activity.subscription != null ? activity.subscription.providers : Collections.emptyList();
        if (providers.isEmpty()) {
          activity.showHint(activity.getString(R.string.payment_unsupported));
        } else if (providers.size() == 1) {
          // The list is raw, so this cast throws ClassCastException if the element is not a
          // String.
          activity.buyDevicePack((String)providers.get(0));
        } else {
          // Two or more providers open a fresh chooser sheet with one row per provider.
          BottomSheetDialog chooser = activity.createDialog();
          LinearLayout layout = activity.inflateDialogLayout(chooser);
          activity.addTitle(layout,R.string.payment_method_title);
          // Rows follow the list order. Any provider other than "yookassa" is shown with the
          // crypto-bot summary text.
          for (String provider : (List<String>)providers) {
            // Each row uses DialogActionListener mode 2, which dismisses the chooser before
            // buying the device pack.
            activity.addOptionRow(layout,activity.providerLabel(provider),"yookassa".equals(provider) ? activity.getString(R.string.payment_yookassa_summary) : activity.getString(R.string.payment_crypto_bot_summary),false,new DialogActionListener(activity,chooser,provider,2));
          }
          chooser.show();
        }
      }
      break;
      case 8: {
        // Read at click time, so the check compares the activity's latest account dialog with the
        // one this listener was built for.
        final BottomSheetDialog accountDialog = activity.accountDialog;
        // Only from the visible account dialog, and only once at a time
        if (accountDialog != dialog || !dialog.isShowing() || activity.pairingDialog != null && activity.pairingDialog.isShowing()) {
          return;
        }
        BottomSheetDialog panel = activity.createDialog();
        LinearLayout layout = activity.inflateDialogLayout(panel);
        activity.addTitle(layout,R.string.device_pair_join);
        // The input is built in code as a filled box with the card colour, no stroke and 17 dp
        // corners on all four sides.
        TextInputLayout inputLayout = new TextInputLayout(activity,null);
        inputLayout.setHint(activity.getString(R.string.device_pairing_hint));
        inputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_FILLED);
        inputLayout.setBoxBackgroundColor(activity.getColor(R.color.surface_card));
        inputLayout.setBoxStrokeWidth(0);
        inputLayout.setBoxStrokeWidthFocused(0);
        inputLayout.setBoxCornerRadii(activity.dp(17),activity.dp(17),activity.dp(17),activity.dp(17));
        TextInputEditText codeInput = new TextInputEditText(inputLayout.getContext(),null);
        codeInput.setSingleLine(true);
        // The caps-characters flag asks the keyboard for capitals but does not force them on
        // pasted or typed lowercase text.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        codeInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // Entry is capped at 24 characters, and longer pasted text is cut by the length filter.
        codeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(24)});
        codeInput.setTextColor(activity.getColor(R.color.text_primary));
        inputLayout.addView(codeInput,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.topMargin = activity.dp(18);
        layout.addView(inputLayout,inputParams);
        MaterialButton submitButton = activity.addPrimaryButton(layout,R.string.device_pair_activate);
        // The submit handler gets the input, its layout, the account dialog, the new panel and the
        // button itself, so it can act on all of them.
        submitButton.setOnClickListener(new DeviceActionClickListener(activity,codeInput,inputLayout,dialog,panel,submitButton));
        codeInput.setOnEditorActionListener(new EditorActionListener(1,submitButton));
        // The dismiss listener receives the input and the panel, so closing the panel by any route
        // passes through it.
        panel.setOnDismissListener(new ClearInputDismissListener(activity,codeInput,panel));
        // Stored as pairingDialog, so the check above blocks a second panel while this one shows.
        activity.pairingDialog = panel;
        panel.show();
        // The window may be null, and then the flag is not set.
        if (panel.getWindow() != null) {
          // FLAG_SECURE: keep the entered code out of screenshots
          panel.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
      }
      break;
      default: {
        // The calling dialog closes before the token panel opens. DialogActionListener mode 3
        // checks the typed value.
        dialog.dismiss();
        BottomSheetDialog panel = activity.createDialog();
        LinearLayout layout = activity.inflateDialogLayout(panel);
        activity.addTitle(layout,R.string.restore_access);
        // The restore panel uses a plain EditText rather than the Material field of the pairing
        // panel, and it has no length filter.
        EditText tokenInput = new EditText(activity);
        tokenInput.setSingleLine(true);
        tokenInput.setHint(R.string.restore_code_hint);
        tokenInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        tokenInput.setTextColor(activity.getColor(R.color.text_primary));
        tokenInput.setHintTextColor(activity.getColor(R.color.text_secondary));
        int horizontalPadding = activity.dp(22);
        // Horizontal padding is 22 dp on both sides and vertical padding is 10 dp. The field
        // height is fixed at 58 dp below.
        tokenInput.setPadding(horizontalPadding,activity.dp(10),horizontalPadding,activity.dp(10));
        tokenInput.setBackgroundTintList(ColorStateList.valueOf(activity.getColor(R.color.cta)));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(58));
        inputParams.topMargin = activity.dp(8);
        layout.addView(tokenInput,inputParams);
        // The button label reuses the title string.
        activity.addSecondaryButton(layout,R.string.restore_access,new DialogActionListener(activity,panel,tokenInput,3));
        // Unlike the pairing panel, this one is not stored on the activity and gets no
        // FLAG_SECURE.
        panel.show();
      }
    }
  }
  public SheetActionListener(MainActivity activity,BottomSheetDialog dialog, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.dialog = dialog;
  }
}
