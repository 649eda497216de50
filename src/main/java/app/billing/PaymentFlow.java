/*
 * Runnable with three modes that together carry a payment or subscription result from a worker
 * thread back to the main thread. Mode 0 runs on the executor: it reads the pending payment and
 * the access token, fetches the invoice, and posts a follow-up task chosen by the invoice status.
 * Mode 1 applies a refreshed subscription and server catalog on the main thread, but only while
 * the refresh sequence, snapshot version and token are all still current. Mode 2, posted by mode 0
 * for an expired invoice, releases the gate ticket and drops the pending entry. Each follow-up
 * receives the captured gate ticket and session, so a stale result can be recognized and ignored.
 */
package app.billing;

import com.wireguard.android.backend.Tunnel;

import catalog.ServerCatalog;
import core.SubscriptionSnapshot;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;
import R.VpnHelper;

public final class PaymentFlow implements Runnable{
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds the requested product in mode 0, the pending-payment key in mode 2 and the selected
     * server id in mode 1.
     */
    public final String productId;
    /**
     * Holds the pending-payment key in mode 0 and the access token in modes 1 and 2.
     */
    public final String key;
    public final long generation;
    public final long version;
    /**
     * Holds the TicketLock in modes 0 and 2 and the Subscription in mode 1.
     */
    public final Object state;
    /**
     * Holds the paid-ready Runnable in mode 0, the pending-payment value in mode 2 and the
     * ServerCatalog in mode 1.
     */
    public final Object callback;

    /**
     * Mode 0: generation is the gate ticket and version the session that the checks below compare
     * against.
     */
    public PaymentFlow(MainActivity activity,String pendingKey,TicketLock gate,long generation,long version,String productId,Runnable onPaidReady){
        this.mode=0;
        this.activity=activity;
        this.key=pendingKey;
        this.state=gate;
        this.generation=generation;
        this.version=version;
        this.productId=productId;
        this.callback=onPaidReady;
    }

    /**
     * Mode 2: pendingValue is the stored payment string, which is removed only if it still
     * matches.
     */
    public PaymentFlow(MainActivity activity,TicketLock gate,long generation,long version,String token,String pendingKey,String pendingValue){
        this.mode=2;
        this.activity=activity;
        this.state=gate;
        this.generation=generation;
        this.version=version;
        this.key=token;
        this.productId=pendingKey;
        this.callback=pendingValue;
    }

    /**
     * Mode 1: generation is the refresh sequence and version the subscription snapshot version,
     * both checked before anything is applied.
     */
    public PaymentFlow(MainActivity activity,long generation,long version,String token,Subscription subscription,ServerCatalog catalog,String serverId){
        this.mode=1;
        this.activity=activity;
        this.generation=generation;
        this.version=version;
        this.key=token;
        this.state=subscription;
        this.callback=catalog;
        this.productId=serverId;
    }

    @Override
    public void run(){
        switch(mode){
            case 0: {
                String pendingKey = key;
                TicketLock gate = (TicketLock) state;
                long ticket = generation;
                long session = version;
                String product = productId;
                Runnable paid = (Runnable) callback;
                String accessToken = null;
                String pendingPayment = null;
                try {
                    SecureStore secureStore = activity.secureStore;
                    // Both values are read under the store's monitor so the pending payment and
                    // the token form a consistent pair.
                    synchronized (secureStore) {
                        pendingPayment = activity.secureStore.get(pendingKey);
                        accessToken = activity.secureStore.get("access_token");
                    }
                    // With no pending payment for this key, control goes to DevicePackTask and the flow
                    // stops.
                    if (pendingPayment == null) {
                        activity.mainHandler.post(new DevicePackTask(activity, gate, ticket, session));
                        break;
                    }
                    // With no stored token, a token is obtained and then checked under the lock
                    // against the stored one; the pending payment is read again because it may
                    // have changed while the token was being fetched.
                    if (accessToken == null) {
                        accessToken = activity.requireAccessToken();
                        synchronized (activity.secureStore) {
                            if (!accessToken.equals(activity.secureStore.get("access_token"))) throw new SessionMismatchException();
                            pendingPayment = activity.secureStore.get(pendingKey);
                        }
                        if (pendingPayment == null) throw new IllegalArgumentException("pending_payment_missing");
                    }
                    // The session check comes before any network call, so a signed-out or replaced
                    // session never queries the invoice.
                    if (!activity.isSessionToken(session, accessToken)) throw new SessionMismatchException();
                    SavedStateController parsed = SavedStateController.parsePendingPayment(pendingPayment, accessToken);
                    // The pending payment must parse with this token and must name the same
                    // product as requested.
                    if (parsed == null || !product.equals((String) parsed.second))
                        throw new IllegalArgumentException("pending_payment_missing");
                    VpnApiClient apiClient = activity.apiClient;
                    String invoiceId = (String) parsed.first;
                    // The invoice id must be exactly 32 lowercase hex characters before it is
                    // placed in the request path; for example, an uppercase id is rejected here as
                    // invoice_not_found.
                    if (invoiceId == null || !invoiceId.matches("[0-9a-f]{32}"))
                        throw new ApiException("invoice_not_found", 0);
                    Invoice payment = VpnApiClient.parsePayment(apiClient.sendRequest("GET", "/v1/invoices/".concat(invoiceId), accessToken, null, null));
                    if (!product.equals(payment.productId))
                        throw new IllegalArgumentException("pending_payment_product_mismatch");
                    // For an attached, active payment, the token is written only while the token
                    // gate still holds the session. Otherwise the flow aborts as a session mismatch.
                    if (parsed.attached && "active".equals(payment.status) && !activity.welnenixApp.tokenGate.runIfMatches(session, new TokenGuardedWrite(activity, accessToken, pendingKey, SavedStateController.buildPaymentToken(accessToken, payment.id, product))))
                        throw new SessionMismatchException();
                    // Status dispatch: paid goes to PaymentTask, expired posts a mode-2
                    // PaymentFlow, and any other status posts DialogTask with the paid callback.
                    if ("paid".equals(payment.status)) {
                        activity.mainHandler.post(new PaymentTask(activity, payment, gate, ticket, session, accessToken, pendingPayment, pendingKey));
                        break;
                    }
                    if ("expired".equals(payment.status)) {
                        activity.mainHandler.post(new PaymentFlow(activity, gate, ticket, session, accessToken, pendingKey, pendingPayment));
                        break;
                    }
                    activity.mainHandler.post(new DialogTask(activity, gate, ticket, session, accessToken, paid));
                } catch (Exception err) {
                    // Every failure, including a session mismatch, is handed to the main thread
                    // with all captured state; accessToken or pendingPayment can still be null if
                    // the failure happened before they were read.
                    activity.mainHandler.post(new ActivityTask2(activity, ticket, session, accessToken, pendingPayment, err, gate, pendingKey, paid));
                }
                break;
            }
            case 1: {
                long sequence = generation;
                long snapshotVersion = version;
                String token = key;
                Subscription subscription = (Subscription) state;
                ServerCatalog catalog = (ServerCatalog) callback;
                String serverId = productId;
                // A stale result, meaning another sequence, version or token, skips every update
                // but still calls finishSubscriptionRefresh.
                if (!activity.refreshSequence.matchesSequence(sequence) || ((SubscriptionSnapshot) activity.welnenixApp.subscriptions.cachedState).version != snapshotVersion || !activity.isCurrentToken(token)) {
                    activity.finishSubscriptionRefresh(sequence);
                    break;
                }
                // The subscription state is stored and published even when the activity has
                // stopped; only the view and server updates below depend on it still running.
                activity.purchasePending = false;
                activity.subscription = subscription;
                activity.updateDeviceStatus(subscription);
                activity.welnenixApp.subscriptions.publishState(subscription, false, false);
                if (!activity.started || activity.isFinishing() || activity.isDestroyed()) {
                    activity.finishSubscriptionRefresh(sequence);
                    return;
                }
                activity.serverCatalog = catalog;
                activity.selectedServerId = serverId;
                activity.updateServerViews();
                // The tunnel is stopped when it is up and the subscription is inactive or its
                // device state resolves to anything other than 2.
                if (!subscription.active || VpnHelper.resolveDeviceState(subscription, null) != 2) {
                    if (activity.tunnelManager.state == Tunnel.State.UP) activity.stopTunnel(null);
                }
                activity.refreshState();
                TicketLock adminAccess = activity.adminAccess;
                // Clearing held and bumping the counter makes every earlier admin ticket fail
                // isCurrent and releaseIf, and the new ticket goes to AdminStatusTask.
                adminAccess.held = false;
                long adminTicket = adminAccess.counter += 1L;
                activity.updateAdminButton();
                if (activity.adminPrefs.getBoolean("admin_access_marker", false)) {
                    activity.executor.execute(new AdminStatusTask(activity, token, activity.deviceKeys.getOrCreateInstallId(), adminTicket, 1));
                }
                activity.pingServers(token, catalog);
                // Each timeout is removed before it is posted, so only one copy is ever pending;
                // the purchase check runs after 300 ms and the device-pack check after 450 ms.
                if (activity.started) {
                    activity.mainHandler.removeCallbacks(activity.purchaseTimeout);
                    activity.mainHandler.postDelayed(activity.purchaseTimeout, 300L);
                }
                if (activity.started) {
                    activity.mainHandler.removeCallbacks(activity.devicePackTimeout);
                    activity.mainHandler.postDelayed(activity.devicePackTimeout, 450L);
                }
                // Both early exits and this normal path all call finishSubscriptionRefresh with
                // the same sequence.
                activity.finishSubscriptionRefresh(sequence);
                break;
            }
            default: {
                // Short-circuit order: the ticket is released first, and the session is checked
                // only if that release succeeded, so the gate is freed even when the session turns
                // out to be stale.
                if(((TicketLock)state).releaseIf(generation)&&activity.isSessionToken(version,key)){
                    activity.removeIfMatches(productId,(String)callback);
                    if(!activity.started||activity.isFinishing()||activity.isDestroyed()){
                        return;
                    }
                    activity.showHint(activity.getString(R.string.payment_session_stale));
                    activity.refreshState();
                }
                break;
            }
        }
    }
}
