package app.billing;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

import api.UserPage;
import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Background step that loads one page of servers. Every outcome, success or failure, is posted to
 * the activity's main handler instead of touching views here.
 */
public final class ConnectTask2 implements Runnable {

    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final long requestId;
    public final TextView statusView;
    public final MaterialButton actionButton;
    public final AtomicBoolean busy;
    public final int page;
    public final LinearLayout listView;
    public final int[] selection;

    public ConnectTask2(MainActivity activity, BottomSheetDialog dialog, long requestId, TextView statusView, MaterialButton actionButton, AtomicBoolean busy, int page, LinearLayout listView, int[] selection) {
        this.activity = activity;
        this.dialog = dialog;
        this.requestId = requestId;
        this.statusView = statusView;
        this.actionButton = actionButton;
        this.busy = busy;
        this.page = page;
        this.listView = listView;
        this.selection = selection;
    }

    @Override
    public final void run() {
        BottomSheetDialog dialog = this.dialog;
        long requestId = this.requestId;
        TextView textView = this.statusView;
        MaterialButton materialButton = this.actionButton;
        AtomicBoolean atomicBoolean = this.busy;
        int page = this.page;
        LinearLayout linearLayout = this.listView;
        int[] selection = this.selection;
        MainActivity mainActivity = this.activity;
        Handler handler = mainActivity.mainHandler;
        String token;
        // If no access token can be obtained, the server list is never requested. The failure task
        // gets the dialog, request id, views and busy flag so it can leave the waiting state.
        try {
            token = mainActivity.requireAccessToken();
        } catch (Exception e) {
            handler.post(new DeferredStatusUpdate(mainActivity, dialog, requestId, textView, materialButton, atomicBoolean, e));
            return;
        }
        UserPage userPage;
        try {
            userPage = mainActivity.apiClient.listUsers(token, page, mainActivity.deviceKeys.getOrCreateInstallId());
        } catch (Exception e) {
            handler.post(new DeferredStatusUpdateWithMessage(mainActivity, dialog, requestId, textView, materialButton, atomicBoolean, e, token));
            return;
        }
        // Posting the result is guarded too. A throw while building or posting the result task is
        // reported as a list error, with the token, like a failed load.
        try {
            handler.post(new ServerListRenderer(mainActivity, atomicBoolean, dialog, requestId, token, userPage, linearLayout, page, selection, textView, materialButton));
        } catch (Exception e) {
            handler.post(new DeferredStatusUpdateWithMessage(mainActivity, dialog, requestId, textView, materialButton, atomicBoolean, e, token));
        }
    }
}
