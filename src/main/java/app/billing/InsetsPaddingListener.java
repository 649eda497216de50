/*
 * Applies system-bar and display-cutout insets to the main layout. The top bar becomes 68 dp plus
 * the top inset, the bottom navigation becomes 60 dp plus the bottom inset with that inset as
 * bottom padding, and the tab contents are padded clear of the bars. The insets are returned
 * unconsumed.
 */
package app.billing;

import android.view.View;
import android.view.ViewGroup;


import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import su.welnenix.vpn.MainActivity;

/**
 * Insets listener that grows the top bar and nav bar and pads the three tab contents by the bar sizes.
 */
public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
  public final MainActivity activity;

  public final View topBar;

  public final View homeContent;

  public final View serversContent;

  public final View settingsContent;

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    // The union of system bars and cutout means a cutout deeper than the status bar still pushes
    // content inward.
    Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    ViewGroup.LayoutParams lp = this.topBar.getLayoutParams();
    // Sizes are set from fixed bases rather than added to the current values, so repeated
    // dispatches don't accumulate: a 100 px top inset always gives dp(68) + 100.
    lp.height = activity.dp(68) + bar.top;
    this.topBar.setLayoutParams(lp);
    // The three tab contents get identical padding, with only the top and the sides growing with
    // the bars.
    this.homeContent.setPadding(activity.dp(18) + bar.left,activity.dp(16) + bar.top,activity.dp(18) + bar.right,activity.dp(22));
    this.serversContent.setPadding(activity.dp(18) + bar.left,activity.dp(16) + bar.top,activity.dp(18) + bar.right,activity.dp(22));
    this.settingsContent.setPadding(activity.dp(18) + bar.left,activity.dp(16) + bar.top,activity.dp(18) + bar.right,activity.dp(22));
    // The only vertical padding is the bottom inset, so the items keep a 60 dp band above the
    // system navigation area.
    activity.bottomNav.setPadding(activity.dp(14) + bar.left,0,activity.dp(14) + bar.right,bar.bottom);
    ViewGroup.LayoutParams navLp = activity.bottomNav.getLayoutParams();
    navLp.height = activity.dp(60) + bar.bottom;
    activity.bottomNav.setLayoutParams(navLp);
    return insets;
  }
  public InsetsPaddingListener(MainActivity activity,View topBar,View homeContent,View serversContent,View settingsContent) {
    this.activity = activity;
    this.topBar = topBar;
    this.homeContent = homeContent;
    this.serversContent = serversContent;
    this.settingsContent = settingsContent;
  }
}
