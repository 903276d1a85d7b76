/*
 * Wraps the JSON object of a user account, copying its fields into private fields once, in the
 * constructor, so the getters only return those copies. Each text field is read through
 * getStringOrEmpty, so a missing key gives an empty string and a printed stack trace instead of an
 * exception. The integer auth value and the list of allowed output formats are read afterwards,
 * inside one try block.
 */
package com.landetra.atlas;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    private JSONObject json;
    /**
     * All of these hold text, including counts and flags such as max_connections and is_trial, and
     * each is "" when its key is missing.
     */
    private String username, password, status, expDate, isTrial, activeConnections,
            createdAt, maxConnections;
    private ArrayList<String> allowedOutputFormats = new ArrayList<>();
    /**
     * Stays 0 when "auth" is missing or cannot be read as an int.
     */
    private int auth;

    public Account(JSONObject json) {
        this.json = json;
        username = getStringOrEmpty("username");
        password = getStringOrEmpty("password");
        status = getStringOrEmpty("status");
        expDate = getStringOrEmpty("exp_date");
        isTrial = getStringOrEmpty("is_trial");
        activeConnections = getStringOrEmpty("active_cons");
        createdAt = getStringOrEmpty("created_at");
        maxConnections = getStringOrEmpty("max_connections");

        try {
            // getInt runs first, so if it throws, the catch skips the format array and
            // allowedOutputFormats stays empty.
            auth = json.getInt("auth");
            JSONArray allowedListings = json.optJSONArray("allowed_output_formats");
            if (allowedListings == null) {
                System.out.println("no format available");
            } else {
                for (int i = 0; i < allowedListings.length(); i++) {
                    // If an element cannot be read as a string, the loop stops there and the
                    // formats added so far are kept.
                    allowedOutputFormats.add(allowedListings.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the key from the stored JSON; a JSONException is printed and the "" default is
     * returned.
     */
    private String getStringOrEmpty(String key) {
        String value = "";
        if (key != null) {
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (value == null) {
                value = "";
            }
        }
        return value;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getAuth() {
        return auth;
    }

    public String getStatus() {
        return status;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getIsTrial() {
        return isTrial;
    }

    public String getActiveConnections() {
        return activeConnections;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getMaxConnections() {
        return maxConnections;
    }
}
