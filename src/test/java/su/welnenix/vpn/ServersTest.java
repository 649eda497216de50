/*
 * Tests the server list, server choice, ping rounds and the speed test on the running app under
 * Robolectric, and tests the ranking helper directly. start brings an activity up and waits for a
 * loaded catalog. sheet, card and rows read the newest bottom sheet, and findEdit locates its
 * search field. Some tests overwrite the activity's executor, rotationOffset or serverCatalog
 * fields to drive pingServers and the list with known data.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import R.VpnHelper;
import app.billing.Reading;
import app.billing.ServerEntry;
import app.billing.ServerSelectTask;
import catalog.ServerCatalog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The server list, its search and the choice of a server; the server pings; the speed test. */
@RunWith(AppTestRunner.class)
public class ServersTest {

    /**
     * setup runs the full lifecycle, and the wait makes every test start with the splash gone and
     * a catalog loaded.
     */
    static MainActivity start(ActivityController<MainActivity> controller) throws Exception {
        MainActivity a = controller.setup().get();
        Screen.waitFor(() -> a.splashOverlay.getVisibility() != View.VISIBLE && a.serverCatalog != null);
        return a;
    }

    /**
     * The decor view of the newest dialog, which is the sheet the last tap opened.
     */
    static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The card of a server row: title TextView -> texts column -> row -> card. */
    static View card(View sheet, String title) {
        TextView t = Screen.find(sheet, title);
        assertNotNull(title, t);
        // The three parent steps follow the row layout described above, so a change to that layout
        // breaks this lookup.
        return (View) t.getParent().getParent().getParent();
    }

    @Test
    public void listSearchChooseKeepPingAndSpeedTest() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = start(first);
        // a ping round: one server of each group is measured and its reading shown on the card
        Screen.waitFor(() -> a.serverInfoView.getText().toString().contains(" ms \u00b7 "));
        assertEquals("Automatic", a.serverNameView.getText().toString());
        assertTrue(a.serverInfoView.getText().toString(),
                a.serverInfoView.getText().toString().matches("Amsterdam 1 \u00b7 Amsterdam, Netherlands \u00b7 \\d+ ms \u00b7 [\\d.]+ Mbit/s"));
        Reading firstReading = a.serverReadings.get("nl-ams-1");
        // Servers of one group share a single Reading object, measured once for the whole group.
        assertSame(firstReading, a.serverReadings.get("nl-ams-2"));
        assertNotNull(a.serverReadings.get("fi-hel-1"));
        // the next round comes 60 s later
        assertTrue(a.mainHandler.hasCallbacks(a.pingRoundTask));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Screen.waitFor(() -> a.serverReadings.get("nl-ams-1") != firstReading);
        assertTrue(a.serverReadings.get("nl-ams-1").measuredAt >= firstReading.measuredAt + 60000);

        // the server card opens the list: "Automatic" and the stand-in's servers by country, with a search field
        a.findViewById(R.id.server_card).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BottomSheetDialog && dialog.isShowing());
        // The count is the size of the catalog the test backend serves. Country headers appear in
        // upper case before each country's servers.
        assertTrue(Screen.texts(sheet()).contains("14 servers available"));
        assertEquals(List.of("NETHERLANDS", "Amsterdam 1", "Amsterdam 2", "Rotterdam 1", "GERMANY", "Frankfurt 1",
                "Frankfurt 2", "Berlin 1", "FINLAND", "Helsinki 1", "Helsinki 2", "POLAND", "Warsaw 1", "Warsaw 2", "LATVIA",
                "Riga 1", "Riga 2", "UNITED STATES", "New York 1", "New York 2"), rows());

        // the sheet's search field narrows the list by city; a query with no match shows "Nothing found"
        EditText search = findEdit(sheet());
        assertEquals("Search by country or city", search.getHint().toString());
        // A query with no match leaves only the Nothing found row. A partial lower-case city keeps
        // just the matching rows and their country header.
        search.setText("no such place");
        assertEquals(List.of("Nothing found"), rows());
        search.setText("frank");
        assertEquals(List.of("GERMANY", "Frankfurt 1", "Frankfurt 2"), rows());

        // choosing a found server saves it and shows it on the card
        card(sheet(), "Frankfurt 2").performClick();
        Screen.waitFor(() -> "Frankfurt 2".equals(a.serverNameView.getText().toString()));
        assertFalse(dialog.isShowing());
        assertEquals("de-fra-2", a.selectedServerId);
        // The confirmation is a view in the activity's window, found by its text.
        assertTrue(Screen.texts(a.getWindow().getDecorView()).contains("Server saved"));

        // kept across a restart
        first.pause().stop().destroy();
        MainActivity b = start(Robolectric.buildActivity(MainActivity.class));
        Screen.waitFor(() -> "Frankfurt 2".equals(b.serverNameView.getText().toString()));
        assertEquals("de-fra-2", b.selectedServerId);
        b.findViewById(R.id.server_card).performClick();
        View checked = card(sheet(), "Frankfurt 2");
        // In the reopened list, the saved server's card is shown checked.
        assertTrue(((com.google.android.material.card.MaterialCardView) checked).isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        // the speed test from the settings row shows its result
        b.findViewById(R.id.diagnostics_row).performClick();
        View speed = sheet();
        assertNotNull(Screen.find(speed, a.getString(R.string.network_test)));
        // The test runs in the background. The wait ends once the result line appears, and that
        // line must give ping and download on two lines.
        Screen.waitFor(() -> Screen.texts(speed).stream().anyMatch(s -> s.startsWith("Ping: ")));
        String result = Screen.texts(speed).stream().filter(s -> s.startsWith("Ping: ")).findFirst().get();
        assertTrue(result, result.matches("Ping: \\d+ ms\nDownload: [\\d.]+ Mbit/s"));
        // The running flag has been cleared by the time the result is shown.
        assertFalse(b.networkTestRunning.get());
    }

    static ServerEntry server(String id, String name, String location, String country, String group) {
        return new ServerEntry(id, name, location, country, group);
    }

    /** Fresh readings first, by lower ping then higher speed; the rest keep the recommended-first catalog order. */
    @Test
    public void autoRanksServersByFreshReadings() {
        // A reading counts as fresh when its age is between 0 and 120000 ms inclusive and its ping
        // is nonzero. So a, at exactly 120000 ms, counts; e at 120001 ms, f with ping 0 and g from
        // the future do not.
        long now = 1_000_000;
        // The first argument, b, is the recommended server and leads the catalog order for the
        // servers that are not ranked.
        ServerCatalog catalog = new ServerCatalog("b", List.of(server("a", "A", "", "", ""), server("b", "B", "", "", ""),
                server("c", "C", "", "", ""), server("d", "D", "", "", ""), server("e", "E", "", "", ""),
                server("f", "F", "", "", ""), server("g", "G", "", "", "")));
        HashMap<String, Reading> readings = new HashMap<>();
        readings.put("a", new Reading(80, 10.0, now - 120_000)); // just fresh: two minutes old
        readings.put("c", new Reading(40, 5.0, now));
        readings.put("d", new Reading(40, 20.0, now - 1000)); // same ping as c, faster download
        readings.put("e", new Reading(10, 50.0, now - 120_001)); // stale
        readings.put("f", new Reading(0, 50.0, now)); // no ping measured
        readings.put("g", new Reading(5, 50.0, now + 1)); // taken "after" now
        // d and c tie at 40 ms, and d wins with 20.0 over 5.0 Mbit/s; a follows at 80 ms. The rest
        // keep the order b, e, f, g. A specific choice yields just that id, and with no catalog or
        // an empty one, auto yields only auto.
        assertEquals(List.of("d", "c", "a", "b", "e", "f", "g"), VpnHelper.buildServerCandidates("auto", catalog, readings, now));
        assertEquals(List.of("b", "a", "c", "d", "e", "f", "g"),
                VpnHelper.buildServerCandidates("auto", catalog, new HashMap<>(), now));
        assertEquals(List.of("e"), VpnHelper.buildServerCandidates("e", catalog, readings, now));
        assertEquals(List.of("auto"), VpnHelper.buildServerCandidates("auto", null, readings, now));
        assertEquals(List.of("auto"), VpnHelper.buildServerCandidates("auto", new ServerCatalog("b", List.of()), readings, now));
    }

    /** At most 12 groups (servers sharing a diagnostics URL) are measured per round, rotating through all. */
    @Test
    public void pingRoundsRotateThroughGroups() throws Exception {
        MainActivity a = start(Robolectric.buildActivity(MainActivity.class));
        List<Runnable> queued = new ArrayList<>();
        // The recording executor keeps each submitted task instead of running it, so the batch a
        // round would measure can be inspected.
        a.executor = new AbstractExecutorService() {
            public void execute(Runnable r) { queued.add(r); }
            public void shutdown() { }
            public List<Runnable> shutdownNow() { return List.of(); }
            public boolean isShutdown() { return false; }
            public boolean isTerminated() { return false; }
            public boolean awaitTermination(long t, TimeUnit u) { return false; }
        };
        List<ServerEntry> twenty = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            twenty.add(server("s" + i, "S" + i, "", "", "https://g" + i + ".example"));
        }
        // Offset 15 over 20 groups takes 12 that wrap from 15 round to 6 and moves the offset to
        // (15 + 12) mod 20 = 7. The next round takes 7 to 18 and leaves the offset at 19.
        a.rotationOffset = 15;
        a.pingServers("token", new ServerCatalog("s0", twenty));
        assertEquals(List.of(15, 16, 17, 18, 19, 0, 1, 2, 3, 4, 5, 6), groupsOf(queued, a, twenty));
        assertEquals(7, a.rotationOffset);
        a.pingServers("token", new ServerCatalog("s0", twenty));
        assertEquals(List.of(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18), groupsOf(queued, a, twenty));
        assertEquals(19, a.rotationOffset);

        // few groups: all are measured each round, the first server of each stands for the group
        List<ServerEntry> five = List.of(server("a1", "", "", "", "https://a"), server("b1", "", "", "", "https://b"),
                server("a2", "", "", "", "https://a"), server("c1", "", "", "", ""), server("c2", "", "", "", ""),
                server("e1", "", "", "", "https://e"), server("f1", "", "", "", "https://f"));
        // There are five groups in catalog order: a, b, default (c1 and c2 have empty URLs), e, f.
        // All five fit in one round, so the batch starts at offset 3 and wraps, and the offset is
        // left unchanged.
        a.rotationOffset = 3;
        a.pingServers("token", new ServerCatalog("a1", five));
        ServerSelectTask task = (ServerSelectTask) queued.remove(0);
        List<String> batch = new ArrayList<>();
        // Each entry's key is the group's diagnostics URL, and its value is the group's servers in
        // catalog order.
        for (Map.Entry<String, List<ServerEntry>> group : (List<Map.Entry<String, List<ServerEntry>>>) task.servers) {
            batch.add(group.getKey() + "=" + group.getValue().stream().map(s -> s.id).toList());
        }
        assertEquals(List.of("https://e=[e1]", "https://f=[f1]", "https://a=[a1, a2]", "https://b=[b1]", "default=[c1, c2]"), batch);
        assertEquals(3, a.rotationOffset);
    }

    /**
     * Takes the single queued task, checks that its kind is 1 and that it carries the current ping
     * session, and maps each group to the catalog index of its first server.
     */
    static List<Integer> groupsOf(List<Runnable> queued, MainActivity a, List<ServerEntry> servers) {
        assertEquals(1, queued.size());
        ServerSelectTask task = (ServerSelectTask) queued.remove(0);
        assertEquals(1, task.kind);
        assertEquals(a.pingSession.get(), task.timestamp);
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<String, List<ServerEntry>> group : (List<Map.Entry<String, List<ServerEntry>>>) task.servers) {
            out.add(servers.indexOf(group.getValue().get(0)));
        }
        return out;
    }

    /** Up to 12 servers are listed plainly; past 12 the sheet has a search field: name or location, any case, trimmed; grouped by country. */
    @Test
    public void searchMatchesNameOrLocationAndGroupsByCountry() throws Exception {
        MainActivity a = start(Robolectric.buildActivity(MainActivity.class));
        // The catalog is replaced directly, so the sheet is built from these thirteen entries
        // instead of the loaded ones.
        a.serverCatalog = new ServerCatalog("nl-1", List.of(server("nl-1", "Amsterdam 1", "Amsterdam, Netherlands", "NL", ""),
                server("nl-2", "Amsterdam 2", "Amsterdam, Netherlands", "NL", ""),
                server("nl-3", "Rotterdam", "Rotterdam, Netherlands", "NL", ""),
                server("de-1", "Frankfurt 1", "Frankfurt am Main, Germany", "DE", ""),
                server("de-2", "Berlin", "Berlin, Germany", "DE", ""),
                server("fi-1", "Helsinki", "Helsinki, Finland", "FI", ""),
                server("se-1", "Stockholm", "Stockholm, Sweden", "SE", ""),
                server("pl-1", "Warsaw", "Warsaw, Poland", "PL", ""),
                server("us-1", "New York", "New York, United States", "US", ""),
                server("us-2", "Dallas", "Dallas, United States", "US", ""),
                server("jp-1", "Tokyo", "Tokyo, Japan", "JP", ""),
                server("x-1", "Frankfurt 3", "Main", "", ""),
                server("x-2", "Relay", "Somewhere", "", "")));
        List<ServerEntry> thirteen = (List<ServerEntry>) a.serverCatalog.servers;
        a.serverCatalog = new ServerCatalog("nl-1", thirteen.subList(0, 12));
        a.findViewById(R.id.server_card).performClick();
        // With the first twelve servers there is no search field, and 19 rows are listed: the
        // twelve servers and their seven headers.
        assertNull("no search field for 12 servers", findEdit(sheet()));
        assertEquals(19, rows().size());
        ShadowDialog.getLatestDialog().dismiss();
        a.serverCatalog = new ServerCatalog("nl-1", thirteen);
        a.findViewById(R.id.server_card).performClick();
        EditText search = findEdit(sheet());
        assertNotNull("a search field for 13 servers", search);
        // With thirteen servers the search field appears, and the server with no country and an
        // unmatched location is listed under OTHER.
        assertEquals(List.of("NETHERLANDS", "Amsterdam 1", "Amsterdam 2", "Rotterdam", "GERMANY", "Frankfurt 1", "Berlin",
                "Frankfurt 3", "FINLAND", "Helsinki", "SWEDEN", "Stockholm", "POLAND", "Warsaw", "UNITED STATES", "New York",
                "Dallas", "JAPAN", "Tokyo", "OTHER", "Relay"), rows());
        // The query is trimmed and compared without case. A country name matches that country's
        // servers, and frankfurt finds both Frankfurt rows.
        search.setText("  AMSTER ");
        assertEquals(List.of("NETHERLANDS", "Amsterdam 1", "Amsterdam 2"), rows());
        search.setText("germany");
        assertEquals(List.of("GERMANY", "Frankfurt 1", "Berlin"), rows());
        search.setText("frankfurt");
        assertEquals(List.of("GERMANY", "Frankfurt 1", "Frankfurt 3"), rows());
        // A blank query counts as empty and brings back all 21 rows.
        search.setText("   ");
        assertEquals(21, rows().size());
    }

    /** The list's texts after the "Automatic" card, without the subtitles. */
    static List<String> rows() {
        // Skips Automatic and the one text after it, then drops every text containing the
        // middle-dot separator.
        List<String> shown = Screen.texts(sheet());
        return shown.subList(shown.indexOf("Automatic") + 2, shown.size()).stream()
                .filter(s -> !s.contains(" \u00b7 ")).toList();
    }

    /** A stored choice the catalog no longer has falls back to "Automatic" and is forgotten. */
    @Test
    public void storedServerMissingFromCatalogFallsBackToAutomatic() throws Exception {
        WelnenixVpnApp app = (WelnenixVpnApp) RuntimeEnvironment.getApplication();
        // The stored id is absent from the catalog. Startup must therefore fall back to auto and
        // remove the stored key.
        app.secureStore.put("selected_server", "se-sto-1");
        MainActivity a = start(Robolectric.buildActivity(MainActivity.class));
        assertEquals("auto", a.selectedServerId);
        assertEquals("Automatic", a.serverNameView.getText().toString());
        assertNull(app.secureStore.get("selected_server"));
    }

    /**
     * Depth-first search for the first shown EditText, or null when the sheet has none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText && v.isShown()) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
