/*
 * Callback that receives a chosen start and end time as Calendar values.
 */
package com.selravia.mcu.settings;

import java.util.Calendar;

public interface TimeRangeListener {
    void onTimeRangeSet(Calendar start, Calendar end);
}
