/*
 * Drives the subscription and device pack checkout across threads. Mode 2 creates an invoice with
 * the backend, checks the reply and posts one follow-up to the main handler. That follow-up is a
 * PaymentTask for an invoice that is already paid, a DevicePackTask when the token gate rejects
 * the pending write, a mode 0 PaymentRunnable for an open invoice, or an ErrorRunnable on any
 * exception. Mode 0, which mode 2 posts, and mode 1 each either open the payment page or ask for
 * confirmation.
 */
package app.billing;

import android.os.Handler;

import su.welnenix.vpn.MainActivity;
import R.VpnHelper;

/**
 * Modes 0 and 1 act only if their gate still accepts the request. Mode 2 creates the subscription
 * invoice. Extra holds a Invoice in modes 0 and 1 and the offer period in mode 2; in mode 2
 * token holds the provider, and matches says whether the provider is sent.
 */
public final class PaymentRunnable implements Runnable {
    public final int mode;

    public final MainActivity activity;
    public final long ticket;
    public final String token;
    public final long session;
    public final boolean matches;
    public final Object extra;

    /**
     * Used for modes 0 and 1. Here token is the access token the request ran with, and matches
     * says whether the invoice matched the request.
     */
    public PaymentRunnable(MainActivity activity, long ticket,
                           String token, long session, boolean matches, Invoice invoice, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.ticket = ticket;
        this.token = token;
        this.session = session;
        this.matches = matches;
        this.extra = invoice;
    }

    public PaymentRunnable(MainActivity activity, long session, boolean sendProvider,
                           String provider, String period, long ticket) {
        this.mode = 2;
        this.activity = activity;
        this.session = session;
        this.matches = sendProvider;
        this.token = provider;
        this.extra = period;
        this.ticket = ticket;
    }

    @Override public void run() { switch (mode) {
            case 0: {
                MainActivity activity = this.activity;
                TicketLock gate = activity.purchaseGate;
                long ticket = this.ticket;
                String token = this.token;
                long session = this.session;
                // If the gate no longer accepts the ticket, token and session, the reply is
                // ignored.
                if (activity.isGateValid(gate,ticket, token, session)) {
                    activity.refreshState();
                    boolean matches = this.matches;
                    Invoice invoice = (Invoice) this.extra;
                    // An invoice that did not match the request is not opened directly. Instead
                    // the user is asked to confirm it, and the pending key and product id are
                    // passed along.
                    if (!matches) {
                        activity.showPaymentConfirmation(invoice, token, session, "pending_payment", "subscription");
                    } else {
                        activity.openPaymentPage(invoice);
                    }
                }
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                TicketLock deviceGate = activity.devicePackGate;
                long ticket = this.ticket;
                String token = this.token;
                long session = this.session;
                if (activity.isGateValid(deviceGate,ticket, token, session)) {
                    activity.reopenAccountSheet();
                    boolean matches = this.matches;
                    Invoice invoice = (Invoice) this.extra;
                    if (!matches) {
                        activity.showPaymentConfirmation(invoice, token, session, "pending_device_payment", "device_pack_5");
                    } else {
                        activity.openPaymentPage(invoice);
                    }
                }
                break;
            }
            default: {
                // Creates the subscription invoice off the main thread and posts the outcome back.
                Handler paymentHandler = activity.mainHandler;
                try {
                    String accessToken = activity.requireAccessToken();
                    // A session change after the request was queued turns into a
                    // SessionMismatchException, which ErrorRunnable in mode 0 drops without
                    // showing anything.
                    if (!activity.isSessionToken(session, accessToken)) {
                        throw new SessionMismatchException();
                    }
                    // The provider is sent only where the backend listed its providers.
                    String providerCode = matches ? token : null;
                    Invoice payment = VpnApiClient.parsePayment(activity.apiClient.sendRequest(
                            "POST",
                            "/v1/invoices",
                            accessToken,
                            VpnApiClient.buildPaymentBody("subscription", (String) extra, providerCode),
                            null));
                    String status = payment.status;
                    // A reply for another product is rejected as invalid before its status is
                    // checked.
                    if (!"subscription".equals(payment.productId)) {
                        throw new ApiException("payment_response_invalid", 0);
                    }
                    // An invoice that is already paid skips the checkout page and the pending
                    // token. PaymentTask takes over under the purchase gate, and break leaves the
                    // switch.
                    if ("paid".equals(status)) {
                        TicketLock checkoutGate = activity.purchaseGate;
                        paymentHandler.post(new PaymentTask(
                                activity,
                                payment,
                                checkoutGate,
                                ticket,
                                session,
                                accessToken,
                                null,
                                "pending_payment"));
                        break;
                    }
                    // Any status other than paid or active, and any active invoice without a
                    // payment URL, is treated as an invalid reply.
                    if (!"active".equals(status) || payment.paymentUrl == null) {
                        throw new ApiException("payment_response_invalid", 0);
                    }
                    String checkoutToken = SavedStateController.buildPaymentToken(
                            accessToken,
                            payment.id,
                            "subscription");
                    // The pending checkout token is written only while the gate still matches
                    // session. Otherwise a DevicePackTask is posted instead of the payment step.
                    boolean accepted = activity.welnenixApp.tokenGate.runIfMatches(
                            session,
                            new TokenGuardedWrite(
                                    activity,
                                    accessToken,
                                    "pending_payment",
                                    checkoutToken));
                    if (!accepted) {
                        paymentHandler.post(new DevicePackTask(
                                activity,
                                ticket,
                                accessToken,
                                session,
                                1));
                        break;
                    }
                    // The match compares the requested period and provider with the returned
                    // invoice. When it is false, mode 0 asks for confirmation instead of opening
                    // the page.
                    boolean invoiceMatches = VpnHelper.matchesInvoice("subscription", (String) extra, token, payment);
                    // Mode 0 receives the access token as its token, so its gate check uses the
                    // token this request ran with.
                    paymentHandler.post(new PaymentRunnable(
                            activity,
                            ticket,
                            accessToken,
                            session,
                            invoiceMatches,
                            payment,
                            0));
                } catch (Exception caught) {
                    // Every failure above, including the ApiException and SessionMismatchException
                    // thrown here, is posted as an ErrorRunnable in mode 0, with ticket and
                    // session as its request id and version.
                    paymentHandler.post(new ErrorRunnable(activity, ticket, session, caught, 0));
                }
                break;
            }
        } }
}
