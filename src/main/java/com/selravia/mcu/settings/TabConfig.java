/*
 * Maps tab kinds to title string resources, builds a tab entry from an XML node, and writes a tab
 * list into a preferences editor. Tab kinds are read from XML and written to preferences as
 * TabType constant names.
 */
package com.selravia.mcu.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.selravia.android.fuxin.babyonline.R;

import org.w3c.dom.Node;

import util.XmlDocument;

public class TabConfig {
    public TabType type;
    public String title;
    public int index;
    public boolean enabled = true;

    public static int getTitleResId(TabType type) {
        int res = 0;

        switch (type) {
        case VIDEO_PREVIEW:
            res = R.string._video_preview;
            break;
        case LOGIC_GROUP:
            res = R.string._logic_group;
            break;
        case EMAP:
            res = R.string._emap;
            break;
        case STORAGE:
            res = R.string._storage_management;
            break;
        default:
            break;
        }

        return res;
    }

    public static TabConfig parseTab(Context context, Node node) {
        TabConfig tab = null;
        XmlDocument.getValueOrDefault(node, "Name", null);
        String type = XmlDocument.getValueOrDefault(node, "Type", null);

        // Returns null when Type is missing, Type is not a TabType name, or Enable is missing;
        // index is not set here and stays 0.
        if (type == null) {
            return tab;
        }

        TabType t = null;
        try {
            t = TabType.valueOf(type);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (t == null) {
            return tab;
        }

        String res = context.getString(getTitleResId(t));
        if (res == null) {
            return tab;
        }

        String enable = XmlDocument.getValueOrDefault(node, "Enable", null);
        if (enable == null) {
            return tab;
        }

        tab = new TabConfig();
        tab.type = t;
        tab.title = res;
        tab.enabled = Boolean.parseBoolean(enable);

        return tab;
    }

    public static void saveTabs(TabConfig[] tabs, SharedPreferences.Editor editor) {
        for (int i = 0; i < tabs.length; i++) {
            TabConfig tab = tabs[i];

            // Entries are written by array position as tab0, tab0_enable, tab1 and so on. Nothing
            // is committed here, so the caller must commit or apply the editor.
            editor.putString("tab" + i, tab.type.toString());
            editor.putBoolean("tab" + i + "_enable", tab.enabled);
        }
    }

}
