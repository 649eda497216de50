/*
 * Exercises MainActivity start-up against the test backend: device registration and token storage,
 * tab switching, the status line and purchase button for each access state, the coalescing
 * subscription refresh guarded by SequenceGuard, and token recovery. startApp is the common entry
 * point. It waits until the splash is gone, a subscription is loaded and no refresh is running, so
 * later steps start from settled state. Refresh results are followed through the version of the
 * cached SubscriptionSnapshot, which the tests expect to rise by one for each published refresh.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.billing.AccessLimits;
import app.billing.RecoveryRequiredException;
import app.billing.PaymentUrls;
import app.billing.SequenceGuard;
import app.billing.Subscription;
import core.SubscriptionSnapshot;

/** Start-up, main screen, tabs, device registration and the subscription refresh. */
@RunWith(AppTestRunner.class)
public class StartupTest {

    /** Starts MainActivity as the host does and waits until the first refresh has answered. */
    static MainActivity startApp(ActivityController<MainActivity>[] holder) throws Exception {
        // setup runs create, start and resume in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The holder lets a caller keep the controller for a later pause, stop and destroy; pass
        // null when it is not needed.
        if (holder != null) {
            holder[0] = controller;
        }
        MainActivity a = controller.get();
        // activeSequence 0 means no refresh is running, so the wait also covers the refresh
        // started at launch.
        Screen.waitFor(() -> a.splashOverlay.getVisibility() != View.VISIBLE && a.subscription != null
                && a.refreshSequence.activeSequence == 0L);
        return a;
    }

    static long version(MainActivity a) {
        // cachedState is held as a general object, so it is cast to SubscriptionSnapshot to read
        // its version.
        return ((SubscriptionSnapshot) a.welnenixApp.subscriptions.cachedState).version;
    }

    @Test
    public void newDeviceRegistersShowsNoSubscriptionSwitchesTabsAndKeepsItsTokenOverARestart() throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity>[] first = new ActivityController[1];
        MainActivity a = startApp(first);
        String none = a.getString(R.string.status_subscription_required);
        Screen.waitFor(() -> none.contentEquals(a.statusView.getText()));
        assertEquals(none, a.subscriptionView.getText().toString());
        // A fresh install registers on its first start and keeps both an access token and a
        // recovery code in the secure store.
        String token = a.secureStore.get("access_token");
        assertNotNull("the device registered", token);
        assertNotNull(a.secureStore.get("recovery_code"));

        // the plan button offers the stand-in's plans
        assertEquals(a.getString(R.string.buy_subscription), a.purchaseButton.getText().toString());
        assertTrue(a.purchaseButton.isEnabled());
        a.purchaseButton.performClick();
        Dialog plans = ShadowDialog.getLatestDialog();
        assertTrue(plans.isShowing());
        List<String> planTexts = Screen.texts(plans.getWindow().getDecorView());
        assertTrue(planTexts.toString(), planTexts.contains(a.getString(R.string.tariff_title)));
        // Expects at least the title plus two texts for each of three plans.
        assertTrue(planTexts.toString(), planTexts.size() >= 1 + 3 * 2);
        plans.dismiss();

        // the bottom navigation switches the three containers
        int[][] tabs = {{R.id.nav_tunnel, R.id.tunnel_tab}, {R.id.nav_settings, R.id.settings_tab},
                {R.id.nav_home, R.id.app_home}};
        // After each tap, waits until that tab's container is visible and exactly one of the three
        // containers is, so tabs never show together.
        for (int[] tab : tabs) {
            a.bottomNav.findViewById(tab[0]).performClick();
            Screen.waitFor(() -> a.findViewById(tab[1]).getVisibility() == View.VISIBLE
                    && (a.homeTabView.getVisibility() == View.VISIBLE ? 1 : 0)
                    + (a.tunnelTabView.getVisibility() == View.VISIBLE ? 1 : 0)
                    + (a.settingsTabView.getVisibility() == View.VISIBLE ? 1 : 0) == 1);
        }

        // a restart: the activity goes, the app's start runs again over what is stored
        long before = version(a);
        // Restart: destroy the activity, rerun the app start and build a new activity; before
        // holds the old version, so the wait needs a fresh refresh to have published.
        first[0].pause().stop().destroy();
        a.welnenixApp.onCreate();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitFor(() -> version(again) > before && again.refreshSequence.activeSequence == 0L);
        // The token is unchanged, which shows the second start reused the stored token instead of
        // registering again.
        assertEquals("no second registration", token, again.secureStore.get("access_token"));
        Screen.waitFor(() -> none.contentEquals(again.statusView.getText()));
    }

    /** requestSubscriptionRefresh coalesces; only the running refresh's finishSubscriptionRefresh starts the latest one. */
    @Test
    public void refreshRequestsWhileOneRunsCoalesceIntoOneMore() throws Exception {
        MainActivity a = startApp(null);
        SequenceGuard seq = a.refreshSequence;
        // pendingSequence numbers the latest requested refresh; activeSequence is the running one,
        // or 0 when idle.
        long base = seq.pendingSequence;
        long published = version(a);
        a.requestSubscriptionRefresh();
        a.requestSubscriptionRefresh();
        a.requestSubscriptionRefresh();
        // Of three requests, the first starts as base+1 and the other two only raise
        // pendingSequence to base+3, so exactly one more refresh follows instead of two.
        assertEquals(base + 1, seq.activeSequence);
        assertEquals(base + 3, seq.pendingSequence);
        // base+1 is no longer current once a newer request exists, so its result is not published.
        assertFalse("the first refresh is stale now", a.isCurrentAttempt(base + 1));
        Screen.waitFor(() -> seq.activeSequence == 0L && version(a) > published);
        // The three requests lead to a single publish, by the refresh run for base+3.
        assertEquals("only the latest refresh publishes", published + 1, version(a));
        assertEquals(base + 3, seq.pendingSequence);

        // a stale or zero token finishes nothing and starts nothing
        a.finishSubscriptionRefresh(base + 1);
        a.finishSubscriptionRefresh(0L);
        assertEquals(0L, seq.activeSequence);
        assertEquals(base + 3, seq.pendingSequence);
        // a refresh requested after the last one finished starts at once
        a.requestSubscriptionRefresh();
        // With nothing running, a new request starts at once as base+4.
        assertEquals(base + 4, seq.activeSequence);
        Screen.waitFor(() -> seq.activeSequence == 0L && version(a) == published + 2);
    }

    /** VpnHelper.toAccessState / resolveDeviceState and what the status line and buttons show for each. */
    @Test
    public void statusTextAndButtonsFollowTheAccessState() throws Exception {
        MainActivity a = startApp(null);
        AccessLimits revoked = new AccessLimits(5, 1, 0, 0L, true, "device_revoked", false);
        AccessLimits slotInactive = new AccessLimits(5, 1, 0, 0L, true, "device_slot_inactive", false);
        AccessLimits unknown = new AccessLimits(5, 1, 0, 0L, true, "frozen", false);
        // Expiry one day (86400 s) ahead, in epoch seconds.
        long until = System.currentTimeMillis() / 1000L + 86400L;
        Subscription active = new Subscription(until, Collections.emptyList());
        Subscription inactive = new Subscription(false, 0L, "free", Collections.emptyList(), PaymentUrls.DEFAULT_PROVIDERS);
        // In each row, a null subscription text skips that check, and a null purchase entry skips
        // the button checks.
        Object[][] cases = {
                // subscription, device status, status text, subscription text, purchase text or 0 (disabled)
                {null, null, R.string.status_loading, null, 0},
                {active, null, R.string.status_not_connected, a.getString(R.string.active_until, a.formatDate(until)),
                        R.string.renew_subscription},
                {inactive, null, R.string.status_subscription_required,
                        a.getString(R.string.status_subscription_required), R.string.buy_subscription},
                {inactive, "device_revoked", R.string.device_revoked, null, null},
                {active, "device_slot_inactive", R.string.device_slot_inactive, null, null},
                {new Subscription(true, until, false, "", "plus", Collections.emptyList(), PaymentUrls.DEFAULT_PROVIDERS,
                        false, revoked), null, R.string.device_revoked, null, null},
                {new Subscription(true, until, false, "", "plus", Collections.emptyList(), PaymentUrls.DEFAULT_PROVIDERS,
                        false, slotInactive), null, R.string.device_slot_inactive, null, null},
                // an unknown device status counts as not known yet
                {new Subscription(true, until, false, "", "plus", Collections.emptyList(), PaymentUrls.DEFAULT_PROVIDERS,
                        false, unknown), null, R.string.status_loading, null, null},
        };
        for (Object[] c : cases) {
            a.subscription = (Subscription) c[0];
            a.deviceStatus = (String) c[1];
            // refreshState redraws from the fields just set; the wait lets the status text update.
            a.refreshState();
            String status = a.getString((Integer) c[2]);
            Screen.waitFor(() -> status.contentEquals(a.statusView.getText()));
            if (c[3] != null) {
                assertEquals(c[3], a.subscriptionView.getText().toString());
            }
            if (c[4] != null) {
                int purchase = (Integer) c[4];
                assertEquals(purchase != 0, a.purchaseButton.isEnabled());
                if (purchase != 0) {
                    assertEquals(a.getString(purchase), a.purchaseButton.getText().toString());
                }
            }
        }

        // the server's "subscription_required" replaces the cached subscription with a free one
        a.deviceStatus = null;
        a.subscription = null;
        // A 403 with the code subscription_required replaces the subscription with an inactive one
        // and also writes it into the cached snapshot, as checked below.
        a.handleConnectError(new app.billing.ApiException("subscription_required", 403));
        a.refreshState();
        assertFalse(a.subscription.active);
        assertEquals(a.subscription, ((SubscriptionSnapshot) a.welnenixApp.subscriptions.cachedState).subscription);
        String none = a.getString(R.string.status_subscription_required);
        Screen.waitFor(() -> none.contentEquals(a.statusView.getText()));
    }

    /** requireAccessToken: a stored token is used; 409 device_already_registered recovers with the stored code. */
    @Test
    public void alreadyRegisteredDeviceRecoversWithItsStoredCodeOrFails() throws Exception {
        MainActivity a = startApp(null);
        String token = a.secureStore.get("access_token");
        // With a token stored, requireAccessToken returns it unchanged.
        assertEquals(token, a.requireAccessToken());

        // the token is lost but the install id and the recovery code are kept: registration answers 409
        a.secureStore.put("access_token", null);
        String recovered = a.requireAccessToken();
        assertNotNull(recovered);
        assertNotEquals(token, recovered);
        assertEquals(recovered, a.secureStore.get("access_token"));
        assertNotNull("the recovered token works", a.apiClient.fetchSession(recovered));

        // without a stored recovery code the device cannot be taken back silently
        a.secureStore.put("access_token", null);
        a.secureStore.put("recovery_code", null);
        try {
            a.requireAccessToken();
            fail("expected RecoveryRequiredException");
        } catch (RecoveryRequiredException expected) {
            assertNull(a.secureStore.get("access_token"));
        }
    }
}
