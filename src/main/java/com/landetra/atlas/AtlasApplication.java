/*
 * Holds app-wide state in static fields that other code reads and writes directly, and creates the
 * shared Volley request queue when the process starts.
 */
package com.landetra.atlas;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

public class AtlasApplication extends Application {

    public static String appKey = "YOUR_APP_KEY";
    public static Account account;
    public static ServerInfo server;
    public static List<Channel> liveChannels, vodChannels;
    public static List<Category> liveCategories, vodCategories;
    public static RequestQueue requestQueue;
    public static List<Integer> unlockedCategoryIds;


    @Override
    public void onCreate() {
        super.onCreate();
        // Built from the application context in onCreate, so it exists before any activity runs.
        requestQueue = Volley.newRequestQueue(this);
    }

}
