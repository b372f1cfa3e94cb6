/*
 * Tab kinds, each mapped to a title by TabConfig.getTitleResId.
 */
package com.selravia.mcu.settings;

public enum TabType {
    VIDEO_PREVIEW, LOGIC_GROUP, EMAP, STORAGE
}
