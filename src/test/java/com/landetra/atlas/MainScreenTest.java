/*
 * Robolectric tests of the main screen after sign-in. Channel data from the panel lands in static
 * lists on AtlasApplication, and the live fragment shows one pager tab per live category. The
 * tests also cover search suggestions and results, drawer navigation with the account, about and
 * link items, grid and list switching, and the outcomes of a refresh. The static helpers here
 * (menu, drawer, search, page, names) are reused by the other test classes. Each helper idles the
 * main looper so the fragment transactions and dialogs an action posts are done before anything is
 * checked.
 */
package com.landetra.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends PanelTest {

    @Test
    public void channelLoadShowsATabPerLiveCategory() throws Exception {
        MainActivity main = signInToMain("demo");
        // The panel data gives six live channels, three movies and two movie categories.
        assertEquals(6, AtlasApplication.liveChannels.size());
        assertEquals(3, AtlasApplication.vodChannels.size());
        assertEquals(2, AtlasApplication.vodCategories.size());
        TabLayout tabs = current(main).getView().findViewById(R.id.tabs);
        // Three live categories plus a trailing No Category tab make four tabs.
        assertEquals(4, tabs.getTabCount());
        assertEquals("News", tabs.getTabAt(0).getText());
        assertEquals("No Category", tabs.getTabAt(3).getText());
        GridView grid = page(current(main), 0).getView().findViewById(R.id.gridview_channels);
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("World News 24", ((TextView) first.findViewById(R.id.textview_channel_name)).getText().toString());
        ImageView icon = first.findViewById(R.id.imageview_channel);
        // The shadow reports which resource the drawable was created from, so this checks that the
        // placeholder image is set.
        assertEquals(R.drawable.placeholder, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void channelsLoadFromAnArrayToo() throws Exception {
        MainActivity main = signInToMain("demo");
        // The cached answer keeps available_channels as an object keyed by id; the loop rewrites
        // it as an array of the same channel objects.
        JSONObject cache = new JSONObject(prefs().getString("dataCache", null));
        JSONObject byId = cache.getJSONObject("available_channels");
        JSONArray array = new JSONArray();
        for (Iterator<String> keys = byId.keys(); keys.hasNext(); )
            array.put(byId.get(keys.next()));
        prefs().edit().putString("dataCache", cache.put("available_channels", array).toString()).apply();
        // A new MainActivity loads from the rewritten cache without a fresh sign-in, so the array
        // form goes through the parser.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> current(again) instanceof MainFragment2);
        assertEquals(6, AtlasApplication.liveChannels.size());
        assertEquals(3, AtlasApplication.vodChannels.size());
        // The array form gives the same counts and keeps the No Category entry last.
        assertEquals(4, AtlasApplication.liveCategories.size());
        assertEquals("No Category", AtlasApplication.liveCategories.get(3).getName());
        assertEquals("Comedy", AtlasApplication.vodCategories.get(1).getName());
    }

    @Test
    public void liveSearchSuggestsAndShowsChannels() throws Exception {
        MainActivity main = signInToMain("demo");
        SearchView searchView = search(main);
        // Two characters leave the suggestion cursor unset, while three give suggestions.
        searchView.setQuery("ne", false);
        assertNull(searchView.getSuggestionsAdapter().getCursor());
        searchView.setQuery("NEW", false);
        // The upper-case query still matches both news channels, so matching ignores case.
        assertEquals(2, searchView.getSuggestionsAdapter().getCount());
        ((AutoCompleteTextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text))
                .getOnItemClickListener().onItemClick(null, null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("City News"), names(current(main).getView().findViewById(R.id.gridview_channels)));

        // Back leaves the results page before the next search starts.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        search(main).setQuery("news", true);
        shadowOf(Looper.getMainLooper()).idle();
        // A submitted query lists every match in load order.
        assertEquals(Arrays.asList("World News 24", "City News"), names(current(main).getView().findViewById(R.id.gridview_channels)));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        search(main).setQuery("opera", true);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = current(main).getView().findViewById(R.id.textview_1);
        // With no match, the results page shows a message that quotes the query.
        assertEquals("No results found for \"opera\"", message.getText().toString());
    }

    @Test
    public void drawerItems() throws Exception {
        MainActivity main = signInToMain("demo");
        Menu items = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        drawer(main, R.id.nav_movies);
        assertTrue(current(main) instanceof MoviesFragment);
        assertTrue(items.getItem(1).isChecked());
        drawer(main, R.id.nav_favourite);
        assertTrue(current(main) instanceof MainFragment);
        assertTrue(items.getItem(2).isChecked());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from favourites returns to movies and checks its drawer item again, so the checked
        // item follows the back stack.
        assertTrue(items.getItem(1).isChecked());
        drawer(main, R.id.nav_live);
        assertTrue(current(main) instanceof MainFragment2);
        assertTrue(items.getItem(0).isChecked());

        drawer(main, R.id.nav_account);
        // Expected dates use the same pattern, default locale and time zone as the screen, so the
        // check holds in any zone.
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM, yyyy");
        assertEquals(Arrays.asList("Username: demo", "Status: Active", "Expiry Date: " + format.format(new Date(4102444800000L)),
                "Trial: No", "Active Connections: 0", "Max Connections: 2", "Created At: " + format.format(new Date(1735689600000L))),
                accountTexts());
        // The static account is replaced directly to cover the null expiry and trial branches
        // without another sign-in.
        AtlasApplication.account = new Account(new JSONObject("{\"username\":\"trial\",\"is_trial\":\"1\",\"exp_date\":null,\"auth\":1}"));
        drawer(main, R.id.nav_account);
        assertEquals("Expiry Date: ", accountTexts().get(2));
        assertEquals("Trial: Yes", accountTexts().get(3));

        drawer(main, R.id.nav_about);
        WebView about = latestDialog().findViewById(R.id.webview_content);
        // The about dialog fills its WebView with loadData, so the HTML text is read from the
        // shadow's last loaded data.
        assertTrue(shadowOf(about).getLastLoadData().data.contains("Atlas plays the live channels and movies of your panel account."));

        drawer(main, R.id.nav_website);
        WebActivity website = (WebActivity) start(main);
        assertEquals("Official Website", website.getTitle().toString());
        // The WebView is the only child of the content view, because WebActivity sets it as the
        // whole layout.
        WebView page = (WebView) ((ViewGroup) website.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://atlas.example/", shadowOf(page).getLastLoadedUrl());
        drawer(main, R.id.nav_facebook);
        // This drawer item sends its link through the same extra; only the intent is checked, and
        // no activity is built.
        assertEquals("https://facebook.example/atlas.tv", shadowOf(main).getNextStartedActivity().getStringExtra("link"));

        drawer(main, R.id.nav_logout);
        // Logout removes the cached account and starts LoginActivity with NEW_TASK and CLEAR_TASK,
        // so nothing stays on the back stack.
        assertNull(prefs().getString("dataCache", null));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    static List<String> accountTexts() {
        List<String> texts = new ArrayList<>();
        // Reads the seven account rows of the latest dialog in display order.
        int[] ids = {R.id.textview_1, R.id.textview_2, R.id.textview_3, R.id.textview_4, R.id.textview_5, R.id.textview_6, R.id.textview_7};
        for (int id : ids)
            texts.add(((TextView) latestDialog().findViewById(id)).getText().toString());
        return texts;
    }

    static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            names.add(((Channel) view.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void layoutMenuSwitchesGridAndList() throws Exception {
        MainActivity main = signInToMain("demo");
        menu(main, R.id.action_list);
        assertTrue(current(main) instanceof MainFragment2);
        // List mode keeps the same fragment type and swaps which view is visible.
        assertEquals(View.VISIBLE, page(current(main), 0).getView().findViewById(R.id.listview_channels).getVisibility());
        assertEquals(View.GONE, page(current(main), 0).getView().findViewById(R.id.gridview_channels).getVisibility());

        drawer(main, R.id.nav_movies);
        menu(main, R.id.action_list);
        assertTrue(current(main) instanceof MoviesFragment);
        assertEquals(View.VISIBLE, page(current(main), 0).getView().findViewById(R.id.listview_channels).getVisibility());

        drawer(main, R.id.nav_favourite);
        menu(main, R.id.action_list);
        assertTrue(current(main) instanceof MainFragment);
        // In favourites, switching back to grid hides the list again.
        menu(main, R.id.action_grid);
        assertTrue(current(main) instanceof MainFragment);
        assertEquals(View.GONE, page(current(main), 0).getView().findViewById(R.id.listview_channels).getVisibility());

        drawer(main, R.id.nav_live);
        search(main).setQuery("news", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Search results use FavouriteChannelsFragment, which has no tabs, so the list switch
        // applies to its own views.
        FavouriteChannelsFragment results = (FavouriteChannelsFragment) current(main);
        menu(main, R.id.action_list);
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.listview_channels).getVisibility());
        assertEquals(View.GONE, results.getView().findViewById(R.id.gridview_channels).getVisibility());
    }

    @Test
    public void refreshAnswers() throws Exception {
        MainActivity main = signInToMain("demo");
        // One stream is removed from the panel, so a refresh should leave five live channels.
        panel.streams.remove(0);
        menu(main, R.id.action_refresh);
        // Waits for both the new count and the rebuilt live fragment, since the toast and the
        // fragment swap arrive after the answer.
        waitFor(() -> AtlasApplication.liveChannels.size() == 5 && current(main) instanceof MainFragment2);
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.relativelayout_status).getVisibility());

        // The account record is replaced by one with a Banned status; a refresh signs in again and
        // must log the user out.
        panel.accounts.put("demo", new String[]{"account", "demo", "atlas2026", "Banned", "-", "-", "0", "0", "1"});
        refresh(main);
        assertEquals("This account has been banned", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("dataCache", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A changed panel password no longer matches the cached one, so the refresh reports
        // invalid credentials.
        panel.accounts.put("demo", new String[]{"account", "demo", "changed", "Active", "-", "-", "0", "0", "1"});
        refresh(main);
        assertEquals("Invalid Username/Password", ShadowToast.getTextOfLatestToast());


        // With the panel stopped, the refresh fails to connect, shows the connection message and
        // still hides the status bar.
        panel.stop();
        refresh(main);
        assertEquals("Could not fetch data. Please check you internet connection and try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.relativelayout_status).getVisibility());
        // Starts the panel again so the stopPanel run after the test has a server to stop.
        startPanel();
    }

    static void refresh(MainActivity main) throws InterruptedException {
        menu(main, R.id.action_refresh);
        // Waits until the status bar is hidden, which the refresh does after any answer or
        // failure.
        waitFor(() -> main.findViewById(R.id.relativelayout_status).getVisibility() == View.GONE);
    }

    static SearchView search(MainActivity main) {
        // The search box is the action view of the toolbar's search item.
        return (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
    }

    static void menu(MainActivity main, int id) {
        // Idles first so the toolbar menu built by earlier posted work exists before the item is
        // triggered.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Runs the item's action directly, skipping the drawer's open and close animation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment page(Fragment pager, int position) {
        // FragmentPagerAdapter tags each page as android:switcher:, then the pager id, a colon and
        // the position, so a page is found by building that tag.
        return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }
}
