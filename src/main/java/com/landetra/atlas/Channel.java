/*
 * Builds one stream entry from a JSON object in a channel list and derives its playback address on
 * demand. Missing or null category data is mapped to fixed fallback values, so grouping code
 * always has an id and a name. getStreamUrl reads the current server and account from
 * AtlasApplication's static fields at call time, so those must be set before any address is
 * requested.
 */
package com.landetra.atlas;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {
    private String name;
    private int streamId;
    private String icon;
    private String streamUrl;
    private int categoryId;
    private int live;
    private String extension;
    private String categoryName;



    public Channel() {
    }

    /**
     * getInt and getString throw JSONException when a key is absent, so every listed key must be
     * present, even when its value is null.
     */
    public Channel(JSONObject data)  throws JSONException{
        this.live = data.getInt("live");
        this.name = data.getString("name");
        this.streamId = data.getInt("stream_id");
        this.icon = data.getString("stream_icon");

        // A JSON null comes back from getString as the text "null", which is why that check sits
        // next to the empty check. For example, "12" gives 12, while null or "" give 999999.
        // Non-numeric text such as "abc" makes Integer.parseInt throw NumberFormatException.
        String category_id = data.getString("category_id");

        if (category_id!=null && !category_id.equals("null") && !category_id.isEmpty()){
            this.categoryId = Integer.parseInt(category_id);

        }else {
            /**
             * if category not existing -- 999999 - (NULL Category)
             */
            this.categoryId = 999999;
        }

        String category_name = data.getString("category_name");
        if (category_name!=null && !category_name.equals("null") && !category_name.isEmpty()){
            this.categoryName = category_name;

        }else {
            /**
             * if category not existing -- "No Category"
             */
            this.categoryName = "No Category";
        }

        this.extension = data.getString("container_extension");
    }


    public String getName() {
        return name;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getIcon() {
        return icon;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getLive() {
        return live;
    }

    /**
     * A stored streamUrl wins. Otherwise the address is built from the server and account: entries
     * with live == 1 use /live/ and the .ts suffix, and all others use /movie/ with the container
     * extension. For example, live 1, stream 42, host h and port 8080 give host h:8080 with path
     * /live/user/pass/42.ts.
     */
    public String getStreamUrl() {
        if (this.streamUrl!=null && !this.streamUrl.isEmpty()){
            return this.streamUrl;
        }else{
            String url;

            String serverUrl = AtlasApplication.server.getUrl();
            String port = AtlasApplication.server.getPort();
            String username = AtlasApplication.account.getUsername();
            String password = AtlasApplication.account.getPassword();

            if (live==1){
                url = "http://"+serverUrl+":"+port+"/live/"+username+"/"+password+"/"+streamId+".ts";
            }else {
                url = "http://"+serverUrl+":"+port+"/movie/"+username+"/"+password+"/"+streamId+"."+extension;
            }


            return url;
        }
    }
}
