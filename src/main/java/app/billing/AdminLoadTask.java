/*
 * Background runnable for the admin users list. It obtains an access token, requests one page of
 * users with the device's install id, and hands the result to a renderer runnable on the main
 * handler. Each failure path posts a status-update runnable instead. That runnable gets the dialog
 * and its session value, so the main-thread side can tell whether the dialog is still current, and
 * it also gets the busy flag and action button it has to reset. Views are only passed along here
 * and are never touched.
 */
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
 * Background step that loads one page of users. Every outcome, success or failure, is posted to
 * the activity's main handler instead of touching views here.
 */
public final class AdminLoadTask implements Runnable {

    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final long dialogSession;
    public final TextView statusView;
    public final MaterialButton actionButton;
    public final AtomicBoolean busy;
    public final int page;
    public final LinearLayout listView;
    public final int[] pageHolder;

    public AdminLoadTask(MainActivity activity, BottomSheetDialog dialog, long dialogSession, TextView statusView, MaterialButton actionButton, AtomicBoolean busy, int page, LinearLayout listView, int[] pageHolder) {
        this.activity = activity;
        this.dialog = dialog;
        this.dialogSession = dialogSession;
        this.statusView = statusView;
        this.actionButton = actionButton;
        this.busy = busy;
        this.page = page;
        this.listView = listView;
        this.pageHolder = pageHolder;
    }

    @Override
    public final void run() {
        // The fields are copied into locals before any network call, and the posted runnables
        // receive these same references.
        BottomSheetDialog dialog = this.dialog;
        long dialogSession = this.dialogSession;
        TextView statusView = this.statusView;
        MaterialButton actionButton = this.actionButton;
        AtomicBoolean busy = this.busy;
        int page = this.page;
        LinearLayout listView = this.listView;
        int[] pageHolder = this.pageHolder;
        MainActivity mainActivity = this.activity;
        Handler handler = mainActivity.mainHandler;
        String token;
        // If no access token can be obtained, the users page is never requested. The failure task
        // gets the dialog, dialog session, views and busy flag so it can leave the waiting state.
        try {
            token = mainActivity.requireAccessToken();
        } catch (Exception e) {
            handler.post(new DeferredStatusUpdate(mainActivity, dialog, dialogSession, statusView, actionButton, busy, e));
            return;
        }
        UserPage userPage;
        try {
            // The install id from deviceKeys is sent with the token; any exception from listUsers
            // or from the id lookup goes to the message variant, which also carries the token.
            userPage = mainActivity.apiClient.listUsers(token, page, mainActivity.deviceKeys.getOrCreateInstallId());
        } catch (Exception e) {
            handler.post(new DeferredStatusUpdateWithMessage(mainActivity, dialog, dialogSession, statusView, actionButton, busy, e, token));
            return;
        }
        // Posting the result is guarded too. A throw while building or posting the result task is
        // reported as a list error, with the token, like a failed load.
        try {
            // The renderer receives the requested page number together with pageHolder and the
            // list container it fills.
            handler.post(new UserPageRenderer(mainActivity, busy, dialog, dialogSession, token, userPage, listView, page, pageHolder, statusView, actionButton));
        } catch (Exception e) {
            handler.post(new DeferredStatusUpdateWithMessage(mainActivity, dialog, dialogSession, statusView, actionButton, busy, e, token));
        }
    }
}
