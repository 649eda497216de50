/*
 * Fills and renders the application list of the exclusion picker. Mode 0 runs once the installed
 * applications are loaded: it copies them into the shared list, enables the apply button and then
 * runs a second refresher in mode 1. Mode 1 rebuilds the visible list from scratch. It keeps the
 * entries whose label or package name contains the search text and draws each as a checkable card
 * whose state comes from the shared selected set. The list and the selected set are shared by
 * reference with the picker's search watcher and click handlers, so each run shows their current
 * contents.
 */
package app.billing;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import su.welnenix.vpn.R;

public final class AppListRefresher implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object source;
    /**
     * The shared application list: mode 0 refills it, and mode 1 reads and filters it.
     */
    public final ArrayList items;
    public final Object selected;
    public final Object searchField;
    /**
     * Mode 0 reuses the generic fields: source holds the loaded applications, selected holds the
     * apply button and searchField holds the mode 1 refresher to run afterwards.
     */
    public AppListRefresher(BottomSheetDialog dialog, ArrayList items, List installedApps, MaterialButton applyButton, AppListRefresher listRefresher) {
        this.mode = 0;
        this.owner = dialog;
        this.items = items;
        this.source = installedApps;
        this.selected = applyButton;
        this.searchField = listRefresher;
    }

    public AppListRefresher(ExclusionPanel owner, LinearLayout source, ArrayList items, TreeSet selected, EditText searchField) {
        this.mode = 1;
        this.owner = owner;
        this.source = source;
        this.items = items;
        this.selected = selected;
        this.searchField = searchField;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                BottomSheetDialog dialog = (BottomSheetDialog) owner;
                // A result that arrives after the sheet was dismissed is dropped, so the list
                // stays unchanged and the apply button is not enabled.
                if (dialog.isShowing()) {
                    items.clear();
                    // Clearing first means a repeated load replaces the list instead of adding
                    // duplicates.
                    items.addAll((List) source);
                    ((MaterialButton) selected).setEnabled(true);
                    ((AppListRefresher) searchField).run();
                }
                break;
            default:
                ExclusionPanel parent = (ExclusionPanel) owner;
                EditText searchInput = (EditText) searchField;
                String query = searchInput.getText().toString();
                LinearLayout list = (LinearLayout) source;
                // Every run starts from an empty container, so no cards from an earlier query
                // remain.
                list.removeAllViews();
                // The query and the names are lowercased with Locale.ROOT, so matching does not
                // depend on the device language. For example, the query " Mail " becomes "mail"
                // and matches the label "Webmail" or any package name containing "mail". An empty
                // query matches every entry.
                String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
                int visible = 0;
                for (AppEntry app : (ArrayList<AppEntry>) items) {
                    String packageName;
                    boolean matches = normalized.isEmpty()
                            || app.label.toLowerCase(Locale.ROOT).contains(normalized)
                            || app.packageName.toLowerCase(Locale.ROOT).contains(normalized);
                    if (!matches) {
                        continue;
                    }
                    packageName = app.packageName;
                    TreeSet selectedPackages = (TreeSet) selected;
                    // Both the card's checked state and the toggle icon come from membership in
                    // the shared selected set.
                    boolean excluded = selectedPackages.contains(packageName);
                    MaterialCardView card = new MaterialCardView(parent.activity, null);
                    card.setCardBackgroundColor(parent.activity.getColor(R.color.purple_surface_variant));
                    card.setRadius(parent.dp(20));
                    card.setCardElevation(0f);
                    card.setRippleColor(ColorStateList.valueOf(parent.activity.getColor(R.color.purple_border)));
                    card.setStateListAnimator(null);
                    card.setClickable(true);
                    card.setFocusable(true);
                    card.setCheckable(true);
                    card.setChecked(excluded);

                    LinearLayout row = new LinearLayout(parent.activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(parent.dp(14), parent.dp(8), parent.dp(16), parent.dp(8));

                    ImageView icon = new ImageView(parent.activity);
                    icon.setImageDrawable(app.icon);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    row.addView(icon, new LinearLayout.LayoutParams(parent.dp(42), parent.dp(42)));

                    LinearLayout labels = new LinearLayout(parent.activity);
                    labels.setOrientation(LinearLayout.VERTICAL);
                    labels.setGravity(Gravity.CENTER_VERTICAL);
                    labels.setMinimumHeight(parent.dp(56));

                    TextView appName = new TextView(parent.activity);
                    appName.setText(app.label);
                    appName.setTextColor(parent.activity.getColor(R.color.purple_text_primary));
                    appName.setTextSize(16f);
                    appName.setSingleLine(true);
                    appName.setEllipsize(TextUtils.TruncateAt.END);
                    labels.addView(appName, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    TextView packageLabel = new TextView(parent.activity);
                    packageLabel.setText(app.packageName);
                    packageLabel.setTextColor(parent.activity.getColor(R.color.purple_text_secondary));
                    packageLabel.setTextSize(12f);
                    packageLabel.setSingleLine(true);
                    // Ellipsizing in the middle keeps both the start and the end of a long package
                    // name visible.
                    packageLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    labels.addView(packageLabel, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    // A zero width with weight 1 lets the labels take the space left between the
                    // icon and the toggle.
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f);
                    labelParams.leftMargin = parent.dp(14);
                    row.addView(labels, labelParams);

                    ImageView toggle = new ImageView(parent.activity);
                    parent.styleToggle(toggle, excluded);
                    row.addView(toggle, new LinearLayout.LayoutParams(parent.dp(22), parent.dp(22)));
                    card.addView(row);
                    parent.describeCard(card, app.label, excluded);
                    // The click handler receives the shared selected set along with this entry's
                    // card and toggle views.
                    card.setOnClickListener(new ClickDispatcher(
                            parent,
                            selectedPackages,
                            app,
                            card,
                            toggle,
                            2));

                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    card.setMinimumHeight(parent.dp(72));
                    // Only the first visible card has no top margin, and later cards are spaced 8
                    // dp apart: with three matches the margins are 0, 8 and 8 dp.
                    cardParams.topMargin = visible == 0 ? 0 : parent.dp(8);
                    list.addView(card, cardParams);
                    visible++;
                }
                // When nothing matches, including while the list is still empty, a placeholder
                // replaces the cards.
                if (visible == 0) {
                    parent.showPlaceholder(list, R.string.developer_national_proxy_no_apps);
                }
                break;
        }
    }
}
