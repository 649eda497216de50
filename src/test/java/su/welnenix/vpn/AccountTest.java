package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import R.VpnHelper;
import app.billing.ApiException;
import app.billing.Invoice;
import app.billing.DialogTask;
import app.billing.TicketLock;
import app.billing.VpnApiClient;

/** The account sheet, its devices, invites, joining with a code and restoring access. */
@RunWith(AppTestRunner.class)
public class AccountTest {
    static final String RECOVERY = "[0-9A-F]{6}(?:-[0-9A-F]{6}){3}";
    static final String PAIRING = "[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}(?:-[23456789ABCDEFGHJKMNPQRSTVWXYZ]{4}){4}";

    static MainActivity start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.waitFor(() -> a.splashOverlay.getVisibility() != View.VISIBLE && a.subscription != null);
        return a;
    }

    /** A month paid through the stand-in's test-only call on an invoice made with the app's own client. */
    static void pay(MainActivity a, String token) throws Exception {
        Invoice invoice = VpnApiClient.parsePayment(a.apiClient.sendRequest("POST", "/v1/invoices", token,
                VpnApiClient.buildPaymentBody("subscription", "month", "crypto_bot"), null));
        assertEquals(200, AppTestRunner.backendCall("POST", "/test/invoices/" + invoice.id + "/pay", null));
    }

    static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static boolean shows(View root, String regex) {
        return Screen.texts(root).stream().anyMatch(t -> t.matches(regex));
    }

    static String stored(MainActivity a, String key) {
        try {
            return a.secureStore.get(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first shown view of this type, with this text if given (a sheet's title may carry a button's text). */
    static <T extends View> T first(View root, Class<T> type, String... text) {
        if (root.isShown() && type.isInstance(root) && (text.length == 0 || text[0].equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Button button(View root, String text) {
        return first(root, Button.class, text);
    }

    @Test
    public void accountSheetDevicesInviteJoinAndRestore() throws Exception {
        MainActivity a = start();
        pay(a, stored(a, "access_token"));
        a.requestSubscriptionRefresh();
        Screen.waitFor(() -> a.subscription != null && a.subscription.active);
        String recovery = a.secureStore.get("recovery_code");
        assertTrue(recovery, recovery.matches(RECOVERY));

        // the settings row opens the account sheet: account, plan, recovery code, the device list
        a.findViewById(R.id.settings_account).performClick();
        Dialog account = ShadowDialog.getLatestDialog();
        Screen.waitFor(() -> Screen.texts(sheet()).contains(recovery) && Screen.texts(sheet()).contains("This device"));
        assertTrue(Screen.texts(sheet()).containsAll(java.util.List.of("Plan: Plus", "Devices: 1 of 5")));

        // the copy button next to the code puts it on the clipboard
        View card = (View) Screen.find(sheet(), recovery).getParent();
        first(card, MaterialButton.class).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(recovery, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // an invite shows a pairing code with its expiry
        button(sheet(), "Invite a device").performClick();
        Screen.waitFor(() -> shows(sheet(), PAIRING));
        assertTrue(shows(sheet(), "Valid until .*"));

        // a wrong invite code gets the backend's answer under the field
        button(sheet(), "Join with an invite code").performClick();
        Dialog join = ShadowDialog.getLatestDialog();
        assertNotEquals(account, join);
        first(sheet(), EditText.class).setText("ABCD-EFGH");
        button(sheet(), "Activate").performClick();
        TextInputLayout field = first(sheet(), TextInputLayout.class);
        assertEquals("Enter the code as XXXX-XXXX-XXXX-XXXX-XXXX", field.getError().toString());
        first(sheet(), EditText.class).setText("abcd efgh jkmn pqrs tvwx");
        button(sheet(), "Activate").performClick();
        Screen.waitFor(() -> field.getError() != null && !field.getError().toString().startsWith("Enter"));
        assertEquals("Invalid or expired invite code", field.getError().toString());
        join.dismiss();

        // restoring: a malformed code is refused, the stored one signs in again with a new token
        button(account.getWindow().getDecorView(), "Restore access").performClick();
        first(sheet(), EditText.class).setText("12345");
        button(sheet(), "Restore access").performClick();
        Screen.settle(300);
        assertEquals("Invalid recovery code", a.hintView.getText().toString());
        String oldToken = a.secureStore.get("access_token");
        a.findViewById(R.id.account_button).performClick();
        button(sheet(), "Restore access").performClick();
        first(sheet(), EditText.class).setText(recovery.toLowerCase());
        button(sheet(), "Restore access").performClick();
        Screen.waitFor(() -> !oldToken.equals(stored(a, "access_token")));
        // the new token is the session's: the subscription is fetched again with it
        Screen.waitFor(() -> a.subscription != null && a.subscription.active && !a.welnenixApp.tokenGate.closed);
        assertEquals(recovery, stored(a, "recovery_code"));
    }

    @Test
    public void joiningWithAnInviteTakesTheAccountsPlan() throws Exception {
        MainActivity a = start();
        // another device owns a paid account and invites this one (the test's own calls, through the app's client)
        String owner = a.apiClient.registerDevice(UUID.randomUUID().toString(), "Owner phone").baseUrl;
        pay(a, owner);
        String code = (String) a.apiClient.createDeviceInvite(owner).next;
        a.findViewById(R.id.settings_account).performClick();
        Dialog account = ShadowDialog.getLatestDialog();
        Screen.waitFor(() -> Screen.texts(sheet()).contains("This device"));
        button(sheet(), "Join with an invite code").performClick();
        first(sheet(), EditText.class).setText(code.toLowerCase().replace("-", " "));
        button(sheet(), "Activate").performClick();
        Screen.waitFor(() -> !account.isShowing());
        assertEquals("This device has joined the account", a.hintView.getText().toString());
        // the refresh asked for on joining brings the account's plan, with this device as a member
        Screen.waitFor(() -> a.subscription != null && a.subscription.active);
        assertFalse(a.subscription.limits.owner);
        assertEquals(2, a.subscription.limits.usedDevices);
    }

    @Test
    public void codeFormats() throws Exception {
        // the invite code is regrouped as the user may type it: case, spaces and dashes don't matter
        assertEquals("ABCD-EFGH-JKMN-PQRS-TVWX", VpnHelper.formatActivationCode(" abcd efgh-jkmn pqrstvwx "));
        assertEquals("ABCD-EFGH-JKMN-PQRS-TVWX", VpnHelper.formatActivationCode("abcde-fghj-kmnp-qrst-vwx"));
        assertEquals("ABCDEFGHJKMNPQRSTVW", VpnHelper.formatActivationCode(" abcdefghjkmnpqrstvw"));
        assertEquals("", VpnHelper.formatActivationCode(null));
        // a client pointed nowhere: what it refuses never goes out, what it accepts fails on the network
        VpnApiClient nowhere = new VpnApiClient("https://127.0.0.1:1", "test");
        for (String code : new String[] {"ABCD-EFGH-JKMN-PQRS-TVW0", "ABCD-EFGH-JKMN-PQRS-TVWI", "ABCD-EFGH-JKMN-PQRS-TVWU",
                "ABCD-EFGH-JKMN-PQRS", "ABCD-EFGH-JKMN-PQRS-TVWXY"}) {
            assertEquals(code, "pairing_code_invalid", refusal(() -> nowhere.redeemDeviceInvite("t", code)));
        }
        assertEquals("network_unavailable", refusal(() -> nowhere.redeemDeviceInvite("t", "23456789abcdefghjkmn")));
        String install = UUID.randomUUID().toString();
        for (String code : new String[] {"0A1B2C-3D4E5F-6A7B8C-9D0E1", "0A1B2G-3D4E5F-6A7B8C-9D0E1F",
                "0A1B2C3D4E5F6A7B8C9D0E1F", "0A1B2C-3D4E5F-6A7B8C-9D0E1F-000000"}) {
            assertEquals(code, "recovery_code_invalid", refusal(() -> nowhere.recoverDevice(code, install, "phone")));
        }
        assertEquals("network_unavailable", refusal(() -> nowhere.recoverDevice(" 0a1b2c-3d4e5f-6a7b8c-9d0e1f ", install, "phone")));
    }

    interface Call {
        void run() throws Exception;
    }

    static String refusal(Call call) {
        try {
            call.run();
        } catch (ApiException e) {
            return e.message;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("accepted");
    }

    @Test
    public void gateTicketsAndStaleSheets() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.settings_account).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        String recovery = stored(a, "recovery_code");
        Screen.waitFor(() -> Screen.texts(sheet()).contains(recovery) && Screen.texts(sheet()).contains("This device"));
        long session = a.welnenixApp.tokenGate.currentToken();
        String token = stored(a, "access_token");

        // one device-list ticket at a time: a busy gate answers 0, and a join needing it says so
        TicketLock gate = a.deviceListGate;
        assertFalse(gate.held);
        long ticket = gate.acquire();
        assertEquals(0L, gate.acquire());
        button(sheet(), "Join with an invite code").performClick();
        first(sheet(), EditText.class).setText("ABCD-EFGH-JKMN-PQRS-TVWX");
        button(sheet(), "Activate").performClick();
        assertEquals("Another request is in progress. Please wait.", first(sheet(), TextInputLayout.class).getError().toString());
        // closing the join sheet releases the gate: the ticket out is stale
        ShadowDialog.getLatestDialog().dismiss();
        Screen.settle(300);
        assertFalse(gate.held);
        assertFalse(a.isDialogValid(sheet, ticket, session, token));
        // a result is applied once, by its ticket, to the sheet and session it was asked for
        ticket = gate.acquire();
        assertTrue(a.isDialogValid(sheet, ticket, session, token));
        assertFalse(gate.held);
        assertFalse(a.isDialogValid(sheet, ticket, session, token));
        long second = gate.acquire();
        assertEquals(ticket + 1, second);
        assertFalse(a.isDialogValid(sheet, second, session + 1, token));
        assertFalse("the stale result still gave its ticket back", gate.held);
        // release() (onStop, a restore) makes every ticket out stale
        long third = gate.acquire();
        gate.release();
        assertFalse(a.isDialogValid(sheet, third, session, token));
        assertEquals(third + 2, gate.acquire());
        gate.release();

        // the recovery section is filled only for the latest sheet of the live session
        LinearLayout section = (LinearLayout) Screen.find(sheet.getWindow().getDecorView(), recovery).getParent().getParent().getParent();
        long dialogToken = a.accountDialogSession.get();
        new DialogTask(a, sheet, dialogToken - 1, session, section, "stale").run();
        new DialogTask(a, sheet, dialogToken, session + 1, section, "stale").run();
        assertFalse(Screen.texts(section).contains("stale"));
        new DialogTask(a, sheet, dialogToken, session, section, "fresh").run();
        assertTrue(Screen.texts(section).contains("fresh"));
        // a closed sheet takes no results, and the next sheet is another one
        sheet.dismiss();
        Screen.settle(300);
        assertFalse(a.isDialogValid(sheet, gate.acquire(), session, token));
        a.findViewById(R.id.account_button).performClick();
        BottomSheetDialog next = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(sheet, next);
        assertEquals("closing and opening each count", dialogToken + 2, a.accountDialogSession.get());
        Screen.waitFor(() -> Screen.texts(sheet()).contains("This device"));
        new DialogTask(a, sheet, a.accountDialogSession.get(), session, section, "old sheet").run();
        assertFalse(Screen.texts(section).contains("old sheet"));
    }
}
