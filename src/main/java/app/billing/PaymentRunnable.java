package app.billing;

import android.os.Handler;

import su.welnenix.vpn.MainActivity;
import R.VpnHelper;

/**
 * Modes 0 and 1 act only if their gate still accepts the request. Mode 2 creates the subscription
 * invoice. Extra holds a DeviceRecord in modes 0 and 1 and a String in mode 2.
 */
public final class PaymentRunnable implements Runnable {
    public final int mode;

    public final MainActivity activity;
    public final long requestId;
    public final String token;
    public final long expiry;
    public final boolean renewal;
    public final Object extra;

    public PaymentRunnable(MainActivity activity, long requestId,
                           String token, long expiry, boolean renewal, DeviceRecord device, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.token = token;
        this.expiry = expiry;
        this.renewal = renewal;
        this.extra = device;
    }

    public PaymentRunnable(MainActivity activity, long requestId, boolean renewal,
                           String token, String extra, long expiry) {
        this.mode = 2;
        this.activity = activity;
        this.requestId = requestId;
        this.renewal = renewal;
        this.token = token;
        this.extra = extra;
        this.expiry = expiry;
    }

    @Override public void run() { switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                TicketLock gate = activity.purchaseGate;
                long requestId = this.requestId;
                String token = this.token;
                long expiry = this.expiry;
                // If the gate rejects the request, the task does nothing at all.
                if (activity.isGateValid(gate,requestId, token, expiry)) {
                    activity.refreshState();
                    boolean renewal = this.renewal;
                    DeviceRecord device = (DeviceRecord) this.extra;
                    if (!renewal) {
                        activity.showPaymentConfirmation(device, token, expiry, "pending_payment", "subscription");
                    } else {
                        activity.openPaymentPage(device);
                    }
                }
                break;
            }
            case 1: {
                MainActivity adminActivity = this.activity;
                TicketLock deviceGate = adminActivity.devicePackGate;
                long requestId = this.requestId;
                String token = this.token;
                long expiry = this.expiry;
                if (adminActivity.isGateValid(deviceGate,requestId, token, expiry)) {
                    adminActivity.reopenAccountSheet();
                    boolean renewal = this.renewal;
                    DeviceRecord device = (DeviceRecord) this.extra;
                    if (!renewal) {
                        adminActivity.showPaymentConfirmation(device, token, expiry, "pending_device_payment", "device_pack_5");
                    } else {
                        adminActivity.openPaymentPage(device);
                    }
                }
                break;
            }
            default: {
                // Creates the subscription invoice off the main thread and posts the outcome back.
                Handler paymentHandler = activity.mainHandler;
                try {
                    String paymentToken = activity.requireAccessToken();
                    // The token just read is checked against the request's session first. A
                    // mismatch ends in the catch block like any other failure.
                    if (!activity.isSessionToken(requestId, paymentToken)) {
                        throw new SessionMismatchException();
                    }
                    // The token field is sent as the renewal id only for renewals.
                    String renewalId = renewal ? token : null;
                    DeviceRecord payment = VpnApiClient.parsePayment(activity.apiClient.sendRequest(
                            "POST",
                            "/v1/invoices",
                            paymentToken,
                            VpnApiClient.buildPaymentBody("subscription", (String) extra, renewalId),
                            null));
                    String status = payment.status;
                    // The kind is checked before the status, so a wrong kind fails even when the
                    // invoice is paid.
                    if (!"subscription".equals(payment.productId)) {
                        throw new ApiException("payment_response_invalid", 0);
                    }
                    // A paid invoice needs no checkout URL and goes straight to completion,
                    // without writing a pending checkout token.
                    if ("paid".equals(status)) {
                        TicketLock checkoutGate = activity.purchaseGate;
                        paymentHandler.post(new PaymentTask(
                                activity,
                                payment,
                                checkoutGate,
                                expiry,
                                requestId,
                                paymentToken,
                                null,
                                "pending_payment"));
                        break;
                    }
                    // Any status other than paid or active, or active with no URL, counts as an
                    // invalid response.
                    if (!"active".equals(status) || payment.paymentUrl == null) {
                        throw new ApiException("payment_response_invalid", 0);
                    }
                    String checkoutToken = SavedStateController.buildPaymentToken(
                            paymentToken,
                            payment.id,
                            "subscription");
                    // The pending checkout token is written only while the gate still matches
                    // requestId. Otherwise a MainTask is posted instead of the payment step.
                    boolean accepted = activity.welnenixApp.tokenGate.runIfMatches(
                            requestId,
                            new TokenGuardedWrite(
                                    activity,
                                    paymentToken,
                                    "pending_payment",
                                    checkoutToken));
                    if (!accepted) {
                        paymentHandler.post(new MainTask(
                                activity,
                                expiry,
                                paymentToken,
                                requestId,
                                1));
                        break;
                    }
                    boolean started = VpnHelper.matchesDeviceRecord("subscription", (String) extra, token, payment);
                    paymentHandler.post(new PaymentRunnable(
                            activity,
                            expiry,
                            paymentToken,
                            requestId,
                            started,
                            payment,
                            0));
                } catch (Exception caught) {
                    // Every failure is posted back, including the session mismatch, which mode 0
                    // of ErrorRunnable never shows.
                    paymentHandler.post(new ErrorRunnable(activity, expiry, requestId, caught, 0));
                }
                break;
            }
        } }
}
