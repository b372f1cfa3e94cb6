/*
 * Writes a tab row's check state into the TabConfig stored as that row's tag. If the change would
 * leave no tab in the array enabled, it is undone with a toast.
 */
package com.selravia.mcu;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.TabConfig;

class TabCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final TabEditActivity activity;

    private final View view;

    private final TabConfig tabs[];

    TabCheckedListener(final TabEditActivity tabEditActivity, View view,
            TabConfig tabs[]) {
        activity = tabEditActivity;
        this.view = view;
        this.tabs = tabs;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TabConfig tab = (TabConfig) view.getTag();
        tab.enabled = isChecked;

        // keep at least one tab enabled
        if (activity.getEnabledTabs(tabs).length == 0) {
            tab.enabled = true;
            Toast.makeText(activity, R.string._ensure_select_tab,
                    Toast.LENGTH_SHORT).show();
            // Re-checking the button calls this listener again with isChecked true, which enables
            // the tab and passes the check.
            buttonView.setChecked(true);
        }
    }
}
