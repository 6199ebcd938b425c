/*
 * Reads and writes the app's settings in one private SharedPreferences file through static
 * accessors. preparePrefs must run first, because every other method dereferences the preferences
 * and editor fields it fills. Every setter writes through the single shared editor and commits
 * synchronously, so the value is stored before the setter returns.
 */
package com.valsalor.dnschangerh.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsalor.dnschangerh.helper.StaticContext;

public class PreferenceManager {
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor edit;

    public static void preparePrefs() {
        preferences = StaticContext.AppContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        edit = preferences.edit();
    }

    public static int getStartCount() {
        return preferences.getInt("startCount", 0);
    }

    /**
     * Read-modify-write: a stored 4 becomes 5, and an unset count reads as 0 and becomes 1.
     */
    public static void increaseStartCount() {
        edit.putInt("startCount", getStartCount() + 1);
        edit.commit();
    }

    public static boolean getRateCompleted() {
        return preferences.getBoolean("rateCompleted", false);
    }

    public static void setRateCompleted() {
        edit.putBoolean("rateCompleted", true);
        edit.commit();
    }

    public static boolean getShortcutAdded() {
        return preferences.getBoolean("shortcut", false);
    }

    public static void setShortcutCompleted() {
        edit.putBoolean("shortcut", true);
        edit.commit();
    }

    /**
     * Returns 1 when no selection has been stored.
     */
    public static int getSpinner() {
        return preferences.getInt("spinner", 1);
    }

    public static void setSpinner(int spinnerSelection) {
        edit.putInt("spinner", spinnerSelection);
        edit.commit();
    }

    /**
     * These defaults are returned until setDNS1 or setDNS2 stores a value. VPNService reads both
     * values when it builds its interface.
     */
    public static String getDNS1() {
        return preferences.getString("dns1", "123.207.137.88");
    }

    public static String getDNS2() {
        return preferences.getString("dns2", "223.5.5.5");
    }

    public static void setDNS1(String dns1) {
        edit.putString("dns1", dns1);
        edit.commit();
    }

    public static void setDNS2(String dns2) {
        edit.putString("dns2", dns2);
        edit.commit();
    }
}
