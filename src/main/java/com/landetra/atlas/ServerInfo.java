/*
 * Wraps the server JSON object, reading url and port as text once, in the constructor; a missing
 * key gives "" and a printed stack trace.
 */
package com.landetra.atlas;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo {
    private JSONObject json;
    private String url, port;

    public ServerInfo(JSONObject json) {
        this.json = json;
        url = getStringOrEmpty("url");
        port = getStringOrEmpty("port");
    }

    /**
     * Same lookup as in Account: a JSONException is printed and the "" default is returned.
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

    public String getUrl() {
        return url;
    }

    public String getPort() {
        return port;
    }
}
