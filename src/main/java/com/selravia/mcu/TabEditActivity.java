/*
 * Lets the user switch the four main tabs on and off and saves them on exit. loadTabs builds
 * TabConfigs from default preferences under keys tab0 to tab3 and tabN_enable. onCreate adds one
 * row per tab with a checkbox and puts a TabDragListener on the container. onDestroy reads the
 * tabs back from the rows' tags in their current order and saves them with TabConfig.saveTabs.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.TabConfig;
import com.selravia.mcu.settings.TabType;

import java.util.ArrayList;
import java.util.List;

public class TabEditActivity extends Activity {
    /**
     * Slot i reads a TabType name from key tab plus i, defaulting to the i-th TabType, then finds
     * the title whose resource id matches that type's title id. Title, icon and type all come from
     * that match index j, so what a slot shows depends on the stored name while its place stays i.
     */
    public static TabConfig[] loadTabs(Context context, SharedPreferences pref) {
        TabConfig[] tabs = new TabConfig[4];
        int[] title = new int[] { R.string._video_preview,
                R.string._logic_group, R.string._emap,
                R.string._storage_management };
        int[] iconArr = new int[] { R.drawable.preview,
                R.drawable.logic_group, R.drawable.emap, R.drawable.storage };

        for (int i = 0; i < tabs.length; i++) {
            String tabValue = pref.getString("tab" + i,
                    TabType.values()[i].toString());
            TabType tabType = TabType.valueOf(tabValue);
            if (tabType != null) {
                int j = 0;
                for (j = 0; j < title.length; j++) {
                    if (title[j] == TabConfig.getTitleResId(tabType))
                        break;
                }
                TabConfig tab = new TabConfig();
                tab.title = context.getString(title[j]);
                // index holds the icon resource id, which onDestroy compares with
                // R.drawable.preview to find the preview tab.
                tab.index = iconArr[j];
                tab.type = TabType.values()[j];
                // A tab with no stored flag counts as enabled.
                tab.enabled = pref.getBoolean("tab" + i + "_enable", true);
                tabs[i] = tab;
            }
        }
        return tabs;
    }

    /**
     * Keeps the enabled tabs in their given order; if none is enabled the array is empty.
     */
    final TabConfig[] getEnabledTabs(TabConfig[] tabs) {
        List<TabConfig> temp = new ArrayList<TabConfig>(tabs.length);
        for (TabConfig tab : tabs) {
            if (tab.enabled) {
                temp.add(tab);
            }
        }
        return temp.toArray(new TabConfig[temp.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_editer);

        LinearLayout container = (LinearLayout) findViewById(R.id.item_container);
        container.setOnTouchListener(new TabDragListener(this, container));

        TabConfig[] tabs = loadTabs(this,
                PreferenceManager.getDefaultSharedPreferences(this));

        for (int i = 0; i < tabs.length; i++) {
            TabConfig tab = tabs[i];
            View item = LayoutInflater.from(this).inflate(
                    R.layout.tab_editer_item, null);

            ((ImageView) item.findViewById(R.id.f_icon)).setImageResource(tab.index);
            ((TextView) item.findViewById(R.id.f_title)).setText(tab.title);

            CheckBox cb = ((CheckBox) item.findViewById(R.id.cb_sel));
            cb.setChecked(tab.enabled);
            cb.setOnCheckedChangeListener(new TabCheckedListener(this, item,
                    tabs));

            // The TabConfig is kept as the row's tag, so onDestroy can read the rows back in
            // container order.
            item.setTag(tab);
            container.addView(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LinearLayout container = (LinearLayout) findViewById(R.id.item_container);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        TabConfig preview = null;
        boolean hasEnabled = false;
        // hasEnabled becomes true at the first enabled row, and the loop ends on the pass after
        // it.
        for (int i = 0; i < container.getChildCount(); i++) {
            TabConfig tab = (TabConfig) container.getChildAt(i).getTag();
            if (tab.index == R.drawable.preview) {
                preview = tab;
            }
            if (hasEnabled)
                break;
            hasEnabled = tab.enabled;
        }

        // keep the preview tab enabled when every tab was switched off
        if (!hasEnabled && preview != null) {
            preview.enabled = true;
        }

        TabConfig[] tabs = new TabConfig[container.getChildCount()];
        for (int i = 0; i < container.getChildCount(); i++) {
            tabs[i] = (TabConfig) container.getChildAt(i).getTag();
        }
        TabConfig.saveTabs(tabs, editor);
        editor.commit();
    }
}
