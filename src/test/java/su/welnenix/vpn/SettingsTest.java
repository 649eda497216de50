/*
 * Drives the real MainActivity under Robolectric to check that theme, language and split-tunnel
 * exclusions are saved to SharedPreferences, applied at once and still in force after a simulated
 * restart. It also calls the Exclusions and VpnHelper validators directly. Shared helpers install
 * a launcher app in the shadow PackageManager, open the split-tunnel preferences file, tap views
 * found by their text or content description, and wait until the activity has left its splash and
 * holds a subscription. The first test is one ordered chain: each step reads what the steps before
 * it stored, so the steps cannot be moved around freely.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import R.VpnHelper;
import app.billing.RouteDefaults;
import host.ShadowVpnServiceBuilder;
import routing.Exclusions;

/** Theme, language and split tunnelling. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * Package name of the launcher app that the tests install; both the picker's saved set and the
     * VPN builder's disallowed list are checked against it.
     */
    static final String APP = "org.example.browser";

    /** A launcher app the device knows (the picker lists launcher apps; the VPN builder checks the package). */
    static void installLauncherApp(String packageName, String label) {
        Application app = RuntimeEnvironment.getApplication();
        // The package is registered twice: as an installed PackageInfo, so a lookup by package
        // succeeds, and as a ResolveInfo for the MAIN/LAUNCHER intent, so a launcher query returns
        // it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        // The activity name is derived from the package so that each installed app gets its own;
        // nonLocalizedLabel is the text the picker shows and the text that tap() later searches
        // for.
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        launcher.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /**
     * Opens the preferences file the exclusions are saved in, with mode 0 (MODE_PRIVATE), so tests
     * can read or preset excluded_domains and excluded_applications directly.
     */
    static SharedPreferences splitTunnel() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("welnenix_vpn_split_tunnel", 0);
    }

    /** Taps the clickable view that shows this text (a row, a card, a button). */
    static void tap(View root, String text) {
        View view = Screen.find(root, text);
        // The failure message lists every text on screen, so a missing label can be diagnosed from
        // the test output.
        assertNotNull(text + " in " + Screen.texts(root), view);
        // Text usually sits in a non-clickable TextView inside the clickable row, so the loop
        // climbs parents until it reaches one that accepts clicks.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first search that returns the first match, the root included, or null if nothing
     * matches; String.valueOf turns a missing description into the text "null" before the
     * comparison.
     */
    static View byDescription(View root, String description) {
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byDescription(((ViewGroup) root).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static MainActivity ready(ActivityController<MainActivity> controller) throws Exception {
        Screen.waitFor(() -> controller.get().splashOverlay.getVisibility() != View.VISIBLE
                && controller.get().subscription != null);
        return controller.get();
    }

    /**
     * One long scenario: the theme, language, site and app set here are all read back later by the
     * VPN start and by the restart at the end.
     */
    @Test
    public void themeLanguageSitesAndAppsAreSavedAppliedAndKeptOverARestart() throws Exception {
        installLauncherApp(APP, "Example Browser");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ready(controller);

        // theme: dark, saved and applied at once
        a.findViewById(R.id.theme_row).performClick();
        // The theme choices are in a dialog, so the tap searches the latest dialog's decor view,
        // not the activity.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.theme_dark));
        Screen.settle(500);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The activity is fetched from the controller again after the change, because applying a
        // new night mode can replace it; the mask keeps only the night bits of uiMode.
        a = ready(controller);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);

        // language: Russian, saved and handed to the system's per-app locale
        a.findViewById(R.id.language_row).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.language_russian));
        Screen.settle(500);
        a = ready(controller);
        // toLanguageTags joins all set locales, so the single tag "ru" shows exactly one locale
        // was handed over.
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags());

        // split tunnel tab: an invalid site is refused with its message
        a.bottomNav.findViewById(R.id.nav_tunnel).performClick();
        EditText input = a.findViewById(R.id.app_package_input);
        // On the tunnel tab, browse_apps_button with text in the input adds that text as a site; a
        // refused value shows its error on the field and saves nothing.
        input.setText("not a domain");
        a.findViewById(R.id.browse_apps_button).performClick();
        assertEquals(a.getString(R.string.app_package_invalid), String.valueOf(input.getError()));
        // a valid one is added after the one-time warning
        input.setText("Example.COM.");
        a.findViewById(R.id.browse_apps_button).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.excluded_warning_continue_button).performClick();
        assertEquals(Collections.singleton("example.com"), splitTunnel().getStringSet("excluded_domains", null));
        // the warning is not shown a second time; a link is reduced to its host
        input.setText("https://News.Example.org:8443/path?q=1");
        a.findViewById(R.id.browse_apps_button).performClick();
        // Holds when no new dialog was opened, or when one was opened but is not showing.
        assertFalse(ShadowDialog.getLatestDialog() != warning && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(new HashSet<>(Arrays.asList("example.com", "news.example.org")),
                splitTunnel().getStringSet("excluded_domains", null));
        assertNotNull(Screen.find(a.findViewById(R.id.excluded_list), "news.example.org"));
        // the heading counts the listed sites, not the (still empty) excluded apps
        assertEquals(a.getString(R.string.excluded_title, 2),
                ((TextView) a.findViewById(R.id.excluded_title)).getText().toString());
        // and removed again
        byDescription(a.findViewById(R.id.excluded_list),
                a.getString(R.string.excluded_delete_content_description, "news.example.org")).performClick();
        assertEquals(Collections.singleton("example.com"), splitTunnel().getStringSet("excluded_domains", null));
        assertNull(Screen.find(a.findViewById(R.id.excluded_list), "news.example.org"));

        // the app picker lists launcher apps; the chosen one is saved
        a.findViewById(R.id.add_app_button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View pickerView = picker.getWindow().getDecorView();
        // The picker fills its list asynchronously, so the test waits for the label to appear
        // before tapping it.
        Screen.waitFor(() -> Screen.find(pickerView, "Example Browser") != null);
        tap(pickerView, "Example Browser");
        // Apply saves the choice and closes the dialog; the stored set then holds only APP.
        picker.findViewById(R.id.app_picker_apply).performClick();
        assertFalse(picker.isShowing());
        assertEquals(Collections.singleton(APP), splitTunnel().getStringSet("excluded_applications", null));

        // the VPN service, started through its own start path, keeps the saved apps out of the tunnel
        Application app = RuntimeEnvironment.getApplication();
        String config = "{\"outbounds\":[{\"protocol\":\"trojan\",\"tag\":\"proxy\",\"settings\":{\"servers\":"
                + "[{\"address\":\"127.0.0.1\",\"port\":" + System.getProperty("welnenix.linkPort")
                + ",\"password\":\"p\"}]}}]}";
        // startVpn does not run the service in the test; it records start intents, so the loop
        // skips other started services until it reaches the one for XrayVpnService.
        XrayVpnService.startVpn(app, config, RouteDefaults.defaultRoutes, 7L);
        Intent start = shadowOf(app).getNextStartedService();
        while (!XrayVpnService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Create, one start command and destroy run the service's start path once; the VPN it
        // builds is captured by ShadowVpnServiceBuilder.latest().
        Robolectric.buildService(XrayVpnService.class, start).create().startCommand(0, 1).destroy();
        List<String> disallowed = ShadowVpnServiceBuilder.latest().disallowedApplications;
        // The app's own package is disallowed together with the saved APP; the lists are compared
        // as sets so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(app.getPackageName(), APP)), new HashSet<>(disallowed));

        // a restart: the process starts without AppCompat's night mode; WelnenixVpnApp applies the stored one
        controller.pause().stop().destroy();
        // Setting follow-system imitates a fresh process; rerunning WelnenixVpnApp.onCreate must
        // bring back dark mode from storage.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        a.welnenixApp.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // the system applies the app's locale to the new activity's configuration (API 33+)
        RuntimeEnvironment.setQualifiers("+ru");
        MainActivity again = ready(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // The labels are matched as literal Russian strings, which shows both that the ru
        // resources are in use and that the stored theme is dark.
        assertEquals("Тёмная", again.themeLabel.getText().toString());
        assertEquals("Русский", again.languageLabel.getText().toString());
        assertTrue(Screen.texts(again.bottomNav).contains("Исключения"));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, again.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        again.bottomNav.findViewById(R.id.nav_tunnel).performClick();
        // The site saved before the restart is listed again, read back from storage.
        Screen.waitFor(() -> Screen.find(again.findViewById(R.id.excluded_list), "example.com") != null);
    }

    /** Routing.Exclusions and VpnHelper's validators: normalisation, strict and lenient, the 64-domain limit. */
    @Test
    public void domainsAndPackagesAreNormalisedAndLimited() {
        // Strict mode trims, lowercases, drops the trailing dot, converts the non-ASCII name to
        // its ASCII form and merges duplicates in a sorted TreeSet, so three inputs give two
        // entries.
        assertEquals(new TreeSet<>(Arrays.asList("example.com", "xn--e1afmkfd.xn--p1ai")),
                Exclusions.normalizeDomains(Arrays.asList(" Example.COM. ", "пример.рф", "example.com"), true));
        // Each value must make strict mode throw: a single label, empty labels, a hyphen at a
        // label's edge, an IP address, a slash, a space, a wildcard, user info, an empty string
        // and a port; fail(bad) names any value that was accepted.
        for (String bad : new String[] {"localhost", ".example.com", "a..b", "-a.com", "a-.com", "1.2.3.4", "a/b.com",
                "a b.com", "*.example.com", "user@example.com", "", "example.com:80"}) {
            try {
                Exclusions.normalizeDomains(Collections.singletonList(bad), true);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Lenient mode skips an invalid entry instead of throwing.
        assertEquals(Collections.singleton("ok.org"), Exclusions.normalizeDomains(Arrays.asList("ok.org", "bad..org"), false));
        // links: http(s) only, the host is kept; user info, empty and zero ports are refused
        assertEquals("sub.example.com", VpnHelper.extractHost("HTTPS://Sub.Example.com:443/x"));
        // A value without a scheme is taken as a bare host after trimming.
        assertEquals("example.com", VpnHelper.extractHost(" example.com "));
        // Only http and https links are accepted; user info, an empty port, port 0 and port 70000
        // (above 65535) are refused.
        for (String bad : new String[] {"ftp://example.com", "https://u@example.com", "https://example.com:",
                "https://example.com:0", "https://example.com:70000"}) {
            try {
                VpnHelper.extractHost(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // packages
        assertEquals(new TreeSet<>(Arrays.asList("app", "com.example.app")),
                Exclusions.normalizeApplications(Arrays.asList(" com.example.app ", "app"), true));
        // A single segment such as "app" is allowed, but empty segments, a leading or trailing
        // dot, a segment starting with a digit, a hyphen and a blank value are refused.
        for (String bad : new String[] {"com..app", ".com.app", "com.app.", "1com.app", "com.a-b", " "}) {
            try {
                Exclusions.normalizeApplications(Collections.singletonList(bad), true);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Lenient mode drops invalid names and null entries and keeps the rest.
        assertEquals(Collections.singleton("com.ok"), Exclusions.normalizeApplications(Arrays.asList("com.ok", "com..bad", null), false));

        // at most 64 domains: strict refuses the 65th, lenient keeps the first 64 in order
        List<String> many = new java.util.ArrayList<>();
        for (int i = 0; i < 65; i++) {
            // %02d pads to two digits, so input order and sorted order agree: site00.com through
            // site64.com.
            many.add(String.format("site%02d.com", i));
        }
        try {
            Exclusions.normalizeDomains(many, true);
            fail("65 domains");
        } catch (IllegalArgumentException expected) {
        }
        // Lenient mode keeps the first 64 in input order, site00 to site63, so last() is
        // site63.com and site64.com is left out.
        TreeSet<String> kept = Exclusions.normalizeDomains(many, false);
        assertEquals(64, kept.size());
        assertEquals("site63.com", kept.last());
    }

    /** The panel refuses a 65th site with its message and saves nothing; a stored unknown language is dropped at start. */
    @Test
    public void theSixtyFifthSiteIsRefusedAndAnUnknownLanguageIsDroppedAtStart() throws Exception {
        // Fills the store with exactly 64 sites, the limit, before the app starts; only the count
        // matters here.
        Set<String> full = new HashSet<>();
        for (int i = 0; i < 64; i++) {
            full.add("site" + i + ".com");
        }
        splitTunnel().edit().putStringSet("excluded_domains", full).commit();
        SharedPreferences display = RuntimeEnvironment.getApplication().getSharedPreferences("welnenix_vpn_display", 0);
        // An unsupported language and an unsupported theme are stored, so the app start must deal
        // with both.
        display.edit().putString("language", "de").putString("theme", "sepia").commit();
        ((WelnenixVpnApp) RuntimeEnvironment.getApplication()).onCreate();
        // onCreate removes the unknown language key, and the unknown theme leaves night mode at
        // follow-system.
        assertFalse(display.contains("language"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        MainActivity a = ready(Robolectric.buildActivity(MainActivity.class).setup());
        // Marks the one-time warning as accepted, so the add goes straight to the limit check
        // instead of opening the dialog.
        a.exclusionPanel.prefs.prefs.edit().putBoolean("shared_address_warning_accepted", true).commit();
        EditText input = a.findViewById(R.id.app_package_input);
        input.setText("one-more.com");
        a.findViewById(R.id.browse_apps_button).performClick();
        // The plural resource gets 64 both as the quantity and as the format argument.
        assertEquals(a.getResources().getQuantityString(R.plurals.app_excluded_limit_error, 64, 64),
                String.valueOf(input.getError()));
        // Nothing is saved and the input keeps its text, so the value can still be edited.
        assertEquals(full, splitTunnel().getStringSet("excluded_domains", null));
        assertEquals("one-more.com", input.getText().toString());
    }
}
