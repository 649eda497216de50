/*
 * Routes clicks from several bottom-sheet dialogs through one listener, using the mode fixed at
 * construction to choose the action. Each branch casts the generic owner, first, second, dialog
 * and view fields back to the types that its constructor call supplied, so callers must pass
 * matching objects. The promo and invite branches lock their UI and hand the network work to
 * activity.executor as background tasks. The toggle branch edits a shared TreeSet of chosen
 * packages in place, and the save branch later reads that same set and writes it to preferences
 * together with the domain list.
 */
package app.billing;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import routing.Exclusions;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;
import R.VpnHelper;

/**
 * One listener handles several buttons. The mode decides what owner, first, second, dialog and
 * view hold: 0 is the promo code, 1 creates a device invite, 2 is an app toggle, and any other
 * mode saves the excluded apps.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final KeyEvent.Callback dialog;
    public final View view;

    /**
     * Fixes mode 3, which lands in the default save branch; the search field is kept as view so
     * that a failed save can show its error there.
     */
    public ClickDispatcher(ExclusionPanel panel, TreeSet selected, TreeSet saved, EditText searchField, BottomSheetDialog dialog) {
        this.mode=3;
        this.owner=panel;
        this.first=selected;
        this.second=saved;
        this.view=searchField;
        this.dialog=dialog;
    }

    /**
     * Fixes mode 1; the container and status view are passed on unchanged to DeviceListTask.
     */
    public ClickDispatcher(MainActivity activity,BottomSheetDialog dialog,LinearLayout container,TextView statusView,MaterialButton button){
        this.mode=1;
        this.owner=activity;
        this.dialog=dialog;
        this.first=container;
        this.second=statusView;
        this.view=button;
    }

    /**
     * General constructor used for modes 0 and 2, where the caller must match each argument to the
     * cast its mode performs.
     */
    public ClickDispatcher(Object owner,Object first,Object second,KeyEvent.Callback dialog,View view,int mode){
        this.mode=mode;
        this.owner=owner;
        this.first=first;
        this.second=second;
        this.dialog=dialog;
        this.view=view;
    }

    @Override
    public void onClick(View clicked) {
        switch (this.mode) {
            case 0: {
                MainActivity activity=(MainActivity)owner;
                TextInputEditText promo=(TextInputEditText)first;
                CharSequence rawPromo=promo.getText();
                // A null text counts as empty, and trimming means surrounding spaces never cause a
                // valid code to be rejected.
                String trimmed=rawPromo==null?"":rawPromo.toString().trim();
                if(!VpnHelper.isValidPackageToken(trimmed)){
                    TextInputLayout layout=(TextInputLayout)second;
                    layout.setError(activity.getString(R.string.payment_promo_invalid));
                    promo.requestFocus();
                } else if(activity.activating.compareAndSet(false,true)){
                    TextInputLayout layout=(TextInputLayout)second;
                    layout.setError(null);
                    promo.setEnabled(false);
                    BottomSheetDialog promoDialog=(BottomSheetDialog)dialog;
                    // The dialog is made uncancelable and every trigger is disabled so the sheet
                    // can't be dismissed or resubmitted while the request is running.
                    promoDialog.setCancelable(false);
                    promoDialog.setCanceledOnTouchOutside(false);
                    MaterialButton button=(MaterialButton)view;
                    button.setEnabled(false);
                    button.setText(R.string.payment_promo_activating);
                    activity.activateButton.setEnabled(false);
                    // The field is cleared only after the trimmed copy has been taken, so the task
                    // still gets the entered code.
                    promo.setText("");
                    activity.executor.execute(new DialogTask2(activity,trimmed,promoDialog,promo,button,layout));
                }
                break;
            }
            case 1: {
                MainActivity activity=(MainActivity)owner;
                TicketLock gate=activity.deviceListGate;
                long ticket=gate.acquire();
                // A ticket of 0 means the gate is already held, so the click is ignored while a
                // device-list request is outstanding.
                if(ticket!=0){
                    long snapshotToken=activity.welnenixApp.tokenGate.currentToken();
                    // A closed token gate yields 0. The ticket is released again so that later
                    // invites aren't blocked.
                    if(snapshotToken==0) {
                        gate.releaseIf(ticket);
                        return;
                    }
                    MaterialButton materialButton=(MaterialButton)view;
                    materialButton.setEnabled(false);
                    materialButton.setText(R.string.payment_refreshing);
                    activity.executor.execute(new DeviceListTask(activity,(BottomSheetDialog)dialog,ticket,snapshotToken,materialButton,(LinearLayout)first,(TextView)second));
                }
                break;
            }
            case 2: {
                ExclusionPanel panel = (ExclusionPanel) owner;
                AppEntry app = (AppEntry)second;
                String pkg = app.packageName;
                TreeSet<String> chosenPkgs = (TreeSet<String>)first;
                // add returns false when the package is already present, which makes this a
                // toggle: for an absent package, add gives true and the card turns checked; for a
                // present one, add gives false, the package is removed and the card turns
                // unchecked.
                boolean isChecked = chosenPkgs.add(pkg);
                if (!isChecked) {
                    chosenPkgs.remove(pkg);
                }
                MaterialCardView card = (MaterialCardView)dialog;
                card.setChecked(isChecked);
                ImageView toggle = (ImageView)view;
                panel.styleToggle(toggle, isChecked);
                panel.describeCard(card, app.label, isChecked);
            }
            break;
            default: {
                ExclusionPanel panel=(ExclusionPanel)owner;
                Set<String> selected=(TreeSet<String>)first;
                Set<String> saved=(TreeSet<String>)second;
                // An unchanged selection just closes the sheet without writing anything or
                // restarting.
                if(selected.equals(saved)){
                    ((BottomSheetDialog)dialog).dismiss();
                } else {
                    Exclusions current=panel.config.snapshot();
                    TreeSet<String> sanitizedApps=Exclusions.normalizeApplications(selected,true);
                    // The domains come from the current snapshot and are only re-normalized,
                    // because both preference keys are rewritten in the same edit.
                    TreeSet<String> sanitizedDomains=Exclusions.normalizeDomains(current.domains,true);
                    // commit writes synchronously and reports success; the sorted order of the
                    // normalized sets is copied into the LinkedHashSet instances that get stored.
                    boolean committed=panel.config.store.prefs.edit().putStringSet("excluded_applications",new LinkedHashSet<>(Collections.unmodifiableSortedSet(sanitizedApps))).putStringSet("excluded_domains",new LinkedHashSet<>(Collections.unmodifiableSortedSet(sanitizedDomains))).commit();
                    // When the write fails, the dialog stays open and the selection is kept, so
                    // the user sees the error and can try again.
                    if(!committed){
                        String error=panel.activity.getString(R.string.exclusions_save_failed);
                        EditText searchField=(EditText)view;
                        searchField.setError(error);
                    } else {
                        // The list is rebuilt and the tunnel restarted before the sheet is
                        // dismissed, so the new exclusions apply only after a successful commit.
                        panel.rebuildList();
                        panel.listener.restartForExclusions();
                        ((BottomSheetDialog)dialog).dismiss();
                    }
                }
                break;
            }
        }
    }
}
