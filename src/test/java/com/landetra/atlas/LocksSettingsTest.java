/*
 * Robolectric tests that drive the signed-in main screen through its channel locks, category
 * locks, favourites and password-guarded settings. Each test signs in with PanelTest helpers, then
 * acts through long presses, taps, dialog list picks and password prompts. Every helper idles the
 * main looper so the dialogs and fragment changes those actions post have happened before the
 * assertions read them. Preference sets for locks and favourites are written before sign-in, so
 * the screens read them when they are first built. The small static helpers at the end are shared
 * with the other test classes.
 */
package com.landetra.atlas;

import static com.landetra.atlas.MainScreenTest.menu;
import static com.landetra.atlas.MainScreenTest.page;
import static com.landetra.atlas.MoviesFavouritesTest.favourites;
import static com.landetra.atlas.MoviesFavouritesTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LocksSettingsTest extends PanelTest {

    @Test
    public void liveLongPressTogglesFavouriteAndLock() throws Exception {
        // signInToMain returns only once the live fragment is in place, so grid(main, 0) finds the
        // first category page.
        MainActivity main = signInToMain("demo");
        AdapterView<?> news = grid(main, 0);
        // The long-press dialog lists the favourite toggle first and the lock toggle second; the
        // channel at position 1 of the first tab has id 102.
        longPress(news, 1);
        pick(0);
        assertEquals(Collections.singleton("102"), favourites());
        assertEquals(View.VISIBLE, news.getChildAt(1).findViewById(R.id.imageview_favourite).getVisibility());

        // The second long press must now offer removal, which shows that the dialog text follows
        // the stored favourites set.
        longPress(news, 1);
        assertEquals("Remove From Favourites", ((AlertDialog) latestDialog()).getListView().getAdapter().getItem(0));
        pick(1);
        // Locking asks for the password; with none stored in preferences, the test expects this
        // value to be accepted.
        enterPassword("1234");
        assertEquals("Channel locked successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton("102"), locked());
        assertTrue(news.getChildAt(1).findViewById(R.id.imageview_lock).isShown());
    }

    @Test
    public void tappingALockedChannelAsksThePassword() throws Exception {
        // Seeded before sign-in, so the first channel of the first tab, id 101, is locked when the
        // grid is built.
        prefs().edit().putStringSet(key(R.string.key_locked_channel_ids), new HashSet<>(Arrays.asList("101"))).apply();
        MainActivity main = signInToMain("demo");
        AdapterView<?> news = grid(main, 0);
        tap(news, 0);
        assertDialog("Authentication Required", latestDialog());
        enterPassword("1234");
        assertEquals(key(R.string.channel_unlocked_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(locked().isEmpty());
        assertFalse(news.getChildAt(0).findViewById(R.id.imageview_lock).isShown());
        // Unlocking from a tap only clears the lock and hides the icon; no player activity is
        // started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void lockedCategoryShowsTheLockScreenUntilUnlocked() throws Exception {
        // Category id 2 is the Sports tab at pager position 1, so only that page should show the
        // lock layout.
        prefs().edit().putStringSet(key(R.string.key_category_lock), new HashSet<>(Arrays.asList("2"))).apply();
        MainActivity main = signInToMain("demo");
        View sports = page(current(main), 1).getView();
        assertEquals(View.GONE, page(current(main), 0).getView().findViewById(R.id.relativelayout_lock).getVisibility());
        assertEquals(View.VISIBLE, sports.findViewById(R.id.relativelayout_lock).getVisibility());
        assertFalse(sports.findViewById(R.id.gridview_channels).isShown());
        click(sports.findViewById(R.id.button_unlock));
        enterPassword("1234");
        assertEquals(View.GONE, sports.findViewById(R.id.relativelayout_lock).getVisibility());
        assertTrue(sports.findViewById(R.id.gridview_channels).isShown());
        // The unlock is kept as the Integer 2 in a static set on AtlasApplication, while the
        // preference holds the string "2".
        assertTrue(AtlasApplication.unlockedCategoryIds.contains(2));
    }

    @Test
    public void settingsBehindThePassword() throws Exception {
        MainActivity main = signInToMain("demo");
        menu(main, R.id.action_settings);
        enterPassword("1234");
        // Settings open only after the password; start builds the activity MainActivity asked for.
        Activity settings = start(main);
        assertTrue(settings instanceof SettingsActivity);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference player = (ListPreference) fragment.findPreference(key(R.string.key_default_player));
        assertEquals("Vitamio Player", player.getSummary().toString());
        // Calling the listener directly with "0" changes the summary, so the listener updates it
        // itself; nothing here saves the value.
        player.getOnPreferenceChangeListener().onPreferenceChange(player, "0");
        assertEquals("MX Player", player.getSummary().toString());
        MultiSelectListPreference categories = (MultiSelectListPreference) fragment.findPreference(key(R.string.key_category_lock));
        // The category choices are the live categories in load order plus the trailing No Category
        // entry and its own value.
        assertEquals(Arrays.asList("News", "Sports", "Kids", "No Category"), Arrays.asList(categories.getEntries()));
        assertEquals(Arrays.asList("1", "2", "3", "999999"), Arrays.asList(categories.getEntryValues()));
        assertTrue(fragment.findPreference(key(R.string.key_password)) != null);

        // With no lock change made, back just finishes settings and starts nothing.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());

        Set<String> sports = Collections.singleton("2");
        // Mirrors the preference framework, which stores a new value only when the change listener
        // returns true.
        if (categories.getOnPreferenceChangeListener().onPreferenceChange(categories, sports))
            categories.setValues(sports);
        settings.onBackPressed();
        // After a category lock change, back relaunches MainActivity with CLEAR_TOP and NEW_TASK,
        // so the main screen is rebuilt with the new locks.
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());
        assertEquals(sports, prefs().getStringSet(key(R.string.key_category_lock), null));
        // The change left this static flag set; resetting it keeps later tests from starting with
        // it.
        SettingsActivity.returnToMain = false;
    }

    @Test
    public void searchResultLongPressTogglesFavouriteAndLock() throws Exception {
        MainActivity main = signInToMain("demo");
        MainScreenTest.search(main).setQuery("kids", true);
        // Submitting the query posts the switch to the results fragment, which only exists after
        // the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Search results replace the tabbed pager, so the grid sits on the current fragment
        // itself, not on a tab page.
        AdapterView<?> results = current(main).getView().findViewById(R.id.gridview_channels);
        longPress(results, 0);
        pick(0);
        assertEquals(Collections.singleton("301"), favourites());
        longPress(results, 0);
        pick(1);
        enterPassword("1234");
        assertEquals(Collections.singleton("301"), locked());
        assertTrue(results.getChildAt(0).findViewById(R.id.imageview_lock).isShown());
        // Tapping the now locked result prompts for the password, and the right one clears the
        // lock set again.
        tap(results, 0);
        enterPassword("1234");
        assertTrue(locked().isEmpty());
    }

    @Test
    public void passwordBranches() throws Exception {
        // A stored password replaces the one accepted when none is set, and the locked channel and
        // locked Sports category give each prompt something to guard.
        prefs().edit().putString(key(R.string.key_password), "4321")
                .putStringSet(key(R.string.key_locked_channel_ids), new HashSet<>(Arrays.asList("101")))
                .putStringSet(key(R.string.key_category_lock), new HashSet<>(Arrays.asList("2"))).apply();
        MainActivity main = signInToMain("demo");
        String noPassword = key(R.string.no_password_entered), invalid = key(R.string.invalid_password);
        AdapterView<?> news = grid(main, 0);
        // Each attempt pairs an input with its expected toast: an empty entry gives the
        // no-password message, and the old password gives the invalid one.
        for (String[] attempt : new String[][]{{"", noPassword}, {"1234", invalid}}) {
            // Position 1 is not locked, so picking the second item asks for the password to lock
            // it.
            longPress(news, 1);
            pick(1);
            enterPassword(attempt[0]);
            assertEquals(attempt[1], ShadowToast.getTextOfLatestToast());
            // Position 0 is locked, so the tap asks for the password to unlock it.
            tap(news, 0);
            enterPassword(attempt[0]);
            assertEquals(attempt[1], ShadowToast.getTextOfLatestToast());
            menu(main, R.id.action_settings);
            enterPassword(attempt[0]);
            assertEquals(attempt[1], ShadowToast.getTextOfLatestToast());
            click(page(current(main), 1).getView().findViewById(R.id.button_unlock));
            enterPassword(attempt[0]);
            // Compared ignoring case, so the category unlock toast may differ from the others only
            // in letter case.
            assertEquals(attempt[1].toLowerCase(), ShadowToast.getTextOfLatestToast().toLowerCase());
        }
        // After every failed attempt nothing has changed: only 101 is locked, settings never
        // opened and no category is unlocked.
        assertEquals(Collections.singleton("101"), locked());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(AtlasApplication.unlockedCategoryIds.isEmpty());

        tap(news, 0);
        enterPassword("4321");
        assertTrue(locked().isEmpty());
        // Switching to list mode rebuilds the pages, so the Sports page is looked up again
        // afterwards.
        menu(main, R.id.action_list);
        View sports = page(current(main), 1).getView();
        assertFalse(sports.findViewById(R.id.listview_channels).isShown());
        click(sports.findViewById(R.id.button_unlock));
        enterPassword("4321");
        // Unlocking in list mode shows the list view and leaves the grid hidden.
        assertTrue(sports.findViewById(R.id.listview_channels).isShown());
        assertFalse(sports.findViewById(R.id.gridview_channels).isShown());
    }

    static AdapterView<?> grid(MainActivity main, int tab) {
        return page(current(main), tab).getView().findViewById(R.id.gridview_channels);
    }

    static void tap(AdapterView<?> view, int position) {
        // Passes the position as the item id too, then idles so the dialog or playback the
        // listener posts is in place.
        view.performItemClick(view.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest dialog's list. */
    static void pick(int position) {
        // The latest dialog must be an AlertDialog built from a list, such as the long-press menu.
        tap(((AlertDialog) latestDialog()).getListView(), position);
    }

    static void enterPassword(String password) {
        ((EditText) latestDialog().findViewById(R.id.edittext_1)).setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static Set<String> locked() {
        // An empty set stands in when the key was never written, so isEmpty checks work before any
        // lock exists.
        return prefs().getStringSet(key(R.string.key_locked_channel_ids), new HashSet<String>());
    }
}
