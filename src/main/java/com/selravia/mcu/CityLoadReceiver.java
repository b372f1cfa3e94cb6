/*
 * Ends city loading on the Login activity. It hides the progress bar, unregisters the activity's
 * status receiver and clears that field, then picks a city from MCUApplication.cityList using the
 * name saved under KEY_CITY in the activity's private preferences. A match refreshes the server
 * list and may open the APN settings screen. With no saved name or no match, a null or empty list
 * shows a failure dialog whose OK button and cancel both finish the activity, and a non-empty list
 * opens the city chooser through onSwitchCity.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.selravia.model.Group;

import java.util.ArrayList;

class CityLoadReceiver extends BroadcastReceiver {
    final Login loginActivity;

    CityLoadReceiver(Login loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        loginActivity.progressBar.setVisibility(View.GONE);
        // The receiver is unregistered before the field is nulled, because the field is the only
        // reference used here to reach it.
        LocalBroadcastManager.getInstance(loginActivity).unregisterReceiver(loginActivity.statusReceiver);
        loginActivity.statusReceiver = null;

        String city = loginActivity.getPreferences(Activity.MODE_PRIVATE).getString("KEY_CITY", null);
        if (!TextUtils.isEmpty(city)) {
            // The first group whose name equals the saved city becomes currentCity; a list that
            // failed to load has none.
            if (MCUApplication.cityList != null) {
                for (Group cityGroup : (ArrayList<Group>) MCUApplication.cityList) {
                    if (city.equals(cityGroup.name)) {
                        loginActivity.currentCity = cityGroup;
                        break;
                    }
                }
            }

            // A saved name with no matching group is handled exactly like having no saved name at
            // all.
            if (loginActivity.currentCity == null) {
                if (MCUApplication.cityList == null || MCUApplication.cityList.isEmpty()) {
                    new AlertDialog.Builder(loginActivity)
                            .setMessage("获取城市列表失败！")
                            .setOnCancelListener(new CityListCancelListener(this))
                            .setPositiveButton("确定", new CityListOkListener(this))
                            .show();
                } else {
                    loginActivity.onSwitchCity(null);
                }
            } else {
                // The server list is refreshed before the APN check, so the settings screen opens
                // over an already refreshed list.
                loginActivity.refreshServerList(0);

                if (loginActivity.needsApnSettings()) {
                    Intent iNet = new Intent(Settings.ACTION_APN_SETTINGS);
                    loginActivity.startActivity(iNet);
                }
            }
        } else {
            // No saved city: the user must choose one if the list has entries, and otherwise the
            // activity can only close through the dialog.
            if (MCUApplication.cityList == null || MCUApplication.cityList.isEmpty()) {
                new AlertDialog.Builder(loginActivity)
                        .setMessage("获取城市列表失败！")
                        .setOnCancelListener(new CityListCancelListener(this))
                        .setPositiveButton("确定", new CityListOkListener(this))
                        .show();
            } else {
                loginActivity.onSwitchCity(null);
            }
        }
    }
}
