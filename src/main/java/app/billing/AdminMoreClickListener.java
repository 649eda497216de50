/*
 * Click listener for the admin dialog's continue button. Each click reruns loadAdminData with the
 * dialog, its session value, the panels container, the status view, the button, the busy flag and
 * the counter array it was built with. The busy flag and the counter array are shared by
 * reference, so the state they hold can change between clicks even though the fields themselves
 * never do.
 */
package app.billing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;

/**
 * Forwards a click to loadAdminData. All fields are final, so every click uses the generation and
 * views captured at construction.
 */
public final class AdminMoreClickListener implements View.OnClickListener{
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final LinearLayout container;
    public final TextView statusView;
    public final MaterialButton button;
    public final AtomicBoolean busyFlag;
    public final long generation;
    public final int[] counters;

    /**
     * The session value comes second here, before the container, which differs from the field
     * order; callers must pass the dialog's session in that position.
     */
    public AdminMoreClickListener(MainActivity activity, BottomSheetDialog dialog, long generation, LinearLayout container, TextView statusView, MaterialButton button, AtomicBoolean busyFlag, int[] counters){
        this.activity=activity;
        this.dialog=dialog;
        this.generation=generation;
        this.container=container;
        this.statusView=statusView;
        this.button=button;
        this.busyFlag=busyFlag;
        this.counters=counters;
    }

    @Override
    public void onClick(View view){
        activity.loadAdminData(dialog,generation,container,statusView,button,busyFlag,counters);
    }
}
