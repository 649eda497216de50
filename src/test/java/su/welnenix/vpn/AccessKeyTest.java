/*
 * Robolectric tests of the access-key form, the key format rule, the admin grant lifecycle and how
 * VpnApiClient.listUsers checks a users page. The UI tests drive MainActivity through its views
 * and the sheet helpers from AccountTest, and use Screen.waitFor to poll because backend calls
 * finish asynchronously. adminGateGenerations creates an admin key through the test backend. It
 * then checks that ProfileLoader and AdminStatusTask results under a stale counter ticket or a
 * different token cannot change admin state. listUsersChecksThePage runs a local HttpServer so
 * each case controls the exact response body.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.welnenix.vpn.AccountTest.button;
import static su.welnenix.vpn.AccountTest.first;
import static su.welnenix.vpn.AccountTest.refusal;
import static su.welnenix.vpn.AccountTest.sheet;
import static su.welnenix.vpn.AccountTest.stored;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import R.VpnHelper;
import api.UserPage;
import app.billing.AdminStatusTask;
import app.billing.ApiException;
import app.billing.ProfileLoader;
import app.billing.VpnApiClient;

/** The access key form and the admin status check. */
@RunWith(AppTestRunner.class)
public class AccessKeyTest {

    @Test
    public void keyFormAndAdminCheck() throws Exception {
        // admin mode was on in an earlier session: the marker makes the refresh ask the backend again
        SharedPreferences adminState = RuntimeEnvironment.getApplication().getSharedPreferences("welnenix_vpn_admin_state", 0);
        // commit rather than apply, so the marker is written before the activity is built and
        // reads it.
        adminState.edit().putBoolean("admin_access_marker", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitFor(() -> a.splashOverlay.getVisibility() != View.VISIBLE && a.subscription != null);
        // the stand-in holds no admin key: its 403 ends admin mode, the admin button stays hidden
        Screen.waitFor(() -> !adminState.contains("admin_access_marker"));
        assertEquals(View.GONE, a.adminButton.getVisibility());
        // The revocation hint shows the admin check actually ran and was refused, not only that
        // the marker is gone.
        assertEquals("Admin access has been revoked", a.hintView.getText().toString());

        // the plan card's key button opens the form
        a.activateButton.performClick();
        // getLatestDialog returns the most recently shown dialog, here the key form.
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        EditText input = first(sheet(), EditText.class);
        TextInputLayout field = first(sheet(), TextInputLayout.class);
        Button activate = button(sheet(), "Activate");

        // a malformed key (too short) is refused before anything is sent
        input.setText("abc");
        activate.performClick();
        assertEquals("Enter a valid key", field.getError().toString());
        // activating stays false, so no request was started for the short key.
        assertFalse(a.activating.get());
        assertTrue(input.isEnabled() && activate.isEnabled());

        // a well-formed unknown key gets the backend's answer
        input.setText("  unknown-key-2024  ");
        // The padding is trimmed, as keyFormat also shows, so this key passes the format check and
        // is sent.
        activate.performClick();
        // While the request is in flight, the input, the form's button and the plan card's button
        // are all disabled.
        assertFalse(input.isEnabled() || activate.isEnabled() || a.activateButton.isEnabled());
        Screen.waitFor(() -> field.getError() != null);
        assertEquals("Invalid key or promo code", field.getError().toString());

        // the form stays usable: open, enabled, cancelable again, and the next try goes out
        assertTrue(form.isShowing() && shadowOf(form).isCancelable());
        assertTrue(input.isEnabled() && activate.isEnabled() && a.activateButton.isEnabled());
        assertFalse(a.activating.get());
        input.setText("another-key");
        activate.performClick();
        // The previous error is cleared as soon as the new attempt starts.
        assertTrue(a.activating.get() && field.getError() == null);
        Screen.waitFor(() -> field.getError() != null);
        // A rejected key never turns on admin mode.
        assertEquals(View.GONE, a.adminButton.getVisibility());
    }

    @Test
    public void keyFormat() throws Exception {
        // 6 to 64 printable ASCII characters, no spaces
        assertFalse(VpnHelper.isValidPackageToken("abcde"));
        // Punctuation such as ! and ~ counts as printable, and exactly 64 characters is still
        // accepted.
        assertTrue(VpnHelper.isValidPackageToken("!a~b-c") && VpnHelper.isValidPackageToken("k".repeat(64)));
        assertFalse(VpnHelper.isValidPackageToken("k".repeat(65)));
        // A space fails even inside an otherwise valid key.
        assertFalse(VpnHelper.isValidPackageToken("key with space"));
        // Cyrillic letters are outside ASCII and DEL is not printable, so both keys fail.
        assertFalse(VpnHelper.isValidPackageToken("ключ-ключ") || VpnHelper.isValidPackageToken("key\u007fkey"));
        // the client refuses those before sending; a trimmed good key goes out (here: nowhere)
        VpnApiClient nowhere = new VpnApiClient("https://127.0.0.1:1", "test");
        String install = UUID.randomUUID().toString();
        // The key is checked before any network use.
        assertEquals("access_key_invalid", refusal(() -> nowhere.redeemAccessKey("t", install, "abcde")));
        // Spaces and a newline around six valid characters are trimmed, so only the network fails.
        assertEquals("network_unavailable", refusal(() -> nowhere.redeemAccessKey("t", install, "  abcdef \n")));
        // A malformed install id is refused before sending, even with a valid key.
        assertEquals("request_invalid", refusal(() -> nowhere.redeemAccessKey("t", "not-an-id", "abcdef")));
    }

    @Test
    public void adminGateGenerations() throws Exception {
        // The random suffix keeps the key unique across runs against the same backend.
        String key = "admin-" + UUID.randomUUID();
        // 201 is the backend's answer for a created admin key.
        assertEquals(201, AppTestRunner.backendCall("POST", "/test/access-keys", "{\"key\":\"" + key + "\",\"kind\":\"admin\"}"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = controller.setup().get();
        Screen.waitFor(() -> a.splashOverlay.getVisibility() != View.VISIBLE && a.subscription != null);
        SharedPreferences adminState = a.adminPrefs;
        a.activateButton.performClick();
        first(sheet(), EditText.class).setText(key);
        button(sheet(), "Activate").performClick();
        // Redeeming an admin key turns admin mode on, which shows as the admin button becoming
        // visible.
        Screen.waitFor(() -> a.adminButton.getVisibility() == View.VISIBLE);
        assertTrue(adminState.getBoolean("admin_access_marker", false));
        assertEquals("Admin access enabled", a.hintView.getText().toString());

        // the admin button opens the users sheet, its first page from the backend
        a.adminButton.performClick();
        Dialog users = ShadowDialog.getLatestDialog();
        // The shown dialog must be the one the activity tracks as adminDialog.
        assertTrue(users.isShowing() && users == a.adminDialog);
        // Polls until the total line appears, which means the first page was rendered.
        Screen.waitFor(() -> Screen.texts(sheet()).stream().anyMatch(t -> t.startsWith("Total: ")));
        assertTrue(Screen.texts(sheet()).contains(MainActivity.deviceModel()));

        // stopping ends the generation: the sheet closes and a grant asked for before is dropped
        String token = stored(a, "access_token");
        // counter is the admin ticket; a grant carries the value that was current when it was
        // asked for.
        long before = a.adminAccess.counter;
        // Stopping closes the sheet and moves the counter on, so tickets issued so far go stale.
        controller.pause().stop();
        assertFalse(users.isShowing());
        // A grant under the ticket from before the stop is ignored.
        new ProfileLoader(a, token, before, 1).run();
        // A grant under the current ticket is dropped too while the activity is stopped.
        new ProfileLoader(a, token, a.adminAccess.counter, 1).run();
        assertFalse(a.adminAccess.held);
        // on start the refresh asks again, under a newer ticket
        controller.restart().resume();
        Screen.waitFor(() -> a.adminButton.getVisibility() == View.VISIBLE);
        long current = a.adminAccess.counter;
        // The ticket moved on at least twice across the stop and the restart.
        assertTrue(current > before + 1);
        // a stale denial keeps admin mode on for now, though the marker goes; the current one ends it
        new AdminStatusTask(a, token, new ApiException("admin_required", 403), current - 1, 0).run();
        // A 403 under current - 1 removes the stored marker but leaves held true.
        assertTrue(a.adminAccess.held);
        assertFalse(adminState.contains("admin_access_marker"));
        // The same denial under the current ticket ends admin mode at once.
        new AdminStatusTask(a, token, new ApiException("admin_required", 403), current, 0).run();
        assertFalse(a.adminAccess.held);
        assertEquals(View.GONE, a.adminButton.getVisibility());
        assertEquals("Admin access has been revoked", a.hintView.getText().toString());
        // a grant under an old ticket or for another token changes nothing
        new ProfileLoader(a, token, current - 1, 1).run();
        // Neither the stale ticket nor the other token restores admin mode.
        new ProfileLoader(a, "another-token", current, 1).run();
        assertFalse(a.adminAccess.held);
    }

    /** One page served as given (plain HTTP on loopback), to see what listUsers accepts. */
    static String[] served = new String[1];

    @Test
    public void listUsersChecksThePage() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String install = UUID.randomUUID().toString();
        server.createContext("/", exchange -> {
            // Only a request with the expected path, paging query, install id header and bearer
            // token gets the served page. Anything else gets 400 with an empty object, so a wrong
            // request shows up as a refusal.
            boolean asked = "/v1/admin/users".equals(exchange.getRequestURI().getPath())
                    && exchange.getRequestURI().getQuery().matches("limit=50&offset=\\d+")
                    && install.equals(exchange.getRequestHeaders().getFirst("X-Welnenix-Install-Id"))
                    && "Bearer t".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (asked ? served[0] : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(asked ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The client accepts plain http to loopback here.
            VpnApiClient api = new VpnApiClient("http://127.0.0.1:" + server.getAddress().getPort(), "test");
            // a and b are user objects left open; each case appends fields and then the closing
            // brace.
            String a = "{\"userRef\":\"usr_aaaa\",\"deviceName\":\"Pixel\",\"subscriptionActive\":false,\"subscriptionUntil\":0";
            String b = "{\"userRef\":\"usr_bbbb\",\"deviceName\":\"Phone\",\"subscriptionActive\":true,\"subscriptionUntil\":9";
            // The first IP has spaces around it, which the client trims; the second is an IPv6
            // address.
            served[0] = "{\"users\":[" + a + ",\"lastConfigRequestIp\":\" 10.0.0.255 \",\"observedAt\":5}," + b
                    + ",\"lastConfigRequestIp\":\"2001:db8::1\",\"observedAt\":6}],\"total\":120}";
            // The handler's pattern fixes limit at 50 and accepts both 50 and 0, so the number
            // passed becomes the offset.
            UserPage page = api.listUsers("t", 50, install);
            assertEquals(120, page.total);
            assertEquals("10.0.0.255", page.entries.get(0).ip);
            assertEquals(Long.valueOf(6), page.entries.get(1).observedAt);
            // A user with neither IP nor observedAt is accepted and gives a null ip.
            served[0] = "{\"users\":[" + a + "}],\"total\":1}";
            assertNull(api.listUsers("t", 0, install).entries.get(0).ip);
            // every one of these pages is refused whole
            String[] bad = {
                    "[" + a + ",\"userRef\":\"usr_abc\"}],\"total\":1",
                    "[" + a + "}," + a + "}],\"total\":2",
                    "[" + a + "}],\"total\":0",
                    "[" + a + "}]",
                    "[" + a + ",\"lastConfigRequestIp\":\"10.0.0.01\",\"observedAt\":5}],\"total\":1",
                    "[" + a + ",\"lastConfigRequestIp\":\"10.0.0.256\",\"observedAt\":5}],\"total\":1",
                    "[" + a + ",\"lastConfigRequestIp\":\"::ffff:10.0.0.1\",\"observedAt\":5}],\"total\":1",
                    "[" + a + ",\"lastConfigRequestIp\":\"10.0.0.1\"}],\"total\":1",
                    "[" + a + ",\"observedAt\":5}],\"total\":1",
                    "[" + b + ",\"subscriptionUntil\":0}],\"total\":1",
                    "[" + a + ",\"deviceName\":\"Pixel\\u202e\"}],\"total\":1",
                    "[],\"total\":51"};
            // The last case starts as an empty list with total 51. This loop inserts 51 users,
            // usr_aa10 to usr_aa60, with commas between them, so the page holds one more entry
            // than the limit of 50.
            for (int i = 10; i < 61; i++) {
                bad[bad.length - 1] = bad[bad.length - 1].replace("[", "[" + a.replace("aaaa", "aa" + i) + "}" + (i > 10 ? "," : ""));
            }
            // The cases in order: a repeated userRef key, the same user twice, a total of 0 with
            // one entry, no total, an IPv4 octet with a leading zero, an octet above 255, an
            // IPv4-mapped IPv6 address, an IP without observedAt, observedAt without an IP, a
            // repeated subscriptionUntil of 0 for an active user, a repeated deviceName ending in
            // a bidi override, and 51 users.
            for (String users : bad) {
                served[0] = "{\"users\":" + users + "}";
                // The case itself is the assertion message, so a failure names the page that was
                // wrongly accepted.
                assertEquals(users, "response_invalid", refusal(() -> api.listUsers("t", 0, install)));
            }
            // Offsets below 0 or above 10000 are refused before any request, matching the 10000
            // cap in UserPageRenderer.
            assertEquals("request_invalid", refusal(() -> api.listUsers("t", -1, install)));
            assertEquals("request_invalid", refusal(() -> api.listUsers("t", 10001, install)));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
