/*
 * Runnable for the device pack purchase flow, where the kind field selects one of four steps. Kind
 * 0 runs off the main thread. It checks that the access token still belongs to the session,
 * creates a device_pack_5 invoice, and posts the next step to the main handler: a payment display,
 * a paid result, a gate recheck or an error. Kinds 1 and 2 pass the ticket, payload and session to
 * isGateValid, with the purchase gate or the device pack gate. Any other kind releases a
 * TicketLock and may refresh the activity state.
 */
package app.billing;

import android.os.Handler;

import su.welnenix.vpn.MainActivity;

import R.VpnHelper;

/** Steps of the device pack purchase and its gates; the kind selects the step. */
public final class DevicePackTask implements Runnable {
    /**
     * 0 buys the device pack off the main thread, 1 and 2 recheck the purchase and device pack gates,
     * and other kinds release a TicketLock.
     */
    public final int kind;
    public final MainActivity activity;
    public final long ticket;
    public final Object payload;
    public final long session;

    /**
     * General constructor: the caller picks kind, and payload is always a String here, used as the
     * provider for kind 0 and as the string argument to isGateValid for kinds 1 and 2.
     */
    public DevicePackTask(MainActivity activity, long ticket, String payload, long session, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.ticket = ticket;
        this.payload = payload;
        this.session = session;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        switch (kind) {
            case 0: {
                // Kind 0 is built with the two swapped: ticket carries the session and session the ticket.
                long session = this.ticket;
                String provider = (String) payload;
                long ticket = this.session;
                MainActivity activity = this.activity;
                Handler handler = activity.mainHandler;
                try {
                    String accessToken = activity.requireAccessToken();
                    // An invoice is created only when isSessionToken accepts this session and
                    // token pair; otherwise execution falls through to the throw below.
                    if (activity.isSessionToken(session, accessToken)) {
                        VpnApiClient apiClient = activity.apiClient;
                        // The request is a POST to /v1/invoices whose body names the device_pack_5
                        // product, a null second field and the provider; the parsed response
                        // becomes payment.
                        Invoice payment = VpnApiClient.parsePayment(apiClient.sendRequest("POST", "/v1/invoices", accessToken, VpnApiClient.buildPaymentBody("device_pack_5", null, provider), null));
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
                            // The payment token combines the access token, the invoice id and the
                            // product, and it is handed to the guarded write under the
                            // pending_device_payment key.
                            String paymentToken = SavedStateController.buildPaymentToken(accessToken, payment.id, "device_pack_5");
                            // Save the pending invoice only while this request still owns the token gate.
                            if (activity.welnenixApp.tokenGate.runIfMatches(session, new TokenGuardedWrite(activity, accessToken, "pending_device_payment", paymentToken))) {
                                boolean matches = VpnHelper.matchesInvoice("device_pack_5", "device_pack_5", provider, payment);
                                // PaymentRunnable receives the ticket, token, session, the invoice
                                // match result and the invoice itself, with kind 1.
                                handler.post(new PaymentRunnable(activity, ticket, accessToken, session, matches, payment, 1));
                                return;
                            }
                            // The gate was lost, so no payment is shown, and a kind 2 admin gate
                            // check is posted instead.
                            handler.post(new DevicePackTask(activity, ticket, accessToken, session, 2));
                            return;
                        }
                        TicketLock gate = activity.devicePackGate;
                        // No payment token is built on this path, so null is passed in its place,
                        // together with the device pack gate and the pending key.
                        handler.post(new PaymentTask(activity, payment, gate, ticket, session, accessToken, null, "pending_device_payment"));
                        return;
                    }
                    // The access token no longer belongs to this request's session.
                    throw new SessionMismatchException();
                } catch (Exception error) {
                    // Every failure, including the session mismatch, is reported on the main
                    // thread.
                    handler.post(new ErrorRunnable(activity, ticket, session, error, 1));
                    return;
                }
            }
            // Kinds 1 and 2 differ only in which gate they check, and the result of isGateValid is
            // not used.
            case 1: {
                MainActivity activity = this.activity;
                activity.isGateValid(activity.purchaseGate, this.ticket, (String) payload, this.session);
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                activity.isGateValid(activity.devicePackGate, this.ticket, (String) payload, this.session);
                return;
            }
            default: {
                // The lock is released first; when releaseIf returns false, the remaining checks
                // are skipped by &&, and the release does not depend on the activity still being
                // alive.
                MainActivity activity = this.activity;
                // Refresh only if the lock was released for this request and the activity is still resumed.
                if (((TicketLock) payload).releaseIf(this.ticket) && activity.welnenixApp.tokenGate.matches(this.session) && activity.started && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.refreshState();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Kind 3: payload is the lock to release, and session is the token gate value it must still
     * match.
     */
    public DevicePackTask(MainActivity activity, TicketLock lock, long ticket, long session) {
        // The lock is stored in the Object payload slot and cast back in the default branch, while
        // the other constructor always stores a String there.
        this.kind = 3;
        this.activity = activity;
        this.payload = lock;
        this.ticket = ticket;
        this.session = session;
    }
}
