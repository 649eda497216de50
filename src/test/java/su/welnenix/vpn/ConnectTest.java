/*
 * Runs MainActivity through Robolectric while the test plays the host's role for XrayVpnService.
 * runService takes each service intent the app started and passes it to one service controller.
 * For every XRAY_START intent it also records the current route and the first outbound's
 * protocol@address:port in starts. listen opens a TCP listener on the link port that accepts and
 * drops connections. So configs aimed at the link port succeed only while it runs. The tests cover
 * connect and disconnect, failover order, ignoring an abandoned attempt's callbacks, and IPv4
 * route validation. close destroys the service and the listener after each test.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.billing.VpnApiClient;
import host.ShadowVpnServiceBuilder;

/** Connect and disconnect with the orb, through XrayVpnService, and the rules that job rests on. */
@RunWith(AppTestRunner.class)
public class ConnectTest {
    /**
     * The link port property is set by AppTestRunner's constructor, which runs before this
     * instance is created. The string matches the address:port text recorded in starts.
     */
    private final String link = "127.0.0.1:" + System.getProperty("welnenix.linkPort");
    /**
     * Counted by the acceptor thread. A positive value shows that a config's connection reached
     * the listener.
     */
    private final AtomicInteger accepted = new AtomicInteger();
    /** Per start command the service ran: the route tried and the config's proxy outbound. */
    private final List<String> starts = new ArrayList<>();
    private ServerSocket listener;
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    /**
     * Built on the first command runService hands over and reused for every later command in the
     * same test.
     */
    private ServiceController<XrayVpnService> service;
    /**
     * Pre-incremented per command, so the first start id passed is 1.
     */
    private int startId;

    @After
    public void close() throws IOException {
        // Either may still be null, since not every test delivers a command or calls listen.
        if (service != null) service.destroy();
        if (listener != null) listener.close();
    }

    @Test
    public void orbConnectsThroughXrayAndSecondTapDisconnects() throws Exception {
        // The listener must be up before connecting so the second (Reality) config can reach it.
        listen();
        start();
        // without an active subscription the orb opens the plans
        orb();
        assertNotNull(Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose a plan"));
        // No VPN consent activity was launched for the attempt without a subscription.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        ShadowDialog.getLatestDialog().dismiss();
        pay();

        orb();
        Screen.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // the VPN consent, handed back to the app's launcher as the system does
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        runService(() -> "Connected".equals(status()));
        // the websocket config (vpn.service.example) fails, the next one (Reality) reaches the listener
        String route = (String) a.routeCandidates.get(0);
        // Exactly two starts on the first route: the websocket config fails once, then the link
        // config succeeds.
        assertEquals(List.of(route + " vless@vpn.service.example:443", route + " vless@" + link), starts);
        assertTrue(accepted.get() > 0);
        assertEquals(List.of("0.0.0.0/0"), ShadowVpnServiceBuilder.latest().routes);
        // The pattern only allows 00:00:00 to 00:00:09, so the uptime counter must be shown and
        // counting from zero.
        Screen.waitFor(() -> a.uptimeView.isShown() && a.uptimeView.getText().toString().matches("00:00:0\\d"));
        NotificationManager notifications = a.getSystemService(NotificationManager.class);
        // The notification under id 1701 exists while connected and is checked again after
        // disconnecting.
        assertNotNull(shadowOf(notifications).getNotification(1701));
        // back in front, the app refreshes its session: the account's network address (the peer is configured) is its ID
        controller.pause().stop().start().resume();
        Screen.waitFor(() -> a.subscription.peerConfigured);
        a.findViewById(R.id.settings_account).performClick();
        assertTrue(Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream()
                .anyMatch(t -> t.matches("Account ID: 10\\.66\\.\\d+\\.\\d+")));
        ShadowDialog.getLatestDialog().dismiss();

        // A second tap on a connected orb disconnects; runService then hands over the stop
        // commands until the status changes.
        orb();
        runService(() -> "Not connected".equals(status()));
        assertFalse(a.uptimeView.isShown());
        assertNull(shadowOf(notifications).getNotification(1701));
        assertFalse(XrayVpnService.coreReady);
    }

    @Test
    public void failoverTriesEachConfigThenEachRouteThenOffersRetry() throws Exception {
        ShadowVpnService.setPrepareResult(null); // consent already given
        start();
        pay();
        orb(); // nothing listens: every config fails
        // Waits for both the retry sheet and the idle status, so every config on every route has
        // been handed over.
        runService(() -> ShadowDialog.getLatestDialog() != null && "Not connected".equals(status()));
        List<String> expected = new ArrayList<>();
        // Failover order is every config on a route before the next route. With 14 routes and 3
        // configs each, 42 starts are expected in exactly this order.
        for (Object route : a.routeCandidates) {
            expected.add(route + " vless@vpn.service.example:443");
            expected.add(route + " vless@" + link);
            expected.add(route + " trojan@" + link);
        }
        assertEquals(14, a.routeCandidates.size());
        assertEquals(expected, starts);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Screen.find(sheet, "Couldn't connect"));

        // Once the listener is up, retrying makes the second config on the first route connect.
        listen();
        Screen.find(sheet, "Try again").performClick();
        runService(() -> "Connected".equals(status()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void callbacksOfAnAbandonedConnectDoNothing() throws Exception {
        start();
        pay();
        // the consent comes back after the user tapped the attempt away
        orb();
        Screen.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // Tapping while the consent request is pending drops the attempt.
        orb();
        Screen.waitFor(() -> "Not connected".equals(status()));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Screen.settle(200);
        // The late consent result must not start the service for the dropped attempt.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // the next config's start is on its way to the service when the user taps the attempt away
        listen();
        ShadowVpnService.setPrepareResult(null);
        orb();
        // One start has been handed over while the app is still connecting, and the next start is
        // queued but not delivered.
        runService(() -> starts.size() == 1 && "Connecting…".equals(status())
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        orb();
        Screen.waitFor(() -> "Not connected".equals(status()));
        // The queued commands are still delivered, and the service must ignore them.
        runService(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
        // Waits for the readiness thread, so any late callback has already run before the status
        // is checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("example-xray-readiness")) thread.join(15_000);
        }
        Screen.settle(200);
        assertEquals("Not connected", status());
        assertFalse(XrayVpnService.coreReady);
        Dialog last = ShadowDialog.getLatestDialog();
        // No retry sheet may be showing after the abandoned attempt.
        assertTrue(last == null || !last.isShowing());
    }

    @Test
    public void routeListIsValidatedWholeBeforeAnyRouteIsAdded() {
        XrayVpnService vpn = Robolectric.buildService(XrayVpnService.class).get();
        VpnService.Builder builder = vpn.new Builder();
        XrayVpnService.addIpv4Routes(builder, new ArrayList<>(List.of("0.0.0.0/0", "10.0.0.0/8", "192.168.1.0/24", "1.2.3.4/32")));
        assertEquals(List.of("0.0.0.0/0", "10.0.0.0/8", "192.168.1.0/24", "1.2.3.4/32"),
                ((ShadowVpnServiceBuilder) Shadow.extract(builder)).routes);
        for (String bad : new String[] {null, "10.0.0.1/8", "256.0.0.0/8", "1.2.3/24", "1.2.3./24", "1.2.3.4/33",
                "1.2.3.4/032", "1.2.3.4", "1.2.3.4/", "/8", "1.2.3.4/8/8", "a.2.3.4/32", "1.2.3.4/-1", "1.2.3.4/3x"}) {
            VpnService.Builder fresh = vpn.new Builder();
            try {
                XrayVpnService.addIpv4Routes(fresh, new ArrayList<>(Arrays.asList("10.0.0.0/8", bad)));
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertEquals("invalid_ipv4_route", expected.getMessage());
            }
            assertEquals(bad, List.of(), ((ShadowVpnServiceBuilder) Shadow.extract(fresh)).routes);
        }
        try {
            // An empty list fails with its own message, different from the one for a single bad
            // entry.
            XrayVpnService.addIpv4Routes(vpn.new Builder(), new ArrayList<>());
            fail("accepted no routes");
        } catch (IllegalArgumentException expected) {
            assertEquals("invalid_ipv4_routes", expected.getMessage());
        }
    }

    // ---------------------------------------------------------------- helpers

    private void listen() throws IOException {
        listener = new ServerSocket();
        // Address reuse lets the port be bound again right after an earlier listener on it was
        // closed.
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("welnenix.linkPort")));
        Thread acceptor = new Thread(() -> {
            try {
                // Each connection is closed at once, since only the TCP connect matters. The loop
                // ends when close() makes accept throw.
                while (true) {
                    listener.accept().close();
                    accepted.incrementAndGet();
                }
            } catch (IOException closed) {
            }
        });
        // As a daemon, the acceptor does not keep the JVM alive after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The program's start, up to the main screen without a subscription. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        Screen.waitFor(() -> a.splashOverlay.getVisibility() != View.VISIBLE && "No active subscription".equals(status()));
    }

    /** A subscription paid on the billing stand-in, for an invoice the app's own client creates. */
    private void pay() throws Exception {
        JSONObject invoice = a.apiClient.sendRequest("POST", "/v1/invoices", a.secureStore.get("access_token"),
                VpnApiClient.buildPaymentBody("subscription", "month", "yookassa"), null);
        assertEquals(200, AppTestRunner.backendCall("POST",
                "/test/invoices/" + VpnApiClient.parsePayment(invoice).id + "/pay", null));
        // back from the payment page: onStart refreshes the subscription
        controller.pause().stop().start().resume();
        // The idle status appears only once the refresh has returned an active subscription.
        Screen.waitFor(() -> "Not connected".equals(status()));
    }

    private void orb() {
        a.findViewById(R.id.connect_orb).performClick();
    }

    private String status() {
        return a.statusView.getText().toString();
    }

    /** The host's part: hands the commands the app sent to XrayVpnService to the service, one by one until done. */
    private void runService(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // Returns when the condition holds or a service intent is waiting to be delivered.
            Screen.waitFor(() -> done.getAsBoolean() || shadowOf(app).peekNextStartedService() != null);
            // The condition is checked before taking an intent, so commands still queued once it
            // holds are left undelivered.
            if (done.getAsBoolean()) return;
            Intent intent = shadowOf(app).getNextStartedService();
            if ("su.welnenix.vpn.XRAY_START".equals(intent.getAction())) {
                JSONObject outbound = new JSONObject(intent.getStringExtra("config")).getJSONArray("outbounds")
                        .getJSONObject(0);
                JSONObject settings = outbound.getJSONObject("settings");
                // The first outbound's server list is "vnext" for vless and "servers" otherwise,
                // as for trojan; only its first entry is recorded.
                JSONObject server = (settings.has("vnext") ? settings.getJSONArray("vnext") : settings.getJSONArray("servers"))
                        .getJSONObject(0);
                // routeIndex is read when the command is handed over, so each entry names the
                // route the app was on for that start.
                starts.add(a.routeCandidates.get(a.routeIndex) + " " + outbound.getString("protocol") + "@"
                        + server.getString("address") + ":" + server.getInt("port"));
            }
            // Created and started with the first intent; later intents go to the same instance
            // through withIntent.
            if (service == null) service = Robolectric.buildService(XrayVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
