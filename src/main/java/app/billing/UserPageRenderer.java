/*
 * Once a users page has loaded, turns each UserEntry into a card and appends it to the shared
 * container. It first releases the busy flag, then asks the activity whether the dialog, request
 * id and token still match; on a mismatch the page is dropped and no view changes. After the
 * cards, it updates the running count in countHolder, the total label and the load-more button.
 * The button's visibility decides whether another page can be asked for. State is shared with the
 * code that built this task only through busy, countHolder and the views passed in.
 */
package app.billing;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

import api.UserPage;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Appends one loaded page of entries as cards to the dialog list and updates the count and load-more button. */
public final class UserPageRenderer implements Runnable {
    public final MainActivity activity;
    public final AtomicBoolean busy;
    public final BottomSheetDialog dialog;
    /**
     * Passed with the dialog and token to isAdminSheetCurrent, which decides whether this page
     * still belongs to the open sheet.
     */
    public final long requestId;
    public final String accessToken;
    public final UserPage result;
    public final LinearLayout container;
    public final int offset;
    public final int[] countHolder;
    public final TextView countView;
    public final MaterialButton button;

    public UserPageRenderer(MainActivity activity, AtomicBoolean busy, BottomSheetDialog dialog, long requestId, String accessToken, UserPage result, LinearLayout container, int offset, int[] countHolder, TextView countView, MaterialButton button) {
        this.activity = activity;
        this.busy = busy;
        this.dialog = dialog;
        this.requestId = requestId;
        this.accessToken = accessToken;
        this.result = result;
        this.container = container;
        this.offset = offset;
        this.countHolder = countHolder;
        this.countView = countView;
        this.button = button;
    }

    @Override
    public final void run() {
        // Cleared before the validity check, so a dropped stale page still frees the list for the
        // next load.
        busy.set(false);
        // Drop the page if the dialog or access token changed while it was loading.
        if (activity.isAdminSheetCurrent(dialog, requestId, accessToken)) {
            // Cards are only appended here, so earlier pages stay above this one.
            for (UserEntry entry : (List<UserEntry>) result.entries) {
                // Each card is built from scratch. Its inner vertical layout holds the name, the
                // IP line and an optional date line, in that order.
                MaterialCardView card = new MaterialCardView(activity, null);
                card.setCardBackgroundColor(activity.getColor(R.color.vpn_card));
                card.setRadius(activity.dp(18));
                card.setCardElevation(0.0f);
                // Removing the state list animator stops the card's elevation from changing on
                // press, so it stays flat at zero elevation.
                card.setStateListAnimator(null);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(activity.dp(17), activity.dp(14), activity.dp(17), activity.dp(14));
                TextView name = new TextView(activity);
                // The name is shown as given; TextView shows a null text as empty.
                name.setText(entry.name);
                name.setTextColor(activity.getColor(R.color.on_vpn));
                name.setTextSize(16.0f);
                // Style 0 is Typeface.NORMAL, so the medium weight comes only from the family
                // name.
                name.setTypeface(Typeface.create("sans-serif-medium", 0));
                content.addView(name);
                TextView ip = new TextView(activity);
                String serverIp = entry.ip;
                // A null ip shows the unknown text instead of the prefix filled with null.
                ip.setText(serverIp == null ? activity.getString(R.string.server_ip_unknown) : activity.getString(R.string.server_ip_prefix, serverIp));
                ip.setTextColor(activity.getColor(R.color.on_vpn_variant));
                ip.setTextSize(14.0f);
                ip.setTextIsSelectable(false);
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                LinearLayout.LayoutParams ipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ipParams.topMargin = activity.dp(5);
                content.addView(ip, ipParams);
                Long observedAt = entry.observedAt;
                // The date line is added only when the entry has an added time.
                if (observedAt != null) {
                    TextView date = new TextView(activity);
                    // observedAt is unboxed for formatDateTime, and the formatted text fills the
                    // prefix string's argument.
                    date.setText(activity.getString(R.string.server_added_prefix, activity.formatDateTime(observedAt.longValue())));
                    date.setTextColor(activity.getColor(R.color.vpn_outline));
                    date.setTextSize(12.0f);
                    LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    dateParams.topMargin = activity.dp(3);
                    content.addView(date, dateParams);
                }
                card.addView(content);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                cardParams.topMargin = activity.dp(8);
                // Every card gets the 8-unit top gap, including the first card of a page, so pages
                // join without a visible seam.
                container.addView(card, cardParams);
            }
            // Raw List type; below, only its size and emptiness are used.
            List entries = result.entries;
            // offset is the count loaded before this page. Example: offset 50 and 25 new entries
            // give 75.
            int loaded = entries.size() + offset;
            // Written back through the shared array, so code holding the same array sees the new
            // count.
            countHolder[0] = loaded;
            int total = result.total;
            // The label shows total, not the loaded count.
            if (total == 0) {
                // A zero total shows the none text even if this page carried entries; with total
                // 0, loaded is never below total, so the button also hides.
                countView.setText(R.string.servers_count_none);
            } else {
                countView.setText(activity.getString(R.string.servers_count, Integer.valueOf(total)));
            }
            // Offer more only while rows are missing, the page was not empty and at most 10000 rows are loaded.
            int hasMore = (loaded >= total || loaded > 10000 || entries.isEmpty()) ? 0 : 1;
            // An empty page while rows are still missing ends paging early, and the count text
            // becomes the partial notice. Example: total 120, loaded 75 and an empty page.
            if (loaded < total && entries.isEmpty()) {
                // Replaces the total text that was set just above.
                countView.setText(R.string.servers_partial);
            }
            // The label is reset and the button enabled whatever hasMore is. Example: offset 50
            // and 25 entries give loaded 75, below total 120, so hasMore is 1 and the button
            // shows. Offset 100 and 20 entries give 120, so it hides. A loaded count of 10001
            // hides it even if total is larger.
            button.setText(R.string.load_more_servers);
            button.setEnabled(true);
            // The button is re-enabled even when it is hidden.
            button.setVisibility(hasMore == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
