package app.billing;

import android.os.Handler;

import su.welnenix.vpn.MainActivity;

import R.VpnHelper;

/** Steps of the device pack purchase and its gates; the kind selects the step. */
public final class MainTask implements Runnable {
    /**
     * 0 buys the device pack off the main thread, 1 and 2 recheck the connect and admin gates, and
     * other kinds release a TicketLock.
     */
    public final int kind;
    public final MainActivity activity;
    public final long requestId;
    public final Object payload;
    public final long timestamp;

    public MainTask(MainActivity activity, long requestId, String payload, long timestamp, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        switch (kind) {
            case 0: {
                long requestId = this.requestId;
                String recoveryCode = (String) payload;
                // In kind 0, timestamp carries the token that is handed to the result tasks.
                long token = this.timestamp;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                try {
                    String token2 = activity.requireAccessToken();
                    if (activity.isSessionToken(requestId, token2)) {
                        VpnApiClient apiClient = activity.apiClient;
                        DeviceRecord payment = VpnApiClient.parsePayment(apiClient.sendRequest("POST", "/v1/invoices", token2, VpnApiClient.buildPaymentBody("device_pack_5", null, recoveryCode), null));
                        String paymentStatus = payment.status;
                        // A response for any other product is rejected whatever its status.
                        if (!"device_pack_5".equals(payment.productId)) {
                            throw new ApiException("payment_response_invalid", 0);
                        }
                        // paid goes straight to PaymentTask. Any other status must be active with
                        // a payment URL, or the response is invalid.
                        if (!"paid".equals(paymentStatus)) {
                            if (!"active".equals(paymentStatus) || payment.paymentUrl == null) {
                                throw new ApiException("payment_response_invalid", 0);
                            }
                            String paymentToken = SavedStateController.buildPaymentToken(token2, payment.id, "device_pack_5");
                            // Save the pending invoice only while this request still owns the token gate.
                            if (activity.welnenixApp.tokenGate.runIfMatches(requestId, new TokenGuardedWrite(activity, token2, "pending_device_payment", paymentToken))) {
                                boolean matches = VpnHelper.matchesDeviceRecord("device_pack_5", "device_pack_5", recoveryCode, payment);
                                handler.post(new PaymentRunnable(activity, token, token2, requestId, matches, payment, 1));
                                return;
                            }
                            // The gate was lost, so no payment is shown, and a kind 2 admin gate
                            // check is posted instead.
                            handler.post(new MainTask(activity, token, token2, requestId, 2));
                            return;
                        }
                        TicketLock gate = activity.devicePackGate;
                        handler.post(new PaymentTask(activity, payment, gate, token, requestId, token2, null, "pending_device_payment"));
                        return;
                    }
                    // The access token no longer belongs to this request's session.
                    throw new SessionMismatchException();
                } catch (Exception error) {
                    // Every failure, including the session mismatch, is reported on the main
                    // thread.
                    handler.post(new ErrorRunnable(activity, token, requestId, error, 1));
                    return;
                }
            }
            case 1: {
                int zero = MainActivity.ZERO;
                MainActivity activity = this.activity;
                activity.isGateValid(activity.purchaseGate, this.requestId, (String) payload, this.timestamp);
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                activity.isGateValid(activity.devicePackGate, this.requestId, (String) payload, this.timestamp);
                return;
            }
            default: {
                int zero = MainActivity.ZERO;
                MainActivity activity = this.activity;
                // Refresh only if the lock was released for this request and the activity is still resumed.
                if (((TicketLock) payload).releaseIf(this.requestId) && activity.welnenixApp.tokenGate.matches(this.timestamp) && activity.started && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.refreshState();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Kind 3: payload is the lock to release, and timestamp is the token gate value it must still
     * match.
     */
    public MainTask(MainActivity activity, TicketLock lock, long requestId, long timestamp) {
        this.kind = 3;
        this.activity = activity;
        this.payload = lock;
        this.requestId = requestId;
        this.timestamp = timestamp;
    }
}
