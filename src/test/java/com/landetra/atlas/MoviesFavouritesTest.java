/*
 * Tests the movies section and the favourites screen. Movie pages are split into pager tabs by
 * movie category, and a long press on a movie asks to add or remove it from favourites through a
 * yes/no dialog. Favourites shows live and movie favourites on two tabs, each filtered from the
 * same stored id set, and shows a hint once a tab is empty. The longPress and favourites helpers
 * are reused by LocksSettingsTest.
 */
package com.landetra.atlas;

import static com.landetra.atlas.MainScreenTest.drawer;
import static com.landetra.atlas.MainScreenTest.names;
import static com.landetra.atlas.MainScreenTest.page;
import static com.landetra.atlas.MainScreenTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MoviesFavouritesTest extends PanelTest {

    @Test
    public void moviesTabsFavouritesAndSearch() throws Exception {
        MainActivity main = signInToMain("demo");
        drawer(main, R.id.nav_movies);
        TabLayout tabs = current(main).getView().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Comedy", tabs.getTabAt(1).getText());
        GridView drama = page(current(main), 0).getView().findViewById(R.id.gridview_channels);
        // The first movie tab lists its movies in load order.
        assertEquals(Arrays.asList("The Long Road", "Silent Harbour"), names(drama));

        // A movie long press opens a confirmation dialog rather than the list menu used for live
        // channels; the second movie has id 5002.
        longPress(drama, 1);
        assertDialog("Add To Favourites", latestDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("5002"), favourites());
        assertEquals("Movie added successfully to favourites", ShadowToast.getTextOfLatestToast());
        // Pressing again offers removal, and confirming empties the favourites set.
        longPress(drama, 1);
        assertDialog("Remove From Favourites", latestDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(favourites().isEmpty());

        // A search started from the movies section returns only the matching movie.
        search(main).setQuery("road", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("The Long Road"), names((AdapterView<?>) current(main).getView().findViewById(R.id.gridview_channels)));
    }

    @Test
    public void favouritesListLiveAndMoviesAndRemove() throws Exception {
        // One live id and one movie id are stored before sign-in, and each tab keeps only the ids
        // of its own kind.
        prefs().edit().putStringSet(key(R.string.key_favourite_channel_ids), new HashSet<>(Arrays.asList("101", "5003"))).apply();
        MainActivity main = signInToMain("demo");
        drawer(main, R.id.nav_favourite);
        TabLayout tabs = current(main).getView().findViewById(R.id.tabs);
        assertEquals("Live", tabs.getTabAt(0).getText());
        assertEquals("Movies", tabs.getTabAt(1).getText());
        assertEquals(Arrays.asList("Laugh Track"), names((AdapterView<?>) page(current(main), 1).getView().findViewById(R.id.gridview_channels)));
        View live = page(current(main), 0).getView();
        GridView grid = live.findViewById(R.id.gridview_channels);
        assertEquals(Arrays.asList("World News 24"), names(grid));
        assertEquals(View.GONE, live.findViewById(R.id.textview_1).getVisibility());

        longPress(grid, 0);
        assertDialog("Remove From Favourites", latestDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("5003"), favourites());
        // Removing the last live favourite empties the adapter at once, without reopening the
        // screen.
        assertEquals(0, grid.getAdapter().getCount());
        TextView empty = live.findViewById(R.id.textview_1);
        // The empty tab swaps in a hint on how to add favourites.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No channels here!\nLong click on a channel to add it to favourites", empty.getText().toString());
    }

    static java.util.Set<String> favourites() {
        // An empty set stands in when the key was never written.
        return prefs().getStringSet(key(R.string.key_favourite_channel_ids), new HashSet<String>());
    }

    static void longPress(AdapterView<?> view, int position) {
        // Calls the listener directly with a freshly made row, since the item may not be laid out,
        // then idles so the dialog it opens is showing.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(position, null, view), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
