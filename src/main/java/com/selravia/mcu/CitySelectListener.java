/*
 * Handles a tap on an entry of the city chooser, where `which` indexes MCUApplication.cityList.
 * Picking the city that is already current does nothing. Otherwise the new city's toString() text
 * is saved under KEY_CITY, which CityLoadReceiver later compares with group names, and then the
 * server list is refreshed and the APN settings screen may open.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.selravia.model.Group;
import com.selravia.model.Item;
import com.selravia.mcu.settings.ServerConfig;

import java.util.Iterator;

class CitySelectListener implements DialogInterface.OnClickListener {
    final Login login;

    CitySelectListener(Login login) {
        this.login = login;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Group newCity = (Group) MCUApplication.cityList.get(which);
        // This is a reference comparison, so only a different Group object starts the switch.
        if (newCity != login.currentCity) {
            // Switching city removes saved servers, stores the new city and sets every item's
            // serverIndex to -1 before the refresh.
            ServerConfig.removeServer(login, -1);
            SharedPreferences sp = login.getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("KEY_CITY", newCity.toString());
            // commit() writes synchronously, so the new city is stored before the servers are
            // refreshed.
            editor.commit();
            login.currentCity = newCity;
            Iterator iterator = login.currentCity.items.iterator();
            while (iterator.hasNext()) {
                ((Item) iterator.next()).serverIndex = -1;
            }

            login.refreshServerList(0);
            if (login.needsApnSettings()) {
                Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
                login.startActivity(intent);
            }
        }
    }
}
