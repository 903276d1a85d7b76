/*
 * Saves a remote configuration object into the app's default shared preferences and reads each
 * value back with a built-in fallback. One constructor only opens the store. The other also copies
 * fifteen JSON fields under new key names. Until that second constructor has run at least once on
 * the device, every getter returns its default. The store is the same default preference file that
 * ChannelAdapter and MainFragment read, so keys added here must not clash with theirs.
 */
package com.landetra.atlas;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for app preferences.
 */
class AppPreferences {

    private SharedPreferences preferences;

    AppPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Every field is read with getString, so one missing key throws JSONException before anything
     * is written. The values are saved as a single edit with apply, which updates the in-memory
     * values at once and writes to disk later, so a getter called right afterwards already sees
     * the new data.
     */
    AppPreferences(JSONObject data, Context context) throws JSONException {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit()
                .putString("mainUrl", data.getString("MainURL"))
                .putString("userAgent", data.getString("UserAgent"))
                .putString("version", data.getString("Version"))
                .putString("bannerId", data.getString("Banner"))
                .putString("interstitialId", data.getString("Interstitial"))
                .putString("message", data.getString("Message"))
                .putString("updateUrl", data.getString("UrlUpdate"))
                .putString("facebook", data.getString("Facebook"))
                .putString("website", data.getString("Website"))
                .putString("btnName", data.getString("BtName"))
                .putString("notificationId", data.getString("NotificationID"))
                .putString("notificationTitle", data.getString("NotificationName"))
                .putString("notificationMsg", data.getString("NotificationMSG"))
                .putString("aboutApp", data.getString("AboutMSG"))
                .putString("loginPass", data.getString("Password"))
                .apply();
    }

    /**
     * Each getter returns the value stored by the JSON constructor, or the hard-coded fallback
     * when that key has never been written.
     */
    String getMainUrl() {
        return preferences.getString("mainUrl", "http://tv.streamhost.example:25461");
    }

    String getUserAgent() {
        return preferences.getString("userAgent", "XYZ");
    }

    public String getVersion() {
        return preferences.getString("version", "3");
    }

    String getBannerId() {
        return preferences.getString("bannerId", "YOUR_BANNER_AD_UNIT_ID");
    }

    String getInterstitialId() {
        return preferences.getString("interstitialId", "YOUR_INTERSTITIAL_AD_UNIT_ID");
    }

    /**
     * The optional texts here and below default to the empty string, so an absent value reads as
     * empty rather than null.
     */
    String getMessage() {
        return preferences.getString("message", "");
    }

    String getUpdateUrl() {
        return preferences.getString("updateUrl", "");
    }

    String getButtonName() {
        return preferences.getString("btnName", "");
    }

    /**
     * The stored description is placed as-is inside a small HTML page with a white background, a
     * fixed heading and a justified paragraph. For example, the description "Hello" becomes the
     * paragraph text Hello under the heading App Description.
     */
    String getAboutHtml() {
        String description = preferences.getString("aboutApp", "Sample TV Player by Example Media Ltd.");
        return String.format("<body style='background-color:#FFFFFF'>" +
                "<h3>%s</h3>" +
                "<p style='text-align:justify'>%s</p>" +
                "</body>", "App Description", description);
    }

    String getNotificationId() {
        return preferences.getString("notificationId", "");
    }

    String getNotificationTitle() {
        return preferences.getString("notificationTitle", "");
    }

    String getNotificationMessage() {
        return preferences.getString("notificationMsg", "");
    }

    String getFacebookUrl() {
        return preferences.getString("facebook", "https://www.facebook.com/ExamplePage/");
    }

    String getWebsite() {
        return preferences.getString("website", "http://www.tvapp.example");
    }

    public String getLoginPassword() {
        return preferences.getString("loginPass", "");
    }
}
