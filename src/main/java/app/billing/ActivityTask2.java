/*
 * Runs one of three jobs on a MainActivity, chosen by which constructor set mode. Mode 0 handles a
 * failed request: it decides whether the error is permanent or worth retrying, then clears stored
 * data, schedules a retry or asks for a subscription refresh. Mode 1 rebuilds the device list in a
 * bottom sheet from a fetched DeviceList and updates the activity's subscription limits. Mode 2
 * redeems an invite code through apiClient and posts either a DialogTask or an ErrorDisplayTask to
 * mainHandler. The five Object slots hold different types in each mode, and run casts them to the
 * types that mode's constructor stored.
 */
package app.billing;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import app.util.DeviceList;
import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import R.VpnHelper;
import su.welnenix.vpn.R;

public final class ActivityTask2 implements Runnable {

    /**
     * Mode is 0, 1 or 2, fixed by the constructor. Any value other than 0 or 1 takes the default
     * branch in run, which handles mode 2.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * In mode 0, firstId goes to the lock's releaseIf and secondId to tokenGate.matches. In mode 1
     * both go to isDialogValid. In mode 2, firstId goes to tokenGate.runIfMatches, and both ids
     * are passed on to the posted task.
     */
    public final long firstId;
    public final long secondId;
    /**
     * Holds the token to check in mode 0 (null skips that check), the token in mode 1 and the
     * invite code in mode 2.
     */
    public final String text;
    /**
     * These are generic slots whose meaning depends on mode. Reading one with another mode's cast
     * would fail, so run only uses the casts that match the constructor that set mode.
     */
    public final Object first;
    public final Object third;
    public final Object fourth;
    public final Object second;
    public final Object fifth;

    /**
     * This is the mode 0 constructor. It stores the value in first, the key in second, the error
     * in third, the lock in fourth and the retry Runnable in fifth.
     */
    public ActivityTask2(MainActivity activity, long firstId, long secondId, String text, String value, Exception error, TicketLock ticketLock, String key, Runnable retry) {
        this.mode = 0;
        this.activity = activity;
        this.firstId = firstId;
        this.secondId = secondId;
        this.text = text;
        this.first = value;
        this.third = error;
        this.fourth = ticketLock;
        this.second = key;
        this.fifth = retry;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // Nothing happens unless the lock accepts firstId. Otherwise the result is dropped
                // with no hint, no retry and no cleanup.
                if (((TicketLock) fourth).releaseIf(this.firstId)) {
                    Exception error = (Exception) third;
                    // Three cases end the work with nothing shown and no retry scheduled: a
                    // SessionMismatchException, a tokenGate that no longer matches secondId, or a
                    // non-null text that is no longer the current token.
                    if (!(error instanceof SessionMismatchException) && mainActivity.welnenixApp.tokenGate.matches(this.secondId) && (text == null || mainActivity.isCurrentToken(text))) {
                        // Errors that a retry cannot fix
                        boolean permanent = false;
                        // Errors that are IllegalArgumentException, RecoveryRequiredException or
                        // SecureStoreException are permanent. An ApiException is permanent for the
                        // three listed codes or for any 4xx status except 408 and 429, unless
                        // isRetryableAuthError holds. For example, 404 is permanent, while 429 and
                        // 503 are retried. Any other exception is retried.
                        if (!(error instanceof IllegalArgumentException) && !(error instanceof RecoveryRequiredException) && !(error instanceof SecureStoreException)) {
                            if (error instanceof ApiException) {
                                ApiException apiException = (ApiException) error;
                                // A retryable auth error leaves permanent false. It is sent to the
                                // refresh branch below instead of the retry branch.
                                if (!VpnHelper.isRetryableAuthError(apiException)) {
                                    String code = apiException.message;
                                    if (!"response_invalid".equals(code) && !"payment_response_invalid".equals(code) && !"invoice_not_found".equals(code)) {
                                        int status = apiException.code;
                                        if (status >= 400 && status < 500 && status != 408 && status != 429) {
                                            permanent = true;
                                        }
                                    } else {
                                        permanent = true;
                                    }
                                }
                            }
                        } else {
                            permanent = true;
                        }
                        // Views are touched only while the activity is started and neither
                        // finishing nor destroyed. Otherwise the classification goes unused and
                        // the retry is not scheduled either.
                        if (mainActivity.started && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                            // This check comes before permanent. A retryable auth error clears the
                            // hint and requests a subscription refresh instead of running fifth
                            // again.
                            if (error instanceof ApiException && VpnHelper.isRetryableAuthError((ApiException) error)) {
                                mainActivity.showHint("");
                                mainActivity.requestSubscriptionRefresh();
                            } else if (permanent) {
                                String key = (String) second;
                                String value = (String) first;
                                // With a null value and a SecureStoreException, the key is removed
                                // outright. Otherwise removeStaleKey receives both the key and the
                                // value.
                                if (value == null && error instanceof SecureStoreException) {
                                    mainActivity.secureStore.remove(key);
                                } else {
                                    mainActivity.removeIfMatches(key, value);
                                }
                                // For a permanent error, the stored entry is removed first, then
                                // payment_unavailable is shown. fifth is never scheduled, so the
                                // request is not tried again.
                                mainActivity.showHint(mainActivity.getString(R.string.payment_unavailable));
                                mainActivity.refreshState();
                            } else {
                                // A transient error, such as an ApiException with status 503 or
                                // any exception not listed above, reposts fifth to mainHandler
                                // after 5000 ms. refreshState updates the screen in the meantime.
                                mainActivity.mainHandler.postDelayed((Runnable) fifth, 5000L);
                                mainActivity.refreshState();
                            }
                        }
                    }
                }
                return;
            }
            // Mode 1 fills the device list. first is the dialog, second the DeviceList, third the
            // counter text, fourth the add button (which may be null) and fifth the list
            // container.
            case 1: {
                BottomSheetDialog dialog = (BottomSheetDialog) first;
                // isDialogValid gates the whole update using the dialog, both ids and the token.
                // When it fails, the counter, button and list are left as they were.
                if (activity.isDialogValid(dialog, this.firstId, this.secondId, text)) {
                    DeviceList deviceList = (DeviceList) second;
                    AccessLimits limits = (AccessLimits) deviceList.limits;
                    Subscription subscription = activity.subscription;
                    if (subscription != null) {
                        // When a subscription is loaded, a copy is built that keeps every field
                        // except limits, which is replaced by the fetched limits. The copy is
                        // assigned to activity.subscription and passed to updateDeviceStatus in
                        // one expression. With no subscription, activity.subscription stays null.
                        activity.updateDeviceStatus(activity.subscription = new Subscription(
                                subscription.active,
                                subscription.expiresAt,
                                subscription.peerConfigured,
                                subscription.networkAddress,
                                subscription.tier,
                                subscription.offers,
                                subscription.providers,
                                subscription.providersExplicit,
                                limits
                        ));
                    }
                    int used = limits.usedDevices;
                    int limit = limits.maxDevices;
                    TextView countView = (TextView) third;
                    // The counter is formatted with used then limit. For example, 2 used devices
                    // out of 3 give devices_count(2, 3).
                    countView.setText(activity.getString(R.string.devices_count, used, limit));
                    MaterialButton addButton = (MaterialButton) fourth;
                    if (addButton != null) {
                        Subscription current = activity.subscription;
                        // Adding is enabled only with an active subscription and a free slot. For
                        // example, used 2 and limit 3 enable it, while used 3 and limit 3 disable
                        // it. A null subscription always disables it.
                        addButton.setEnabled(current != null && current.active && used < limit);
                    }
                    LinearLayout list = (LinearLayout) fifth;
                    // The container is emptied first, so running the task again replaces the cards
                    // instead of appending to them.
                    list.removeAllViews();
                    List<DeviceEntry> devices = (List<DeviceEntry>) deviceList.devices;
                    // One card is built per DeviceEntry, in list order. An empty list leaves the
                    // container empty.
                    for (DeviceEntry device : devices) {
                        MaterialCardView card = new MaterialCardView(activity, null);
                        card.setCardBackgroundColor(activity.getColor(R.color.surface_card));
                        card.setRadius(activity.dp(18));
                        card.setCardElevation(0.0f);
                        card.setStateListAnimator(null);
                        LinearLayout row = new LinearLayout(activity);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(activity.dp(17), activity.dp(12), activity.dp(8), activity.dp(12));
                        LinearLayout textColumn = new LinearLayout(activity);
                        textColumn.setOrientation(LinearLayout.VERTICAL);
                        TextView title = new TextView(activity);
                        title.setText(device.name);
                        title.setTextColor(activity.getColor(R.color.text_primary));
                        title.setTextSize(16.0f);
                        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        textColumn.addView(title);
                        TextView subtitle = new TextView(activity);
                        // The subtitle checks in this order: current device, reason
                        // device_revoked, reason device_slot_inactive, known last-active time,
                        // then unknown. For example, a current device whose reason is
                        // device_revoked still shows device_is_current.
                        if (device.current) {
                            subtitle.setText(activity.getString(R.string.device_is_current));
                        } else if ("device_revoked".equals(device.reason)) {
                            subtitle.setText(activity.getString(R.string.device_revoked));
                        } else if ("device_slot_inactive".equals(device.reason)) {
                            subtitle.setText(activity.getString(R.string.device_slot_inactive));
                        } else if (device.lastActive != null) {
                            subtitle.setText(activity.getString(R.string.device_last_seen, activity.formatDateTime(device.lastActive.longValue())));
                        } else {
                            subtitle.setText(activity.getString(R.string.device_activity_unknown));
                        }
                        subtitle.setTextColor(activity.getColor(R.color.text_secondary));
                        subtitle.setTextSize(13.0f);
                        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        subtitleParams.topMargin = activity.dp(3);
                        textColumn.addView(subtitle, subtitleParams);
                        // Width 0 with weight 1 gives the text column all the row width left over
                        // after the fixed-size revoke button.
                        row.addView(textColumn, new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        // The revoke button appears only for devices that are neither current nor
                        // owner. Its listener receives the same dialog, counter, list and add
                        // button, so it can work on this sheet.
                        if (!device.current && !device.owner) {
                            MaterialButton revoke = new MaterialButton(activity, null);
                            revoke.setContentDescription(activity.getString(R.string.device_remove));
                            revoke.setIconResource(R.drawable.ic_delete);
                            revoke.setIconSize(activity.dp(21));
                            revoke.setIconPadding(0);
                            revoke.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                            // Zero insets, minimum width and padding leave the button's size to
                            // its 48 by 48 layout params.
                            revoke.setInsetTop(0);
                            revoke.setInsetBottom(0);
                            revoke.setMinWidth(0);
                            revoke.setPadding(0, 0, 0, 0);
                            revoke.setIconTint(ColorStateList.valueOf(activity.getColor(R.color.text_secondary)));
                            revoke.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                            revoke.setRippleColor(ColorStateList.valueOf(activity.getColor(R.color.accent_ripple)));
                            revoke.setStateListAnimator(null);
                            revoke.setOnClickListener(new DeviceActionClickListener(activity, dialog, countView, list, addButton, device));
                            row.addView(revoke, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
                        }
                        card.addView(row);
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        cardParams.topMargin = activity.dp(8);
                        list.addView(card, cardParams);
                    }
                }
                return;
            }
            // Mode 2 runs three steps in order: fetch the access token, redeem the invite with
            // text, then run a PendingPaymentCleaner through tokenGate.runIfMatches with firstId.
            // If runIfMatches returns false, the code throws SessionMismatchException so that case
            // takes the error path.
            default: {
                BottomSheetDialog dialog = (BottomSheetDialog) first;
                BottomSheetDialog pairingDialog = (BottomSheetDialog) second;
                Handler handler = activity.mainHandler;
                // token stays null if requireAccessToken throws, and ErrorDisplayTask then
                // receives that null.
                String token = null;
                try {
                    token = activity.requireAccessToken();
                    activity.apiClient.redeemDeviceInvite(token, text);
                    if (!activity.welnenixApp.tokenGate.runIfMatches(firstId, new PendingPaymentCleaner(activity, token))) {
                        throw new SessionMismatchException();
                    }
                    // DialogTask receives secondId before firstId, which is the reverse of the
                    // field order.
                    handler.post(new DialogTask(activity, dialog, pairingDialog, secondId, firstId, token));
                } catch (Exception error) {
                    TextInputEditText input = (TextInputEditText) third;
                    MaterialButton button = (MaterialButton) fourth;
                    TextInputLayout inputLayout = (TextInputLayout) fifth;
                    handler.post(new ErrorDisplayTask(activity, dialog, secondId, firstId, token, pairingDialog, input, button, inputLayout, error));
                }
                return;
            }
        }
    }

    /**
     * This is the mode 1 constructor. It stores the dialog in first, the result in second, the
     * counter in third, the add button in fourth and the list in fifth.
     */
    public ActivityTask2(MainActivity activity, BottomSheetDialog dialog, long firstId, long secondId, String token, DeviceList result, TextView countView, MaterialButton addButton, LinearLayout list) {
        this.mode = 1;
        this.activity = activity;
        this.first = dialog;
        this.firstId = firstId;
        this.secondId = secondId;
        this.text = token;
        this.second = result;
        this.third = countView;
        this.fourth = addButton;
        this.fifth = list;
    }

    /**
     * This is the mode 2 constructor. It stores the invite code in text, the dialogs in first and
     * second, and the input, button and layout in third to fifth.
     */
    public ActivityTask2(MainActivity activity, String code, long firstId, BottomSheetDialog dialog, BottomSheetDialog pairingDialog, long secondId, TextInputEditText input, MaterialButton button, TextInputLayout inputLayout) {
        this.mode = 2;
        this.activity = activity;
        this.text = code;
        this.firstId = firstId;
        this.first = dialog;
        this.second = pairingDialog;
        this.secondId = secondId;
        this.third = input;
        this.fourth = button;
        this.fifth = inputLayout;
    }
}
