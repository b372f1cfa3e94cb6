/*
 * Static Android helpers that build a pressed, focused and default state drawable from resource
 * ids, read the start of /proc/cpuinfo, check for a connected active network and read the app's
 * version name. The methods are independent. The three query methods catch their checked failures
 * and return null, false or a fallback string instead.
 */
package android.codec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {
    public static boolean enabled = true;

    /**
     * A resource id of -1 leaves that state without a drawable. StateListDrawable uses the first
     * entry whose states all match. For that reason the combined focused and pressed entries come
     * before the single-state ones, and the empty state set comes last, giving every other state
     * the normal drawable.
     */
    public static StateListDrawable buildStateDrawable(Context context, int normalResId, int pressedResId, int focusedResId) {
        Drawable resources;
        Drawable pressed;
        Drawable drawable = null;
        StateListDrawable stateListDrawable = new StateListDrawable();
        if (normalResId == -1) {
            resources = null;
        } else {
            resources = context.getResources().getDrawable(normalResId);
        }
        if (pressedResId == -1) {
            pressed = null;
        } else {
            pressed = context.getResources().getDrawable(pressedResId);
        }
        if (focusedResId != -1) {
            drawable =  context.getResources().getDrawable(focusedResId);
        }
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, drawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, drawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, resources);
        stateListDrawable.addState(new int[0], resources);
        return stateListDrawable;
    }

    /**
     * Makes one read of at most 1024 characters, so longer content is cut off; returns null on an
     * empty file or an I/O error.
     */
    public static String readCpuInfo() {
        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            char[] c = new char[1024];
            int read = fileReader.read(c);
            fileReader.close();
            if (read != -1) {
                return new String(c, 0, read);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false when the service is missing, no network is active, or any exception is thrown.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback returned when the package cannot be found.
            return "unkown version";
        }
    }
}
