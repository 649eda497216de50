package app.billing;

import android.view.View;
import android.view.ViewGroup;


import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import su.welnenix.vpn.MainActivity;

/**
 * Insets listener that grows the header and nav bar and pads three content views by the bar sizes.
 */
public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
  public final MainActivity activity;

  public final View headerView;

  public final View scrollView;

  public final View footerView;

  public final View bottomView;

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    ViewGroup.LayoutParams lp = this.headerView.getLayoutParams();
    // For example, a 24 px top bar gives a header of dp(68) plus 24 px.
    lp.height = activity.dp(68) + bar.top;
    this.headerView.setLayoutParams(lp);
    // The three content views get identical padding, with only the top and the sides growing with
    // the bars.
    this.scrollView.setPadding(activity.dp(18) + bar.left,activity.dp(16) + bar.top,activity.dp(18) + bar.right,activity.dp(22));
    this.footerView.setPadding(activity.dp(18) + bar.left,activity.dp(16) + bar.top,activity.dp(18) + bar.right,activity.dp(22));
    this.bottomView.setPadding(activity.dp(18) + bar.left,activity.dp(16) + bar.top,activity.dp(18) + bar.right,activity.dp(22));
    // The bottom inset goes to the nav bar as padding and also as extra height.
    activity.bottomNav.setPadding(activity.dp(14) + bar.left,0,activity.dp(14) + bar.right,bar.bottom);
    ViewGroup.LayoutParams navLp = activity.bottomNav.getLayoutParams();
    navLp.height = activity.dp(60) + bar.bottom;
    activity.bottomNav.setLayoutParams(navLp);
    return insets;
  }
  public InsetsPaddingListener(MainActivity activity,View headerView,View scrollView,View footerView,View bottomView) {
    this.activity = activity;
    this.headerView = headerView;
    this.scrollView = scrollView;
    this.footerView = footerView;
    this.bottomView = bottomView;
  }
}
