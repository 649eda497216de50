/*
 * Handles the exclusion panel's buttons. Mode 0 builds and shows the application picker sheet and
 * starts loading installed applications on the panel's executor. Any other mode submits the
 * panel's input field. The picker's search watcher, application cards and apply button all share
 * the one application list and the one selected set created here.
 */
package app.billing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class DialogOpenClickListener implements View.OnClickListener {
    public final int mode;
    public final ExclusionPanel panel;

    public DialogOpenClickListener(ExclusionPanel panel, int mode) {
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public void onClick(View ignored) {
        switch (mode) {
            case 0:
                // Opens the application picker sheet; the app list is loaded in the background.
                MainActivity host = panel.activity;
                BottomSheetDialog picker = new BottomSheetDialog(host);
                ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
                View sheet = host.getLayoutInflater().inflate(R.layout.dialog_app_picker, content, false);
                picker.setContentView(sheet);
                picker.setDismissWithAnimation(true);
                EditText search = (EditText) sheet.findViewById(R.id.app_picker_search);
                LinearLayout list = (LinearLayout) sheet.findViewById(R.id.app_picker_list);
                MaterialButton apply = (MaterialButton) sheet.findViewById(R.id.app_picker_apply);
                // The apply button starts out disabled. AppListRefresher in mode 0 enables it when
                // loaded applications arrive while the sheet is still showing.
                apply.setEnabled(false);
                sheet.findViewById(R.id.app_picker_close).setOnClickListener(new DialogDismissClickListener(picker, 1));
                panel.showPlaceholder(list, R.string.developer_national_proxy_loading_apps);
                // These are two separate copies of the stored applications. selected is the set
                // handed to the cards, while saved is kept apart from it, so changes made through
                // selected never reach saved.
                TreeSet<String> saved = new TreeSet<>((SortedSet<String>) panel.config.snapshot().applications);
                TreeSet<String> selected = new TreeSet<>((Collection<String>) saved);
                ArrayList<AppEntry> apps = new ArrayList<>();
                AppListRefresher refresher = new AppListRefresher(panel, list, apps, selected, search);
                // Typing re-renders the list through the mode 1 refresher, and FilterTextWatcher
                // skips this while apps is still empty.
                search.addTextChangedListener(new FilterTextWatcher(apps, refresher));
                apply.setOnClickListener(new ClickDispatcher(panel, selected, saved, search, picker));
                picker.setOnShowListener(new BottomSheetShowListener(panel, picker, content));
                picker.show();
                // Loading starts only after show(), so the sheet appears at once with the loading
                // placeholder.
                panel.executor.execute(new DialogTask2(panel, picker, apps, apply, refresher, list));
                break;
            default:
                panel.submitInput();
                break;
        }
    }
}
