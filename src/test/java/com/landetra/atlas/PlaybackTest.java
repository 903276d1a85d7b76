package com.landetra.atlas;

import static com.landetra.atlas.LocksSettingsTest.grid;
import static com.landetra.atlas.LocksSettingsTest.tap;
import static com.landetra.atlas.MainScreenTest.drawer;
import static com.landetra.atlas.MainScreenTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PanelTest {
    static final String NEWS_24 = "http://localhost:25461/live/demo/atlas2026/101.ts";

    @Test
    public void defaultPlayerIsVitamio() throws Exception {
        MainActivity main = signInToMain("demo");
        tap(grid(main, 0), 0);
        Intent vitamio = shadowOf(main).getNextStartedActivity();
        assertEquals(VitamioActivity.class.getName(), vitamio.getComponent().getClassName());
        assertEquals(NEWS_24, vitamio.getStringExtra("path"));
        assertEquals("World News 24", vitamio.getStringExtra("title"));
        assertEquals("AtlasPlayer/1.0", vitamio.getStringExtra("user-agent"));

        drawer(main, R.id.nav_movies);
        tap(page(current(main), 0).getView().findViewById(R.id.gridview_channels), 1);
        assertEquals("http://localhost:25461/movie/demo/atlas2026/5002.mkv", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void externalPlayersInstalledOrNot() throws Exception {
        MainActivity main = signInToMain("demo");
        AdapterView<?> news = grid(main, 0);
        setPlayer("0");
        tap(news, 0);
        assertDialog("Important", latestDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", shadowOf(main).getNextStartedActivity().getDataString());
        setPlayer("1");
        tap(news, 0);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertDialog("Authentication Required", latestDialog());
        setPlayer("2");
        tap(news, 0);
        assertDialog("Information", latestDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://download.xmtvplayer.com:8080/apk/xmtvplayer.apk", shadowOf(main).getNextStartedActivity().getDataString());

        for (String name : new String[]{"com.mxtech.videoplayer.pro", "org.videolan.vlc", "com.xmtvplayer.watch.live.streams"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(main.getPackageManager()).installPackage(info);
        }
        setPlayer("0");
        tap(news, 0);
        Intent mx = shadowOf(main).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.pro", mx.getPackage());
        assertEquals(NEWS_24, mx.getDataString());
        assertEquals(Arrays.asList("User-Agent", "AtlasPlayer/1.0"), Arrays.asList(mx.getStringArrayExtra("headers")));
        setPlayer("1");
        tap(news, 0);
        Intent vlc = shadowOf(main).getNextStartedActivity();
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertEquals(NEWS_24, vlc.getDataString());
        setPlayer("2");
        tap(news, 0);
        Intent xmtv = shadowOf(main).getNextStartedActivity();
        assertEquals("org.zeipel.videoplayer.XMTVPlayer", xmtv.getComponent().getClassName());
        assertEquals(NEWS_24 + " user-agent=AtlasPlayer/1.0", xmtv.getStringExtra("path"));
    }

    @Test
    public void playerChooserButtons() throws Exception {
        MainActivity main = signInToMain("demo");
        AdapterView<?> news = grid(main, 0);
        setPlayer("-1");
        tap(news, 1);
        assertDialog("Choose Player", latestDialog());
        tap((AdapterView<?>) latestDialog().findViewById(R.id.gridview_players), 3);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(VitamioActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("-1", prefs().getString(key(R.string.key_default_player), null));

        tap(news, 1);
        latestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(news, 1);
        tap((AdapterView<?>) latestDialog().findViewById(R.id.gridview_players), 3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", prefs().getString(key(R.string.key_default_player), null));
        assertEquals("http://localhost:25461/live/demo/atlas2026/102.ts", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void vitamioPlaysToTheEndOrShowsTheError() throws Exception {
        VitamioActivity player = Robolectric.buildActivity(VitamioActivity.class, vitamio(NEWS_24)).setup().get();
        waitFor(player::isFinishing);
        assertTrue(player.isFinishing());
        assertEquals(View.GONE, player.findViewById(R.id.probar).getVisibility());

        VitamioActivity missing = Robolectric.buildActivity(VitamioActivity.class, vitamio("http://localhost:25461/live/demo/atlas2026/999.ts")).setup().get();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("Unable to play video", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(missing.isFinishing());
        latestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void adsShowOnceLoaded() throws Exception {
        MainActivity main = signInToMain("demo");
        View banner = ((LinearLayout) main.findViewById(R.id.linearlayout_1)).getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        AdapterView<?> news = grid(main, 0);
        news.performItemClick(news.getChildAt(0), 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEWS_24, shadowOf(main).getNextStartedActivity().getStringExtra("path"));

        panel.config.put("Banner", "");
        panel.config.put("Interstitial", "");
        MainActivity again = signInToMain("demo");
        assertEquals(View.GONE, ((LinearLayout) again.findViewById(R.id.linearlayout_1)).getChildAt(0).getVisibility());
        AdapterView<?> grid = grid(again, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(NEWS_24, shadowOf(again).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void noNetworkStartsNothing() throws Exception {
        MainActivity main = signInToMain("demo");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(grid(main, 0), 0);
        assertEquals(key(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    static Intent vitamio(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), VitamioActivity.class)
                .putExtra("path", path).putExtra("title", "World News 24").putExtra("user-agent", "AtlasPlayer/1.0");
    }

    static void setPlayer(String type) {
        prefs().edit().putString(key(R.string.key_default_player), type).apply();
    }
}
