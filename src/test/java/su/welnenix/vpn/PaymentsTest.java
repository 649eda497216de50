/*
 * Drives the purchase flow end to end under Robolectric against the backend reached through
 * AppTestRunner.backendCall, and checks the pieces that flow relies on in isolation: the invoice
 * request body, invoice answer validation, the pay-URL host check and the stored pending-payment
 * value. The end-to-end test taps through sheets with tap, waits for the opened page with payPage,
 * reads back the kept invoice id with pendingId and replays a return from the pay page with
 * comeBackUnpaid. Every step waits through Screen.waitFor, so worker threads and main-looper posts
 * finish before anything is asserted. The unit tests call the static helpers of VpnApiClient,
 * PaymentUrls, SavedStateController and VpnHelper directly, and build one MainActivity only to
 * exercise removeIfMatches.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import R.VpnHelper;
import app.billing.ApiException;
import app.billing.Invoice;
import app.billing.PaymentUrls;
import app.billing.SavedStateController;
import app.billing.TicketLock;
import app.billing.VpnApiClient;

/** Plans and purchases, the device pack and the pending-payment checks. */
@RunWith(AppTestRunner.class)
public class PaymentsTest {

    /** Taps the shown row or button with this text in the latest sheet. */
    private static void tap(String text) {
        // Reads the newest dialog's decor view, so the tap always lands in the sheet shown last.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View view = Screen.find(root, text);
        // On a miss, the message lists every shown text of the sheet, which tells which labels
        // were actually there.
        assertNotNull("no \"" + text + "\" in " + Screen.texts(root), view);
        // The matched TextView is often a label inside a clickable row, and performClick on the
        // label would do nothing. The loop therefore climbs parents until it reaches the view that
        // holds the click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Waits for the pay page the app opens and returns its URL. */
    private static String payPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda keep the found intent across polls, because locals
        // captured by a lambda must be effectively final.
        Intent[] opened = {null};
        // getNextStartedActivity consumes the intent. Once one is found it is held in opened, and
        // later polls short-circuit instead of asking again and getting null.
        Screen.waitFor(() -> opened[0] != null || (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The pay page is opened as an external view intent, so its data string is the URL the app
        // chose.
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        return opened[0].getDataString();
    }

    /** The invoice id the app keeps under its pending key (bound to the current access token). */
    private static String pendingId(MainActivity a, String key) throws Exception {
        String value = a.secureStore.get(key);
        assertNotNull(key + " not kept", value);
        // parsePendingPayment checks the stored value against the current access token and throws
        // on a mismatch; first is the invoice id the value carries.
        return (String) SavedStateController.parsePendingPayment(value, a.secureStore.get("access_token")).first;
    }

    /**
     * Turns any failure of the store read into an AssertionError, so it can be called as a plain
     * boolean inside waitFor conditions.
     */
    private static boolean kept(MainActivity a, String key) {
        try {
            return a.secureStore.get(key) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The user goes to the provider's app and comes back before paying: onStart's pending check (it holds the gate)
     * finds the invoice still open, clears the hint and checks it again every 2.8 s from then on.
     */
    private static void comeBackUnpaid(ActivityController<MainActivity> c, TicketLock gate, String key) throws Exception {
        MainActivity a = c.get();
        // Stopping and then starting again replays leaving for the pay page and returning.
        c.pause().stop();
        c.start().resume();
        // The counter is read before waiting, so the wait passes only after a new check has taken
        // the gate. held being false then shows that check has finished, and the empty hint shows
        // it cleared the earlier message.
        long before = gate.counter;
        Screen.waitFor(() -> gate.counter > before && !gate.held && a.hintView.getText().length() == 0);
        // The key must still be there, because an open invoice stays pending for the periodic
        // rechecks.
        assertTrue(kept(a, key));
    }

    @Test
    public void buyPlanThenDevicePack() throws Exception {
        // setup runs create, start, resume and visible, so the startup check of onStart is already
        // under way.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TextView plan = a.findViewById(R.id.subscription_text);
        TextView hint = a.hintView;
        String unpaid = a.getString(R.string.status_subscription_required);
        // The flow begins only once startup has settled: splash gone, buy button enabled, the plan
        // line showing the unpaid status, and the purchase gate free.
        Screen.waitFor(() -> a.splashOverlay.getVisibility() != View.VISIBLE && a.purchaseButton.isEnabled()
                && plan.getText().toString().equals(unpaid) && !a.purchaseGate.held);

        // (taps are made while no pending check holds the gate: a tap during one is dropped, as the app means it)
        // plan, then provider: an invoice is created, kept as pending and its pay page opened; it stays unpaid,
        // then expires at the stand-in and the next check drops it with its message
        a.findViewById(R.id.buy_button).performClick();
        // The buy button opens a sheet of plans. Choosing the month plan opens the provider sheet,
        // and choosing the yookassa provider starts invoice creation.
        tap(a.getString(R.string.tariff_month));
        tap(a.getString(R.string.payment_yookassa));
        // While the invoice is being created, the button is disabled and relabelled with the
        // in-progress text.
        assertFalse(a.purchaseButton.isEnabled());
        assertEquals(a.getString(R.string.checkout_in_progress), a.purchaseButton.getText().toString());
        String url = payPage();
        String first = pendingId(a, "pending_payment");
        // The pay URL carries the same id that was kept under the pending key, which ties the
        // opened page to the stored invoice.
        assertEquals("https://yoomoney.ru/checkout/payments/v2/contract?orderId=" + first, url);
        assertEquals(a.getString(R.string.payment_opened, "YooKassa"), hint.getText().toString());
        // Returning before payment must leave the plan line unchanged.
        comeBackUnpaid(c, a.purchaseGate, "pending_payment");
        assertEquals(unpaid, plan.getText().toString());
        // The backend call marks the invoice expired. The next periodic check sees this and drops
        // the pending key with the stale-session message, while the plan stays unpaid.
        assertEquals(200, AppTestRunner.backendCall("POST", "/test/invoices/" + first + "/expire", null));
        Screen.waitFor(() -> a.getString(R.string.payment_session_stale).equals(hint.getText().toString()));
        assertFalse(kept(a, "pending_payment"));
        assertEquals(unpaid, plan.getText().toString());

        // a second invoice, paid through the stand-in's test-only call: the next check applies the new expiry
        long start = System.currentTimeMillis() / 1000;
        // The previous check may still hold the gate, and a tap made then would be dropped.
        Screen.waitFor(() -> !a.purchaseGate.held);
        a.findViewById(R.id.buy_button).performClick();
        tap(a.getString(R.string.tariff_quarter));
        tap(a.getString(R.string.payment_crypto_bot));
        url = payPage();
        String second = pendingId(a, "pending_payment");
        assertEquals("https://t.me/CryptoBot?start=" + second, url);
        comeBackUnpaid(c, a.purchaseGate, "pending_payment");
        assertEquals(unpaid, plan.getText().toString());
        assertEquals(200, AppTestRunner.backendCall("POST", "/test/invoices/" + second + "/pay", null));
        // Both must hold: the check that sees the paid invoice removes the key and refreshes the
        // subscription line.
        Screen.waitFor(() -> !kept(a, "pending_payment") && plan.getText().toString().startsWith("Active until "));
        long until = a.subscription.expiresAt;
        // The quarter plan adds 90 × 86400 = 7 776 000 s. For example, a start of 1 000 000 gives
        // a lower bound of 8 776 000, and the upper bound is the same span added to the time now.
        assertTrue(until >= start + 90 * 86400L && until <= System.currentTimeMillis() / 1000 + 90 * 86400L);
        // The line must be exactly the formatted expiry, not only start with the prefix waited on
        // above.
        assertEquals(a.getString(R.string.active_until, a.formatDate(until)), plan.getText().toString());
        // After a purchase the button becomes a renew button and is enabled again.
        Screen.waitFor(() -> a.getString(R.string.renew_subscription).equals(a.purchaseButton.getText().toString())
                && a.purchaseButton.isEnabled());

        // the device pack from the account sheet goes the same way
        a.findViewById(R.id.account_button).performClick();
        // Waits until the pack button in the account sheet is enabled and the device-pack gate is
        // free, as the plan flow did with the purchase gate.
        Screen.waitFor(() -> Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                a.getString(R.string.device_pack_buy)).isEnabled() && !a.devicePackGate.held);
        tap(a.getString(R.string.device_pack_buy));
        tap(a.getString(R.string.payment_yookassa));
        url = payPage();
        // The device pack keeps its invoice under its own key, separate from the subscription's
        // key.
        String pack = pendingId(a, "pending_device_payment");
        assertEquals("https://yoomoney.ru/checkout/payments/v2/contract?orderId=" + pack, url);
        // This flow's checks take the device-pack gate, not the purchase gate, so that gate is the
        // one watched.
        comeBackUnpaid(c, a.devicePackGate, "pending_device_payment");
        assertEquals(200, AppTestRunner.backendCall("POST", "/test/invoices/" + pack + "/pay", null));
        Screen.waitFor(() -> a.getString(R.string.device_pack_activated).equals(hint.getText().toString()));
        assertFalse(kept(a, "pending_device_payment"));
        // After the paid pack is applied, the device limit must reach 10.
        Screen.waitFor(() -> a.subscription.limits.maxDevices == 10);
    }

    /**
     * Builds an invoice answer with a fixed 32-character lowercase hex id, 30 duration days and
     * fixed expiry numbers. The amount is 100.00 for device_pack_5 and 299.00 otherwise, and
     * payUrl is left out when url is null.
     */
    private static String invoice(String product, String status, String offer, String provider, String url) {
        String amount = "device_pack_5".equals(product) ? "100.00" : "299.00";
        return "{\"paymentId\":\"0123456789abcdef0123456789abcdef\",\"status\":\"" + status + "\",\"amountRub\":\""
                + amount + "\",\"durationDays\":30,\"productCode\":\"" + product + "\",\"offerCode\":\"" + offer
                + "\",\"providerCode\":\"" + provider + "\"" + (url == null ? "" : ",\"payUrl\":\"" + url + "\"")
                + ",\"expiresAt\":1900000000,\"subscriptionUntil\":1800000000,\"extraDevicesUntil\":0}";
    }

    private static Invoice parse(String json) throws Exception {
        // Runs the app's parser, which throws ApiException on answers it refuses.
        return VpnApiClient.parsePayment(new JSONObject(json));
    }

    /**
     * Passes only if the parser throws ApiException with the code response_invalid. The JSON is
     * used as the assertion message, so a failing case names itself.
     */
    private static void rejected(String json) throws Exception {
        try {
            parse(json);
            fail("accepted " + json);
        } catch (ApiException e) {
            assertEquals(json, "response_invalid", e.message);
        }
    }

    /**
     * Returns null when the body is built, or the ApiException message code when the app refuses
     * the arguments.
     */
    private static String bodyError(String product, String offer, String provider) {
        try {
            VpnApiClient.buildPaymentBody(product, offer, provider);
            return null;
        } catch (ApiException e) {
            return e.message;
        }
    }

    /** What the app sends for an invoice (endpoint 15): product, offer and provider codes, and what it refuses. */
    @Test
    public void paymentBody() throws Exception {
        // The three codes are serialised as offerCode, productCode and providerCode. When offer
        // and provider are null, both are left out and only productCode is sent.
        assertEquals("{\"offerCode\":\"quarter\",\"productCode\":\"subscription\",\"providerCode\":\"yookassa\"}",
                VpnApiClient.buildPaymentBody("subscription", "quarter", "yookassa").toString());
        assertEquals("{\"productCode\":\"subscription\"}", VpnApiClient.buildPaymentBody("subscription", null, null).toString());
        assertEquals("{\"productCode\":\"device_pack_5\",\"providerCode\":\"crypto_bot\"}",
                VpnApiClient.buildPaymentBody("device_pack_5", null, "crypto_bot").toString());
        // trial is refused as a product, and the device pack takes no offer. Offers must match a
        // known code exactly, so week and Month are both refused, and unknown providers are
        // refused.
        assertEquals("payment_product_invalid", bodyError("trial", null, "yookassa"));
        assertEquals("offer_invalid", bodyError("device_pack_5", "month", "yookassa"));
        assertEquals("offer_invalid", bodyError("subscription", "week", "yookassa"));
        assertEquals("offer_invalid", bodyError("subscription", "Month", "yookassa"));
        assertEquals("payment_provider_invalid", bodyError("subscription", "year", "paypal"));
    }

    /** The invoice answer's checks: id format, statuses, amounts, the pay URL per provider and status, expiries. */
    @Test
    public void paymentResponse() throws Exception {
        String yoo = "https://yoomoney.ru/checkout/payments/v2/contract?orderId=1";
        // A well-formed active answer maps paymentId, payUrl, offerCode, providerCode and
        // productCode onto id, paymentUrl, period, provider and productId.
        Invoice active = parse(invoice("subscription", "active", "quarter", "yookassa", yoo));
        assertEquals("0123456789abcdef0123456789abcdef", active.id);
        assertEquals(yoo, active.paymentUrl);
        assertEquals("quarter", active.period);
        assertEquals("yookassa", active.provider);
        assertEquals("subscription", active.productId);
        // For a paid subscription, expiresAt takes the subscriptionUntil value 1800000000, not the
        // invoice's own 1900000000.
        assertEquals(1800000000L, parse(invoice("subscription", "paid", "month", "crypto_bot", null)).expiresAt);
        // An expired invoice is sent without a pay URL and parses with paymentUrl null.
        assertNull(parse(invoice("subscription", "expired", "year", "crypto_bot", null)).paymentUrl);
        assertEquals("device_pack_5", parse(invoice("device_pack_5", "active", "device_pack_5", "crypto_bot",
                "https://pay.crypt.bot/invoice/1")).productId);

        // Each rejection below changes one field of this valid answer, so that field is the only
        // cause.
        String good = invoice("subscription", "active", "month", "yookassa", yoo);
        // The id must be exactly 32 lowercase hex characters: uppercase letters fail, and so does
        // dropping one character to leave 31.
        rejected(good.replace("0123456789abcdef\",", "0123456789ABCDEF\","));
        rejected(good.replace("0123456789abcdef\",", "0123456789abcde\","));
        // An unknown status is refused, and amounts need exactly two decimals and no leading zero.
        // Unknown offers and providers are refused, and so is 0 as the invoice expiry.
        rejected(good.replace("\"active\"", "\"pending\""));
        rejected(good.replace("299.00", "299.0"));
        rejected(good.replace("299.00", "0299.00"));
        rejected(good.replace("\"month\"", "\"week\""));
        rejected(good.replace("yookassa", "paypal"));
        rejected(good.replace("1900000000", "0"));
        // An active invoice needs a pay URL trusted for its provider, so another provider's host,
        // a non-443 port, plain http or no URL at all is refused. An expired invoice must carry no
        // URL.
        rejected(invoice("subscription", "active", "month", "yookassa", "https://t.me/CryptoBot?start=1"));
        rejected(invoice("subscription", "active", "month", "yookassa", "https://yoomoney.ru:8443/checkout"));
        rejected(invoice("subscription", "active", "month", "yookassa", "http://yoomoney.ru/checkout"));
        rejected(invoice("subscription", "active", "month", "yookassa", null));
        rejected(invoice("subscription", "expired", "month", "yookassa", yoo));
        // A paid subscription with subscriptionUntil 0 is refused, as is the trial product.
        rejected(invoice("subscription", "paid", "month", "yookassa", null).replace("1800000000", "0"));
        rejected(invoice("trial", "expired", "month", "yookassa", null));
        String pack = invoice("device_pack_5", "paid", "device_pack_5", "crypto_bot", null);
        // A paid device pack with extraDevicesUntil 0 is refused, and a nonzero value makes the
        // same answer pass.
        rejected(pack);
        pack = pack.replace("\"extraDevicesUntil\":0", "\"extraDevicesUntil\":1800000000");
        assertEquals("paid", parse(pack).status);
        // The pack is also held to its amount 100.00, its 30 days and its own offer code.
        rejected(pack.replace("100.00", "200.00"));
        rejected(pack.replace("\"durationDays\":30", "\"durationDays\":31"));
        rejected(pack.replace("\"offerCode\":\"device_pack_5\"", "\"offerCode\":\"month\""));
    }

    /** Pay pages open only on the provider's own hosts, over https on port 443. */
    @Test
    public void trustedPayHosts() {
        assertTrue(PaymentUrls.isTrustedPaymentUrl("yookassa", "https://yoomoney.ru/checkout?orderId=1"));
        // The host compares without case, and an explicit :443 is accepted.
        assertTrue(PaymentUrls.isTrustedPaymentUrl("yookassa", "https://YooMoney.ru:443/checkout"));
        assertTrue(PaymentUrls.isTrustedPaymentUrl("crypto_bot", "https://t.me/CryptoBot?start=1"));
        assertTrue(PaymentUrls.isTrustedPaymentUrl("crypto_bot", "https://telegram.me/CryptoBot"));
        assertTrue(PaymentUrls.isTrustedPaymentUrl("crypto_bot", "https://pay.crypt.bot/invoice/1"));
        // Refused for yookassa: another provider's host, a subdomain, a lookalike suffix, another
        // port, http, user info, a leading space, a URL without a path, empty and null.
        for (String url : new String[] {"https://t.me/CryptoBot", "https://pay.yoomoney.ru/checkout",
                "https://yoomoney.ru.example.com/checkout", "https://yoomoney.ru:8443/checkout", "http://yoomoney.ru/checkout",
                "https://user@yoomoney.ru/checkout", " https://yoomoney.ru/checkout", "https://yoomoney.ru", "", null}) {
            assertFalse(url, PaymentUrls.isTrustedPaymentUrl("yookassa", url));
        }
        assertFalse(PaymentUrls.isTrustedPaymentUrl("crypto_bot", "https://yoomoney.ru/checkout"));
        // For crypto_bot the host must match exactly as well, and an unknown provider trusts no
        // URL.
        assertFalse(PaymentUrls.isTrustedPaymentUrl("crypto_bot", "https://t.me.example.com/CryptoBot"));
        assertFalse(PaymentUrls.isTrustedPaymentUrl("paypal", "https://t.me/CryptoBot"));
    }

    /**
     * Returns the IllegalArgumentException message from parsePendingPayment, or null when the
     * value parses.
     */
    private static String parseError(String pending, String token) {
        try {
            SavedStateController.parsePendingPayment(pending, token);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * The pending key: bound to the access token and the product, matched against the invoice it names, and
     * removed only while it still holds the value that was read.
     */
    @Test
    public void pendingKey() throws Exception {
        String id = "0123456789abcdef0123456789abcdef";
        // The built value ties the id and product to the token. Read back with the same token, it
        // yields that id and product with attached false.
        String key = SavedStateController.buildPaymentToken("token-1", id, "device_pack_5");
        SavedStateController pending = SavedStateController.parsePendingPayment(key, "token-1");
        assertEquals(id, pending.first);
        assertEquals("device_pack_5", pending.second);
        assertFalse(pending.attached);
        // Reading it under another token throws with the credential-mismatch code; a null value
        // reads as null, meaning nothing is pending.
        assertEquals("pending_payment_credential_mismatch", parseError(key, "token-2"));
        assertNull(SavedStateController.parsePendingPayment(null, "token-1"));
        // A bare id carries no token binding. It is accepted under any token, read as a
        // subscription and marked attached.
        SavedStateController bare = SavedStateController.parsePendingPayment(id, "token-2");
        assertEquals("subscription", bare.second);
        assertTrue(bare.attached);
        // The v2 form joins v2, the token's SHA-256 hex and the id with colons. It carries no
        // product and reads as a subscription, and a trailing colon makes it invalid.
        String v2 = "v2:" + SavedStateController.sha256Hex("token-1") + ":" + id;
        assertEquals("subscription", SavedStateController.parsePendingPayment(v2, "token-1").second);
        assertEquals("pending_payment_invalid", parseError(v2 + ":", "token-1"));
        // An unknown product code or an uppercased id also invalidates the value, and
        // buildPaymentToken refuses to write an unknown product at all.
        assertEquals("pending_payment_invalid", parseError(key.replace("device_pack_5", "device_pack_9"), "token-1"));
        assertEquals("pending_payment_invalid", parseError(key.replace(id, id.toUpperCase()), "token-1"));
        try {
            SavedStateController.buildPaymentToken("token-1", id, "trial");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // matchesInvoice compares product, offer and provider with the record. A null offer
        // matches any offer, while any other differing value fails.
        Invoice record = new Invoice(id, "active", "799.00", "https://t.me/x", 1L, "quarter", "crypto_bot", "subscription");
        assertTrue(VpnHelper.matchesInvoice("subscription", "quarter", "crypto_bot", record));
        assertTrue(VpnHelper.matchesInvoice("subscription", null, "crypto_bot", record));
        assertFalse(VpnHelper.matchesInvoice("subscription", "month", "crypto_bot", record));
        assertFalse(VpnHelper.matchesInvoice("subscription", "quarter", "yookassa", record));
        assertFalse(VpnHelper.matchesInvoice("device_pack_5", "quarter", "crypto_bot", record));

        // create alone does not start the activity, so no pending check touches the key here.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        String other = SavedStateController.buildPaymentToken("token-1", id.replace('0', 'f'), "subscription");
        a.secureStore.put("pending_payment", key);
        // removeIfMatches deletes only when the stored value equals the given one. A value for
        // another id, or null, leaves the key in place; the exact value that was read removes it.
        a.removeIfMatches("pending_payment", other);
        assertEquals(key, a.secureStore.get("pending_payment"));
        a.removeIfMatches("pending_payment", null);
        assertEquals(key, a.secureStore.get("pending_payment"));
        a.removeIfMatches("pending_payment", key);
        assertNull(a.secureStore.get("pending_payment"));
    }
}
