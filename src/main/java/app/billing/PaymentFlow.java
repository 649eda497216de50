package app.billing;

import com.wireguard.android.backend.Tunnel;

import catalog.PlanListing;
import core.SubscriptionSnapshot;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;
import R.VpnHelper;

/**
 * Mode 0 checks a stored pending payment against its invoice. Mode 1 applies a fetched
 * subscription. Other modes drop a stale payment key.
 */
public final class PaymentFlow implements Runnable{
    public final int mode;
    public final MainActivity activity;
    public final String productId;
    public final String key;
    public final long generation;
    public final long version;
    public final Object state;
    public final Object callback;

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

    public PaymentFlow(MainActivity activity,long generation,long version,String token,Subscription subscription,PlanListing catalog,String serverId){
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
                MainActivity a = activity;
                String pendingKey = key;
                TicketLock gate = (TicketLock) state;
                long ticket = generation;
                long session = version;
                String product = productId;
                Runnable paid = (Runnable) callback;
                String accessToken = null;
                String pendingPayment = null;
                try {
                    SecureStore secureStore = a.secureStore;
                    // Both reads share one lock, so the payment and the token come from the same
                    // store state.
                    synchronized (secureStore) {
                        pendingPayment = a.secureStore.get(pendingKey);
                        accessToken = a.secureStore.get("access_token");
                    }
                    // With no pending payment for this key, control goes to MainTask and the flow
                    // stops.
                    if (pendingPayment == null) {
                        a.mainHandler.post(new MainTask(a, gate, ticket, session));
                        break;
                    }
                    // With no stored token, a new one is obtained. The store must then hold
                    // exactly that token, otherwise the flow fails as a session mismatch. The
                    // payment is reread under the same lock.
                    if (accessToken == null) {
                        accessToken = a.requireAccessToken();
                        synchronized (a.secureStore) {
                            if (!accessToken.equals(a.secureStore.get("access_token"))) throw new SessionMismatchException();
                            pendingPayment = a.secureStore.get(pendingKey);
                        }
                        if (pendingPayment == null) throw new IllegalArgumentException("pending_payment_missing");
                    }
                    if (!a.isSessionToken(session, accessToken)) throw new SessionMismatchException();
                    SavedStateController parsed = SavedStateController.parsePendingPayment(pendingPayment, accessToken);
                    // The pending payment must parse with this token and must name the same
                    // product as requested.
                    if (parsed == null || !product.equals((String) parsed.second))
                        throw new IllegalArgumentException("pending_payment_missing");
                    VpnApiClient apiClient = a.apiClient;
                    String invoiceId = (String) parsed.first;
                    // Only a 32-character lowercase hex id is put into the invoice path. Anything
                    // else fails as invoice_not_found without a request.
                    if (invoiceId == null || !invoiceId.matches("[0-9a-f]{32}"))
                        throw new ApiException("invoice_not_found", 0);
                    DeviceRecord payment = VpnApiClient.parsePayment(apiClient.sendRequest("GET", "/v1/invoices/".concat(invoiceId), accessToken, null, null));
                    if (!product.equals(payment.productId))
                        throw new IllegalArgumentException("pending_payment_product_mismatch");
                    // For an attached, active payment, the token is written only while the token
                    // gate still holds the session. Otherwise the flow aborts as a session mismatch.
                    if (parsed.attached && "active".equals(payment.status) && !a.welnenixApp.tokenGate.runIfMatches(session, new TokenGuardedWrite(a, accessToken, pendingKey, SavedStateController.buildPaymentToken(accessToken, payment.id, product))))
                        throw new SessionMismatchException();
                    // A paid invoice goes to PaymentTask and an expired one to the stale-key mode.
                    // Any other status goes to DialogTask.
                    if ("paid".equals(payment.status)) {
                        a.mainHandler.post(new PaymentTask(a, payment, gate, ticket, session, accessToken, pendingPayment, pendingKey));
                        break;
                    }
                    if ("expired".equals(payment.status)) {
                        // Mode 2 takes the token as key, the map key as productId and the stored
                        // payment as callback, which is how its branch reads them.
                        a.mainHandler.post(new PaymentFlow(a, gate, ticket, session, accessToken, pendingKey, pendingPayment));
                        break;
                    }
                    a.mainHandler.post(new DialogTask(a, gate, ticket, session, accessToken, paid));
                } catch (Exception err) {
                    // Every failure, including a session mismatch, goes to ActivityTask2 with
                    // whatever token and payment were read so far.
                    a.mainHandler.post(new ActivityTask2(a, ticket, session, accessToken, pendingPayment, err, gate, pendingKey, paid));
                }
                break;
            }
            case 1: {
                MainActivity a = activity;
                long sequence = generation;
                long snapshotVersion = version;
                String token = key;
                Subscription subscription = (Subscription) state;
                PlanListing catalog = (PlanListing) callback;
                String serverId = productId;
                // A stale result, meaning another sequence, version or token, skips every update
                // but still calls finishSubscriptionRefresh.
                if (!a.refreshSequence.matchesSequence(sequence) || ((SubscriptionSnapshot) a.welnenixApp.subscriptions.cachedState).version != snapshotVersion || !a.isCurrentToken(token)) {
                    a.finishSubscriptionRefresh(sequence);
                    break;
                }
                a.purchasePending = false;
                a.subscription = subscription;
                a.updateDeviceStatus(subscription);
                a.welnenixApp.subscriptions.publishState(subscription, false, false);
                // State is published before this check, so an inactive activity still records the
                // subscription but skips the UI work.
                if (!a.started || a.isFinishing() || a.isDestroyed()) {
                    a.finishSubscriptionRefresh(sequence);
                    return;
                }
                a.serverCatalog = catalog;
                a.selectedServerId = serverId;
                a.updateServerViews();
                // The tunnel is stopped unless the subscription is active and the device state
                // resolves to 2.
                if (!subscription.active || VpnHelper.resolveDeviceState(subscription, null) != 2) {
                    if (a.tunnelManager.state == Tunnel.State.UP) a.stopTunnel(null);
                }
                a.refreshState();
                TicketLock adminAccess = a.adminAccess;
                // This has the same effect as release() for kind 1, but the new counter is kept as
                // the ticket for AdminStatusTask.
                adminAccess.held = false;
                long adminTicket = adminAccess.counter += 1L;
                a.updateAdminButton();
                if (a.adminPrefs.getBoolean("admin_access_marker", false)) {
                    a.executor.execute(new AdminStatusTask(a, token, a.deviceKeys.getOrCreateInstallId(), adminTicket, 1));
                }
                a.pingServers(token, catalog);
                // Each callback is removed before it is reposted, so repeated refreshes don't
                // queue extra copies.
                if (a.started) {
                    a.mainHandler.removeCallbacks(a.purchaseTimeout);
                    a.mainHandler.postDelayed(a.purchaseTimeout, 300L);
                }
                if (a.started) {
                    a.mainHandler.removeCallbacks(a.devicePackTimeout);
                    a.mainHandler.postDelayed(a.devicePackTimeout, 450L);
                }
                a.finishSubscriptionRefresh(sequence);
                break;
            }
            default: {
                MainActivity a=activity;
                // This acts only while the gate ticket still matches and the token is still the
                // session token.
                if(((TicketLock)state).releaseIf(generation)&&a.isSessionToken(version,key)){
                    a.removeIfMatches(productId,(String)callback);
                    // The stale key is removed even when the activity can't show UI.
                    if(!a.started||a.isFinishing()||a.isDestroyed()){
                        return;
                    }
                    a.showHint(a.getString(R.string.payment_session_stale));
                    a.refreshState();
                }
                break;
            }
        }
    }
}
