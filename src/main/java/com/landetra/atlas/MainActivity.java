/*
 * Main screen after login. It rebuilds the shared channel and category lists from the cached
 * panel_api response, shows them through fragments swapped in R.id.fragment_holder, and answers
 * drawer and toolbar actions. A channel picked in a fragment goes through onChannelSelected, which
 * may first show an interstitial, then startPlayer, which reads the default-player preference,
 * then playChannel, which hands the stream to an external or built-in player. ChannelLoadTask
 * fills static lists on AtlasApplication that other screens read, and it re-runs on refresh.
 * onCreate must find "dataCache" in the default preferences, or it sends the user to
 * LoginActivity.
 */
package com.landetra.atlas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnChannelSelectedListener {
    /**
     * Default shared preferences. The "dataCache" key holds the raw panel_api response; clearing
     * it logs the user out.
     */
    private SharedPreferences prefs;
    private AppPreferences config;
    private NavigationView navigationView;
    private InterstitialAd interstitialAd;
    private int pendingAdCount = 0;
    /**
     * Channel to start when the interstitial closes. It is set just before show(), so the close
     * listener plays the channel the user picked.
     */
    private Channel pendingChannel;


    /**
     * Builds the interstitial only on the first call, then requests a new ad. The close listener
     * calls this method again, so after each showing a fresh ad is loading for the next selection.
     */
    private void loadInterstitial() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(config.getInterstitialId());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    startPlayer(pendingChannel);
                    loadInterstitial();
                }
            });
        }

        // The request registers the device whose id is AtlasApplication.appKey as a test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AtlasApplication.appKey).build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * type selects the player: 0 MX Player, 1 VLC, 2 XMTV, 3 Vitamio. Any other value does
     * nothing. For the first three, if the app is not installed, the user is prompted to install
     * it instead. VLC is the only one not given the configured user agent.
     */
    private void playChannel(int type, Channel channel) {
        if (!NetworkUtils.isConnected(this)) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // The connectivity check above returns early, so no player or install prompt opens while
        // offline.
        if (type == 0) {
            if (PlayerLauncher.isMxInstalled(this))
                PlayerLauncher.playInMxPlayer(this, channel.getName(), channel.getStreamUrl(), config.getUserAgent());
            else
                PlayerLauncher.promptMxInstall(this);
        } else if (type == 1) {
            if (PlayerLauncher.isVlcInstalled(this))
                PlayerLauncher.playInVlc(this, channel.getName(), channel.getStreamUrl());
            else
                PlayerLauncher.promptVlcInstall(this);
        } else if (type == 2) {
            if (PlayerLauncher.isXmtvInstalled(this))
                PlayerLauncher.playInXmtv(this, channel.getName(), channel.getStreamUrl(), config.getUserAgent());
            else
                PlayerLauncher.promptXmtvDownload(this);
        } else if (type == 3) {
            PlayerLauncher.playInVitamio(this, channel.getName(), channel.getStreamUrl(), config.getUserAgent());
        }
    }


    /**
     * Adds a smart banner to linearlayout_1, kept GONE until an ad arrives, so the layout leaves
     * no empty space when no ad loads.
     */
    private void addBannerAd() {

        LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout_1);
        final AdView bannerView = new AdView(this);

        bannerView.setAdSize(AdSize.SMART_BANNER);

        bannerView.setAdUnitId(config.getBannerId());

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerView.loadAd(adRequest);
        bannerView.setVisibility(View.GONE);
        layout.addView(bannerView);
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                bannerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Pops back to and including the oldest back-stack entry, which clears the whole stack. The
     * live list from ChannelLoadTask is committed without addToBackStack, so it is what remains
     * visible.
     */
    private void popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onChannelSelected(Channel ch) {
        // The counter rises on every selection and is reset to zero whether or not the
        // interstitial is shown, so the ad appears on any selection that finds it loaded; a
        // selection that does not plays straight away.
        pendingAdCount++;
        if (pendingAdCount == 1 && interstitialAd!=null && interstitialAd.isLoaded()) {
            pendingAdCount = 0;
            pendingChannel = ch;
            interstitialAd.show();
        } else {
            pendingAdCount = 0;
            startPlayer(ch);
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Live returns to the root list by emptying the back stack rather than creating a new
        // fragment.
        if (id == R.id.nav_live) {
            popBackStack();

        } else if (id == R.id.nav_movies) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            // Nothing is pushed when movies are already showing, which stops duplicate entries
            // from piling up on the back stack.
            if (!(fragment instanceof MoviesFragment)) {
                MoviesFragment mf = new MoviesFragment();
                Bundle bd = new Bundle();
                bd.putBoolean("isGrid", true);
                mf.setArguments(bd);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, mf).addToBackStack(null).commit();
            }

        } else if (id == R.id.nav_about) {

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = View.inflate(this, R.layout.about_dialog_layout, null);
                WebView webView = (WebView) view.findViewById(R.id.webview_content);
                // The about page is HTML from AppPreferences, shown in a WebView inside the
                // dialog. A failure to inflate or load is only logged.
                webView.loadData(config.getAboutHtml(), "text/html", "utf-8");
                builder.setView(view).setPositiveButton("OK", null).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (id == R.id.nav_logout) {
            // Clearing the cache is what logs out: the next onCreate finds no "dataCache" and goes
            // to login. The new-task and clear-task flags drop this activity from the back stack.
            prefs.edit().putString("dataCache", null).apply();
            startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        } else if (id == R.id.nav_account) {

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Account Info");
                View view = View.inflate(this, R.layout.account_info_dialog_layout, null);
                TextView textView1, textView2, textView3, textView4, textView5, textView6, textView7;
                textView1 = (TextView) view.findViewById(R.id.textview_1);
                textView2 = (TextView) view.findViewById(R.id.textview_2);
                textView3 = (TextView) view.findViewById(R.id.textview_3);
                textView4 = (TextView) view.findViewById(R.id.textview_4);
                textView5 = (TextView) view.findViewById(R.id.textview_5);
                textView6 = (TextView) view.findViewById(R.id.textview_6);
                textView7 = (TextView) view.findViewById(R.id.textview_7);
                textView1.setText(Html.fromHtml("<b>Username: </b>" + AtlasApplication.account.getUsername()));
                textView2.setText(Html.fromHtml("<b>Status: </b>" + AtlasApplication.account.getStatus()));
                // Expiry and creation times arrive as strings of seconds since the epoch. They are
                // multiplied by 1000 for Date, so "86400" becomes 86400000 ms. An empty value, the
                // text "null" or an unparsable one leaves only the label.
                String date = AtlasApplication.account.getExpDate();
                textView3.setText(Html.fromHtml("<b>Expiry Date: </b>"));
                if (!date.isEmpty() && !date.equals("null")) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("dd MMMM, yyyy");
                        textView3.setText(Html.fromHtml("<b>Expiry Date: </b>" + format.format(new Date(Long.parseLong(date) * 1000))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                date = AtlasApplication.account.getCreatedAt();
                textView7.setText(Html.fromHtml("<b>Created At: </b>"));
                if (!date.isEmpty() && !date.equals("null")) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("dd MMMM, yyyy");
                        textView7.setText(Html.fromHtml("<b>Created At: </b>" + format.format(new Date(Long.parseLong(date) * 1000))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the exact string "0" reads as not a trial; any other value shows Yes.
                if (AtlasApplication.account.getIsTrial().equals("0")) {
                    textView4.setText(Html.fromHtml("<b>Trial: </b>No"));
                } else {
                    textView4.setText(Html.fromHtml("<b>Trial: </b>Yes"));
                }
                textView5.setText(Html.fromHtml("<b>Active Connections: </b>" + AtlasApplication.account.getActiveConnections()));
                textView6.setText(Html.fromHtml("<b>Max Connections: </b>" + AtlasApplication.account.getMaxConnections()));
                builder.setView(view);
                builder.setPositiveButton("OK", null);
                builder.show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (id == R.id.nav_favourite) {
            // Favourites use MainFragment, which the back-stack listener maps to drawer item 2.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if (!(fragment instanceof MainFragment)) {
                Bundle bd = new Bundle();
                bd.putBoolean("isGrid", true);
                MainFragment mf = new MainFragment();
                mf.setArguments(bd);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, mf).addToBackStack(null).commit();
            }


        } else if (id == R.id.nav_website) {
            try {
                // Wrapping the setting in URL makes a malformed address throw before WebActivity
                // starts, so the exception is logged and no page opens.
                startActivity(new Intent(this, WebActivity.class).putExtra("link", new URL(config.getWebsite()).toString()).putExtra("title", "Official Website"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (id == R.id.nav_facebook) {
            try {
                startActivity(new Intent(this, WebActivity.class).putExtra("link", new URL(config.getFacebookUrl()).toString()).putExtra("title", "Facebook Page"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Every branch ends here, so the drawer closes after any choice, including one that
        // changed nothing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * The preference holds the player type as a string and defaults to "3" (Vitamio). "-1" asks
     * the user through PlayerChooser each time. Any other value is parsed and passed to
     * playChannel.
     */
    public void startPlayer(final Channel channel) {
        String type;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            type = prefs.getString(getString(R.string.key_default_player), "3");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        if (type.equals("-1")) {
            PlayerChooser playerChooser = new PlayerChooser(this);
            playerChooser.choosePlayer(new PlayerChooser.PlayerSelectionListener() {
                @Override
                public void onPlayerSelected(int playerId) {
                    playChannel(playerId, channel);
                }
            });
        } else {

            playChannel(Integer.parseInt(type), channel);
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only with the drawer shut does it pop the fragment
        // back stack or leave the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = new AppPreferences(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without cached login data nothing below can be built, so the user is sent to login and
        // this activity finishes before any layout is set.
        String cache = prefs.getString("dataCache", null);
        if (cache == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Fresh empty lists are created before the load task runs, since ChannelLoadTask clears
        // them and settings code reads their sizes.
        AtlasApplication.liveChannels = new ArrayList<>();
        AtlasApplication.liveCategories = new ArrayList<>();
        AtlasApplication.vodCategories = new ArrayList<>();
        AtlasApplication.vodChannels = new ArrayList<>();
        AtlasApplication.unlockedCategoryIds = new ArrayList<>();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The default hamburger is replaced by a custom icon, so the click listener below toggles
        // the drawer itself.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_selector, getTheme()));
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerVisible(Gravity.START))
                    drawerLayout.closeDrawer(Gravity.START);
                else
                    drawerLayout.openDrawer(Gravity.START);
            }
        });
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        try {
            // Parses the same cache checked above. A cache that is not valid JSON is only logged,
            // and no list fragment is placed.
            new ChannelLoadTask(new JSONObject(prefs.getString("dataCache", null))).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        navigationView.getMenu().getItem(0).setChecked(true);
        // Keeps the checked drawer item in step with the visible fragment when the back stack
        // changes: 0 for the live list, 1 for movies, 2 for favourites.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                if(fragment!=null) {
                    if (fragment instanceof MainFragment2)
                        navigationView.getMenu().getItem(0).setChecked(true);
                    else if (fragment instanceof MoviesFragment)
                        navigationView.getMenu().getItem(1).setChecked(true);
                    else if (fragment instanceof MainFragment)
                        navigationView.getMenu().getItem(2).setChecked(true);
                }
            }
        });
        addBannerAd();
        loadInterstitial();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Bundle bd;

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Settings open only through a password dialog handled by SettingsGuard.
            SettingsGuard.showSettingsPasswordDialog(this);

        } else if (id == R.id.action_list) {
            // Switches the current screen to list layout by recreating the same fragment type with
            // "isGrid" false. FavouriteChannelsFragment and unknown fragments are left alone and
            // the item returns false.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if (fragment instanceof FavouriteChannelsFragment)
                return false;
            // The old fragment is removed and the removal is forced through with
            // executePendingTransactions before the replacement is added, so the new instance does
            // not overlap it.
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            getSupportFragmentManager().executePendingTransactions();
            if (fragment instanceof MainFragment2)
                fragment = new MainFragment2();
            else if (fragment instanceof MoviesFragment)
                fragment = new MoviesFragment();
            else if (fragment instanceof MainFragment)
                fragment = new MainFragment();
            else fragment = null;
            if (fragment == null)
                return false;
            bd = new Bundle();
            bd.putBoolean("isGrid", false);
            fragment.setArguments(bd);

            // The live list stays off the back stack so it remains the root that popBackStack
            // returns to. The other screens are pushed.
            if (fragment instanceof MainFragment2)
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commit();
            else
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).addToBackStack(null).commit();


        } else if (id == R.id.action_grid) {
            // Same as the list branch above, but the new fragment gets "isGrid" true.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if (fragment instanceof FavouriteChannelsFragment)
                return false;
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            getSupportFragmentManager().executePendingTransactions();
            if (fragment instanceof MainFragment2)
                fragment = new MainFragment2();
            else if (fragment instanceof MoviesFragment)
                fragment = new MoviesFragment();
            else if (fragment instanceof MainFragment)
                fragment = new MainFragment();
            else fragment = null;
            if (fragment == null)
                return false;
            bd = new Bundle();
            bd.putBoolean("isGrid", true);
            fragment.setArguments(bd);

            if (fragment instanceof MainFragment2)
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commit();
            else
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).addToBackStack(null).commit();


        } else if (id == R.id.action_refresh) {

            final RelativeLayout statusLayout = (RelativeLayout) findViewById(R.id.relativelayout_status);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            String fallbackUrl = config.getMainUrl();
            // A trailing slash is added only when missing, so "panel_api.php" is always joined
            // with exactly one slash. Username and password are URL-encoded into the query.
            String url = fallbackUrl.endsWith("/") ? fallbackUrl : (fallbackUrl + "/");
            url = url + "panel_api.php?mode=live" + "&username=" + URLEncoder.encode(AtlasApplication.account.getUsername()) + "&password=" + URLEncoder.encode(AtlasApplication.account.getPassword());
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            statusLayout.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                JSONObject userInfo = jsonObject.getJSONObject("user_info");
                                AtlasApplication.account = new Account(userInfo);
                                // getAuth 0 means the credentials were rejected. 1 saves the new
                                // response as the cache. Any other value only hides the status
                                // bar.
                                int status = AtlasApplication.account.getAuth();
                                if (status == 0) {
                                    Toast.makeText(MainActivity.this, "Invalid Username/Password", Toast.LENGTH_LONG).show();
                                } else if (status == 1) {
                                    prefs.edit().putString("dataCache", s).apply();
                                    String accStatus = AtlasApplication.account.getStatus();
                                    // An active account gets its list rebuilt. The current
                                    // fragment is removed synchronously with commitNow before
                                    // ChannelLoadTask places a new one.
                                    if (accStatus.toLowerCase().equals("active")) {
                                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
                                        getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
                                        new ChannelLoadTask(new JSONObject(s)).execute();
                                        Toast.makeText(MainActivity.this, "Updated Successfully", Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (accStatus.toLowerCase().equals("banned"))
                                            Toast.makeText(MainActivity.this, "This account has been banned", Toast.LENGTH_LONG).show();
                                        else if (accStatus.toLowerCase().equals("disabled"))
                                            Toast.makeText(MainActivity.this, "This account has been disabled", Toast.LENGTH_LONG).show();
                                        else
                                            Toast.makeText(MainActivity.this, "This account has expired", Toast.LENGTH_LONG).show();
                                        // Banned, disabled or expired accounts lose their cache
                                        // and are sent back to login, with this activity finished.
                                        prefs.edit().putString("dataCache", null).apply();
                                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                        finish();
                                    }
                                }
                            } catch (Exception e) {
                                // Malformed JSON or a missing user_info is logged and toasted; the
                                // status layout has already been hidden.
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, "Could not fetch data. Please check you internet connection and try again", Toast.LENGTH_LONG).show();
                            }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    statusLayout.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "Could not fetch data. Please check you internet connection and try again", Toast.LENGTH_LONG).show();

                }
            });
            // One Volley queue is created lazily and stored in AtlasApplication for reuse by later
            // requests.
            if (AtlasApplication.requestQueue == null) {
                AtlasApplication.requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
            // The status overlay shows while the request is in flight. Both the success and the
            // error listener hide it.
            statusLayout.setVisibility(View.VISIBLE);
            AtlasApplication.requestQueue.add(stringRequest);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Rebuilds the shared channel and category lists from a panel_api response. The lists are
     * cleared and filled in the background, then onPostExecute places the live list fragment. It
     * runs both from the cached login data and after a refresh.
     */
    private class ChannelLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The panel_api response to parse. It needs "user_info", "server_info" and
         * "available_channels".
         */
        JSONObject json;

        private ChannelLoadTask(JSONObject json) {
            this.json = json;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared here so a reload never appends to the previous results. execute() runs the
            // tasks one after another, so an earlier parse has finished before this clears.
            AtlasApplication.liveCategories.clear();
            AtlasApplication.liveChannels.clear();
            AtlasApplication.vodCategories.clear();
            AtlasApplication.vodChannels.clear();
            try {
                JSONObject userinfo = json.getJSONObject("user_info");
                JSONObject serverinfo = json.getJSONObject("server_info");
                AtlasApplication.account = new Account(userinfo);
                AtlasApplication.server = new ServerInfo(serverinfo);
                // available_channels comes either as an object keyed by stream or as an array.
                // Both branches apply the same split and category rules.
                Object obj = json.get("available_channels");
                // Starting "last seen" at Integer.MIN_VALUE makes the first channel of each kind
                // always check its category.
                int prevCategoryId = Integer.MIN_VALUE;
                if (obj instanceof JSONObject) {
                    JSONObject available_channels = (JSONObject) obj;
                    Iterator<String> keys = available_channels.keys();
                    // Live and VOD each track their own last category. The check against it skips
                    // the list scan when consecutive channels share a category. With ids 5, 5, 7,
                    // 5, the second 5 skips the scan, 7 is added, and the last 5 is scanned, found
                    // and not added again.
                    int lastCategory = prevCategoryId, lastVodCategory = prevCategoryId;
                    while (keys.hasNext()) {
                        JSONObject channel = available_channels.getJSONObject(keys.next());
                        Channel myChannel = new Channel(channel);
                        int categoryId = myChannel.getCategoryId();
                        // getLive() == 1 marks a live channel; every other value is treated as
                        // VOD.
                        if (myChannel.getLive() == 1) {
                            if (categoryId != lastCategory) {
                                if (!containsCategory(categoryId))
                                    AtlasApplication.liveCategories.add(new Category(categoryId, myChannel.getCategoryName(), 0));
                                lastCategory = categoryId;
                            }
                            AtlasApplication.liveChannels.add(myChannel);
                        } else {
                            if (categoryId != lastVodCategory) {
                                if (!hasOtherCategory(categoryId))
                                    AtlasApplication.vodCategories.add(new Category(categoryId, myChannel.getCategoryName(), 0));
                                lastVodCategory = categoryId;
                            }
                            AtlasApplication.vodChannels.add(myChannel);
                        }
                    }
                } else {
                    JSONArray available_channels = (JSONArray) obj;
                    int lastCategory = prevCategoryId, lastVodCategory = prevCategoryId;
                    for (int i = 0; i < available_channels.length(); i++) {
                        JSONObject channel = available_channels.getJSONObject(i);
                        Channel myChannel = new Channel(channel);
                        int categoryId = myChannel.getCategoryId();
                        if (myChannel.getLive() == 1) {
                            if (categoryId != lastCategory) {
                                if (!containsCategory(categoryId))
                                    AtlasApplication.liveCategories.add(new Category(categoryId, myChannel.getCategoryName(), 0));
                                lastCategory = categoryId;
                            }
                            AtlasApplication.liveChannels.add(myChannel);
                        } else {
                            if (categoryId != lastVodCategory) {
                                if (!hasOtherCategory(categoryId))
                                    AtlasApplication.vodCategories.add(new Category(categoryId, myChannel.getCategoryName(), 0));
                                lastVodCategory = categoryId;
                            }
                            AtlasApplication.vodChannels.add(myChannel);
                        }
                    }

                }
            } catch (JSONException e) {
                // A JSON error stops parsing with whatever was already added kept. onPostExecute
                // still places the live list fragment.
                e.printStackTrace();
            }
            return null;
        }

        // An id of -1 counts as already present, so it never becomes a live category
        private boolean containsCategory(int id) {
            // A live channel in category -1 is still added to liveChannels; only its category
            // entry is skipped.
            if (id == -1) return true;
            for (int i = 0; i < AtlasApplication.liveCategories.size(); i++) {
                if (AtlasApplication.liveCategories.get(i).getId() == id)
                    return true;
            }
            return false;
        }

        /**
         * Same linear duplicate check for VOD categories, but -1 is not excluded here.
         */
        private boolean hasOtherCategory(int id) {
            for (int i = 0; i < AtlasApplication.vodCategories.size(); i++) {
                if (AtlasApplication.vodCategories.get(i).getId() == id)
                    return true;
            }
            return false;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MainFragment2 mf = new MainFragment2();
            Bundle bd = new Bundle();
            bd.putBoolean("isGrid", true);
            mf.setArguments(bd);
            // commitAllowingStateLoss lets the swap go through even if the activity state was
            // saved while the background parse ran.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, mf).commitAllowingStateLoss();
        }
    }

}
