package app.billing;

import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

/**
 * On dismiss this bumps adminDialogSession, clears the busy flag, the views and the status, and
 * detaches the dialog from the activity.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener{
    public final MainActivity activity;
    public final AtomicBoolean busyFlag;
    public final LinearLayout container;
    public final TextView statusView;
    public final BottomSheetDialog dialog;
    public final boolean keepSecure;

    public DialogDismissListener(MainActivity activity, AtomicBoolean busyFlag, LinearLayout container, TextView statusView, BottomSheetDialog dialog, boolean keepSecure){
        this.activity=activity;
        this.busyFlag=busyFlag;
        this.container=container;
        this.statusView=statusView;
        this.dialog=dialog;
        this.keepSecure=keepSecure;
    }

    @Override
    public void onDismiss(DialogInterface ignored){
        activity.adminDialogSession.incrementAndGet();
        busyFlag.set(false);
        container.removeAllViews();
        statusView.setText("");
        // adminDialog is cleared only if it still refers to this dialog, so a newer dialog keeps
        // its reference.
        if(activity.adminDialog==dialog)activity.adminDialog=null;
        // FLAG_SECURE stays on when keepSecure is set, and the window isn't touched once the
        // activity is destroyed.
        if(!keepSecure&&!activity.isDestroyed()){
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
