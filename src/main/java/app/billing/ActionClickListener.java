/*
 * Handles three kinds of clicks, chosen by mode: mode 0 copies a payment link to the clipboard,
 * mode 1 copies a device identifier, and any other mode removes one domain from the exclusion
 * settings. Owner and payload are typed Object and cast for each mode, so a caller must pair the
 * mode with a matching owner and payload or the cast throws ClassCastException. A removal reads
 * the panel's current exclusions and writes both sets back to shared preferences; on success it
 * redraws the panel and asks its listener to restart.
 */
package app.billing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;

import routing.Exclusions;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object payload;

    public ActionClickListener(Object owner, int mode, Object payload) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                // The link is read from the payload's next field, and the clip label comes from a
                // string resource.
                String link = (String) ((LongBitSet) payload).next;
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.action_payment_session), link));
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) owner;
                ClipboardManager clipboard =
                        (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        mainActivity.getString(R.string.action_copy_device_id),
                        (String) payload));
                break;
            default:
                ExclusionPanel panel = (ExclusionPanel) owner;
                Exclusions current = panel.config.snapshot();
                TreeSet<String> domains = new TreeSet<>(current.domains);
                // Nothing is written when the domain is not in the stored set, for example after a
                // second tap on a row that was already removed.
                if (domains.remove((String) payload)) {
                    // Both sets are normalized again before saving, so the stored applications are
                    // rewritten as well as the shortened domain list.
                    TreeSet<String> applications =
                            Exclusions.normalizeApplications(panel.config.snapshot().applications, true);
                    TreeSet<String> normalizedDomains = Exclusions.normalizeDomains(domains, true);
                    SortedSet<String> unmodifiableApplications =
                            Collections.unmodifiableSortedSet(applications);
                    SortedSet<String> unmodifiableDomains =
                            Collections.unmodifiableSortedSet(normalizedDomains);
                    // commit() writes synchronously and returns whether the write succeeded, and
                    // that result picks the branch below.
                    boolean saved = panel.config.store.prefs.edit()
                            .putStringSet("excluded_applications", new LinkedHashSet<>(unmodifiableApplications))
                            .putStringSet("excluded_domains", new LinkedHashSet<>(unmodifiableDomains))
                            .commit();
                    if (!saved) {
                        panel.inputField.setError(panel.activity.getString(R.string.error_save_exclusions));
                    } else {
                        // The panel is reset and redrawn only after a successful write, so a
                        // failed save leaves the list as it was.
                        panel.items = Collections.emptySet();
                        panel.updateStatus();
                        panel.rebuildList();
                        panel.listener.restartForExclusions();
                    }
                }
                break;
        }
    }
}
