/*
 * Drives the split-tunnel exclusion screen: it reads the saved domain list through
 * SplitTunnelSettings and renders one card per domain with a delete button. submitInput validates
 * typed text and shows a warning sheet while shared_address_warning_accepted is false; otherwise
 * addEntry saves the app and domain sets together in one synchronous commit. It then redraws the
 * list and asks ResultHandler to restart an active tunnel. errorRes and items together decide the
 * single status line that updateStatus refreshes.
 */
package app.billing;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import routing.Exclusions;
import settings.SplitTunnelSettings;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import R.VpnHelper;

public final class ExclusionPanel {
    public final MainActivity activity;
    public final SplitTunnelSettings config;
    public final InstalledAppsProvider installedApps;
    public final ExecutorService executor;
    public final ResultHandler listener;
    public final SecureStore prefs;
    public final TextView headerText;
    public final TextView statusText;
    public final TextView emptyView;
    public final LinearLayout listLayout;
    public final EditText inputField;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * String resource shown in the status line, or 0 for none; ResultHandler.restartForExclusions
     * sets it to proxy_stopping and bumpGeneration clears it.
     */
    public int errorRes;
    /**
     * A non-empty set makes the status line show app_apply_required; addEntry empties it after a
     * successful save.
     */
    public Set items = Collections.emptySet();
    /**
     * Incremented by bumpGeneration and by ResultHandler.restartForExclusions.
     */
    public int generation;

    public ExclusionPanel(MainActivity activity, SplitTunnelSettings config, InstalledAppsProvider installedApps, ExecutorService executor, ResultHandler listener) {
        this.activity = activity;
        this.config = config;
        this.installedApps = installedApps;
        this.executor = executor;
        this.listener = listener;
        this.prefs = new SecureStore(activity);
        this.headerText = activity.findViewById(R.id.excluded_title);
        this.inputField = activity.findViewById(R.id.app_package_input);
        this.emptyView = activity.findViewById(R.id.excluded_empty);
        this.statusText = activity.findViewById(R.id.app_message);
        this.listLayout = activity.findViewById(R.id.excluded_list);
        // Both buttons share DialogOpenClickListener, told apart by mode 0 and 1.
        activity.findViewById(R.id.add_app_button).setOnClickListener(new DialogOpenClickListener(this, 0));
        activity.findViewById(R.id.browse_apps_button).setOnClickListener(new DialogOpenClickListener(this, 1));
        // The editor action listener uses mode 2; the watcher receives this panel.
        this.inputField.setOnEditorActionListener(new EditorActionListener(2, this));
        this.inputField.addTextChangedListener(new ErrorClearingWatcher(this));
        // Draws the saved list once at construction, which also sets the initial status line.
        rebuildList();
    }

    public final void addEntry(String entry) {
        // The duplicate and limit checks compare the raw entry against the current snapshot before
        // anything is saved.
        Exclusions listing = config.snapshot();
        TreeSet<String> domains = new TreeSet<>(listing.domains);
        // A duplicate only clears the input, with no error and no save.
        if (domains.contains(entry)) {
            inputField.setText("");
            return;
        }
        // At 64 saved domains the entry is refused; with 63 it is added, giving 64.
        if (domains.size() >= 64) {
            inputField.setError(activity.getResources().getQuantityString(R.plurals.app_excluded_limit_error, 64, 64));
            return;
        }
        domains.add(entry);

        // A second snapshot supplies the applications so the save writes them back alongside the
        // new domain set.
        TreeSet<String> apps = Exclusions.normalizeApplications(config.snapshot().applications, true);
        TreeSet<String> cleanDomains = Exclusions.normalizeDomains(domains, true);
        SortedSet<String> appsView = Collections.unmodifiableSortedSet(apps);
        SortedSet<String> domainsView = Collections.unmodifiableSortedSet(cleanDomains);

        SecureStore store = config.store;
        // commit() writes synchronously and returns false on failure, letting the panel report the
        // error before changing any view.
        boolean committed = store.prefs.edit().putStringSet("excluded_applications", new LinkedHashSet<>(appsView)).putStringSet("excluded_domains", new LinkedHashSet<>(domainsView)).commit();

        if (!committed) {
            inputField.setError(activity.getString(R.string.settings_save_failed));
            return;
        }
        // Emptying items removes the apply-required notice; errorRes is left as it was.
        this.items = Collections.emptySet();
        updateStatus();
        inputField.setError(null);
        inputField.setText("");
        rebuildList();
        // May stop a running or starting tunnel, see ResultHandler.restartForExclusions.
        listener.restartForExclusions();
    }

    public final void submitInput() {
        String entry;
        try {
            // extractHost throws IllegalArgumentException for text it cannot turn into a host;
            // that case only marks the field.
            entry = VpnHelper.extractHost(inputField.getText().toString());
        } catch (IllegalArgumentException invalidEntryException) {
            inputField.setError(this.activity.getString(R.string.app_package_invalid));
            return;
        }
        // The flag is read from the panel's own SecureStore; while it is false, every submit shows
        // the warning sheet instead of saving.
        if (!this.prefs.prefs.getBoolean("shared_address_warning_accepted", false)) {
            BottomSheetDialog dialog = new BottomSheetDialog(this.activity);
            // The content view is given only to size the layout params; attachToRoot is false
            // because setContentView attaches the view.
            View content = this.activity.getLayoutInflater().inflate(R.layout.dialog_excluded_apps_warning, (ViewGroup) this.activity.findViewById(android.R.id.content), false);
            dialog.setContentView(content);
            dialog.setDismissWithAnimation(true);
            content.findViewById(R.id.excluded_warning_cancel_button).setOnClickListener(new DialogDismissClickListener(dialog, 2));
            View continueButton = content.findViewById(R.id.excluded_warning_continue_button);
            // The continue listener receives the entry already extracted above, together with this
            // panel and the dialog.
            continueButton.setOnClickListener(new DialogActionListener(this, dialog, entry, 4));
            dialog.setOnShowListener(new ExpandedSheetShowListener(dialog, 1));
            dialog.show();
            return;
        }
        this.addEntry(entry);
    }

    /**
     * Advances generation, drops any error such as proxy_stopping, and refreshes the status line.
     */
    public final void bumpGeneration() {
        this.generation++;
        this.errorRes = 0;
        this.updateStatus();
    }

    /**
     * Converts dp to pixels by the display density, rounded to nearest: at density 2.75, dp(20) is
     * 55 and dp(58) is 159.5, rounded to 160.
     */
    public final int dp(int value) {
        float density = this.activity.getResources().getDisplayMetrics().density;
        return Math.round((float) value * density);
    }

    public final void rebuildList() {
        Exclusions exclusions = this.config.snapshot();
        int count = exclusions.domains.size();
        // With 0 domains the plain empty title is used; otherwise the count is formatted into
        // excluded_title, e.g. 3 domains gives that string with 3.
        String heading = count == 0 ? this.activity.getString(R.string.excluded_title_empty) : this.activity.getString(R.string.excluded_title, count);
        this.headerText.setText(heading);
        // Every call rebuilds all rows from scratch, so no row from a removed domain survives.
        listLayout.removeAllViews();
        Set<String> addresses = exclusions.domains;
        // The empty view shows only when there are no domains.
        int emptyVisibility = addresses.isEmpty() ? View.VISIBLE : View.GONE;
        this.emptyView.setVisibility(emptyVisibility);
        Iterator<String> iterator = addresses.iterator();
        while (iterator.hasNext()) {
            String entry = iterator.next();
            MaterialCardView row = new MaterialCardView(activity, null);
            row.setCardBackgroundColor(activity.getColor(R.color.card_surface));
            row.setRadius(this.dp(20));
            row.setCardElevation(0.0F);
            // Clearing the state list animator stops the card's default pressed-elevation
            // animation.
            row.setStateListAnimator(null);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(this.dp(18), 0, this.dp(6), 0);
            TextView text = new TextView(activity);
            text.setText(entry);
            text.setTextColor(activity.getColor(R.color.text_primary));
            text.setTextSize(16.0F);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // Width 0 with weight 1 gives the text all space the 48 dp delete button leaves, and
            // long entries are cut with an ellipsis.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, this.dp(58), 1.0F);
            content.addView(text, textParams);
            int iconSize = this.dp(20);
            MaterialButton deleteButton = new MaterialButton(activity, null);
            // Insets, minimum width and padding are zeroed so the icon-only button fits its 48 dp
            // square.
            deleteButton.setInsetTop(0);
            deleteButton.setInsetBottom(0);
            deleteButton.setMinWidth(0);
            deleteButton.setPadding(0, 0, 0, 0);
            deleteButton.setIconResource(R.drawable.ic_delete);
            deleteButton.setIconSize(iconSize);
            deleteButton.setIconPadding(0);
            deleteButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
            deleteButton.setIconTint(ColorStateList.valueOf(activity.getColor(R.color.outline_var)));
            deleteButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            deleteButton.setRippleColor(ColorStateList.valueOf(activity.getColor(R.color.ripple_dark)));
            deleteButton.setStateListAnimator(null);
            deleteButton.setContentDescription(activity.getString(R.string.excluded_delete_content_description, entry));
            // Each delete button gets its own listener bound to its entry, mode 2.
            deleteButton.setOnClickListener(new ActionClickListener(this, 2, entry));
            int deleteSize = this.dp(48);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(deleteSize, deleteSize);
            content.addView(deleteButton, deleteParams);
            row.addView(content);
            // Each row spans the list width at a fixed 58 dp height.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    this.dp(58));
            rowParams.topMargin = this.dp(8);
            listLayout.addView(row, rowParams);
        }
        // Every rebuild ends by refreshing the status line, even when only the list changed.
        this.updateStatus();
    }

    /**
     * Replaces everything in itemsContainer with a single centered message from res, 90 dp tall.
     */
    public final void showPlaceholder(LinearLayout itemsContainer, int res) {
        itemsContainer.removeAllViews();
        TextView text = new TextView(activity);
        text.setText(res);
        text.setTextColor(activity.getColor(R.color.outline_var));
        text.setTextSize(16.0F);
        text.setGravity(Gravity.CENTER);
        itemsContainer.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                this.dp(90)));
    }

    /**
     * When the line is hidden its previous text is kept, since setText runs only for a non-zero
     * message; errorRes 0 with empty items hides it.
     */
    public final void updateStatus() {
        // The error wins over apply-required. With neither, the status line is hidden.
        int message = this.errorRes != 0 ? this.errorRes : (this.items.isEmpty() ? 0 : R.string.app_apply_required);
        int messageVisibility = message == 0 ? View.GONE : View.VISIBLE;

        this.statusText.setVisibility(messageVisibility);
        if (message != 0) {
            this.statusText.setText(message);
        }
    }

    /**
     * Produces a spoken label of the entry, a comma, then the app_included or app_excluded text.
     */
    public final void describeCard(MaterialCardView card, String entry, boolean selected) {
        card.setContentDescription(entry + ", " + this.activity.getString(selected ? R.string.app_included : R.string.app_excluded));
    }

    /**
     * Padding of 3 dp on every side insets the check icon; unselected toggles get image resource 0
     * and show no check.
     */
    public final void styleToggle(ImageView toggle, boolean selected) {
        GradientDrawable shape = new GradientDrawable();
        // Filled when selected and outlined with a 2 dp stroke otherwise.
        shape.setShape(GradientDrawable.OVAL);
        if (selected) {
            shape.setColor(activity.getColor(R.color.primary));
        } else {
            shape.setColor(Color.TRANSPARENT);
            shape.setStroke(this.dp(2), activity.getColor(R.color.outline_var));
        }

        toggle.setBackground(shape);
        toggle.setPadding(this.dp(3), this.dp(3), this.dp(3), this.dp(3));
        toggle.setImageResource(selected ? R.drawable.ic_check_small : 0);
    }
}
