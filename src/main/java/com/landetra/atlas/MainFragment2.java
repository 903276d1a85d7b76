/*
 * Shows live TV channels in tabs, one tab per entry of AtlasApplication.liveCategories, each tab a
 * SectionFragment that filters AtlasApplication.liveChannels by category id and shows them as a
 * grid or a list depending on the "isGrid" argument. A search box in the options menu builds
 * suggestions from channel names, and a typed query or a picked suggestion replaces
 * fragment_holder with a FavouriteChannelsFragment carrying "query" or "cid". Tapping a channel
 * reaches the hosting activity through a static listener set in onAttach and cleared in onDetach.
 * Long-press actions and password prompts read and write favourite, locked-channel and
 * locked-category id sets in the default SharedPreferences.
 */
package com.landetra.atlas;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Needs an arguments bundle before onCreateView, since that method calls getArguments() without a
 * null check; the host activity must implement OnChannelSelectedListener or attaching fails.
 */
public class MainFragment2 extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SimpleCursorAdapter suggestionsAdapter;
    /**
     * Read once from the "isGrid" argument in onCreateView; it picks the pager adapter mode and
     * which layout menu item onPrepareOptionsMenu shows as checked.
     */
    private boolean gridMode;

    /**
     * Static so that the static selectChannel, called from inside the static nested
     * SectionFragment, can reach the activity without an outer instance.
     */
    private static OnChannelSelectedListener listener;
    public MainFragment2() {
    }


    /**
     * Uses the child fragment manager because the pages are nested inside this fragment;
     * setupWithViewPager then builds one tab per page, titled by getPageTitle.
     */
    private void setupGridTabs() {
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), true);
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Does nothing while no activity is attached, because onDetach sets the listener back to null.
     */
    public static void selectChannel(Channel channel) {
        if (listener!=null) {
            listener.onChannelSelected(channel);
        }
    }

    /**
     * Matches names as case-insensitive substrings by uppercasing both sides, so the query "new"
     * matches a channel named "News 24". The _ID column is required by the cursor adapter,
     * channelName feeds the suggestion row text, and the stream id is stored again in the third
     * column, which onSuggestionClick reads back by index 2. If liveChannels is null, the adapter
     * keeps its previous cursor.
     */
    private void filterChannels(String query) {
        if (AtlasApplication.liveChannels != null) {
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA});
            for (int i = 0; i < AtlasApplication.liveChannels.size(); i++) {
                Channel channel = AtlasApplication.liveChannels.get(i);
                String channelName = channel.getName();
                int channelId = channel.getStreamId();
                if (channelName.toUpperCase().contains(query.toUpperCase())) {
                    cursor.addRow(new Object[]{channelId, channelName, channelId});
                }
            }
            // changeCursor swaps the adapter onto the new result and closes the previous cursor.
            suggestionsAdapter.changeCursor(cursor);
        }
    }

    /**
     * Same as setupGridTabs except each page is created in list mode.
     */
    private void setupListTabs() {
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), false);
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException, so a host that cannot receive channel selections is
        // caught at attach time rather than on the first tap.
        if (context instanceof OnChannelSelectedListener) {
            listener = (OnChannelSelectedListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main, menu);

        // The search item's action view must be an appcompat SearchView for this cast to work.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        String[] from = {"channelName"};
        int[] to = {R.id.text1};
        // Starts with no cursor, so no suggestions exist until filterChannels runs; the from/to
        // arrays map the channelName column onto text1 in search_list_item.
        suggestionsAdapter = new SimpleCursorAdapter(getActivity(), R.layout.search_list_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Suggestions refresh only once the text has three or more characters; for shorter
                // text the last suggestion list stays as it was. Returning false leaves the
                // SearchView's own handling in place.
                if (newText.length()>2) {
                    filterChannels(newText);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Hands the full query text to a new FavouriteChannelsFragment and adds the swap
                // to the back stack, so Back returns to the tabs; returning true marks the submit
                // as handled.
                FavouriteChannelsFragment favouriteChannelsFragment = new FavouriteChannelsFragment();
                Bundle arguments = new Bundle();
                arguments.putString("query", query);
                favouriteChannelsFragment.setArguments(arguments);
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_holder, favouriteChannelsFragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // getItem returns the adapter's cursor moved to the clicked row; column 2 is the
                // intent data column that filterChannels filled with the stream id.
                MatrixCursor cursor = (MatrixCursor) suggestionsAdapter.getItem(position);
                int channelId = cursor.getInt(2);

                FavouriteChannelsFragment favouriteChannelsFragment = new FavouriteChannelsFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("cid", channelId);
                favouriteChannelsFragment.setArguments(arguments);
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_holder, favouriteChannelsFragment)
                        .addToBackStack(null)
                        .commit();

                // Returning false lets the SearchView also run its default suggestion handling
                // after the fragment swap.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.container);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        // Defaults to grid mode when the bundle has no "isGrid" key.
        gridMode = getArguments().getBoolean("isGrid", true);

        if (gridMode) {
            setupGridTabs();
        }
        else {
            setupListTabs();
        }

        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked, so the search box and layout items would not appear.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a later selectChannel call from a lingering page does not reach a detached
        // activity.
        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Reflects gridMode in the menu: the matching layout option is checked and the layout
        // item's icon is switched to the grid or list selector.
        MenuItem itemList = menu.findItem(R.id.action_list);
        MenuItem itemGrid = menu.findItem(R.id.action_grid);
        MenuItem layoutItem = menu.findItem(R.id.action_layout);

        if (gridMode) {
            Log.i("mytag","is grid");
            itemGrid.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_apps_selector);
        }
        else {
            Log.i("mytag","is list");
            itemList.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_list_selector);
        }

    }

    /**
     * One page of the pager; its section_number is an index into AtlasApplication.liveCategories
     * and also selects the category whose channels it lists. Static so the system can recreate it
     * from its arguments without an outer MainFragment2.
     */
    public static class SectionFragment extends Fragment {

        private RelativeLayout lockLayout;
        private Button unlockButton;
        private SharedPreferences prefs;
        /**
         * Assigned in onCreateView; toggleLock, toggleFavourite and the unlock dialog call
         * notifyDataSetChanged on it so rows re-bind with the new stored state.
         */
        private ChannelAdapter channelAdapter;

        /**
         * Stores the position and mode in the arguments bundle, which onCreateView reads back, so
         * both survive fragment recreation.
         */
        static SectionFragment newInstance(int sectionNumber, boolean gridMode) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number",sectionNumber);
            args.putBoolean("isGrid",gridMode);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The locked-id set is copied when the dialog is built, not when Ok is pressed, and the
         * copy is what gets edited and written back, leaving the set returned by getStringSet
         * untouched. isLocked is the state seen when the long-press menu opened, and decides
         * whether the stream id is removed or added.
         */
        private void toggleLock(final Channel channel, final boolean isLocked) {
            final Set<String> lockedChannelIds = new HashSet<>(prefs.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));
            new AlertDialog.Builder(getActivity())
                    .setTitle((isLocked)?"Unlock Channel":"Lock Channel")
                    .setView(R.layout.input_alert_layout)
                    .setMessage("Please enter password to " + ((isLocked) ? "unlock " : "lock ") + channel.getName())
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The EditText comes from input_alert_layout, which the builder set as
                            // the dialog view, so it is found through the shown Dialog.
                            String passwordEntered = ((EditText) ((Dialog)dialogInterface).findViewById(R.id.edittext_1)).getText().toString().trim();
                            if (passwordEntered.isEmpty()) {
                                Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // Both the entry and the stored password are trimmed before
                                // comparing; when no password key is stored, the default_password
                                // resource is used instead.
                                if (passwordEntered.equals(prefs.getString(getString(R.string.key_password), getString(R.string.default_password)).trim())) {
                                    if (isLocked) {
                                        lockedChannelIds.remove("" + channel.getStreamId());
                                        Toast.makeText(getActivity(), "Channel unlocked successfully", Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        lockedChannelIds.add("" + channel.getStreamId());
                                        Toast.makeText(getActivity(), "Channel locked successfully", Toast.LENGTH_SHORT).show();
                                    }
                                    // Ids are stored as strings, so stream id 42 becomes "42";
                                    // apply() writes in the background.
                                    prefs.edit().putStringSet(getString(R.string.key_locked_channel_ids), lockedChannelIds).apply();
                                    channelAdapter.notifyDataSetChanged();
                                }
                                else {
                                    Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }

        /**
         * Unlike locking, no password is asked; the choice to add or remove comes from the
         * isFavourite snapshot taken when the menu opened.
         */
        private void toggleFavourite(final Channel channel, final boolean isFavourite) {
            Set<String> favouriteChannelIds = new HashSet<>(prefs.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
            if (isFavourite) {
                favouriteChannelIds.remove("" + channel.getStreamId());
                Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
            }
            else {
                favouriteChannelIds.add("" + channel.getStreamId());
                Toast.makeText(getActivity(), "Channel added successfully to favourites", Toast.LENGTH_SHORT).show();
            }
            prefs.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannelIds).apply();
            channelAdapter.notifyDataSetChanged();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);

            // No default is given here, so a missing key reads as false and the list view is used.
            boolean isGrid = getArguments().getBoolean("isGrid");

            final GridView gridView = (GridView) rootView.findViewById(R.id.gridview_channels);
            final ListView listView = (ListView) rootView.findViewById(R.id.listview_channels);

            int sectionNumber = getArguments().getInt("section_number");

            final List<Channel> channels = new ArrayList<>();

            // The category id is looked up by pager position, and liveCategories must hold at
            // least sectionNumber + 1 entries. The filtered channels list keeps liveChannels
            // order, and adapter positions index straight into it.
            final int cid = AtlasApplication.liveCategories.get(sectionNumber).getId();


            if (AtlasApplication.liveChannels != null) {
                for (int i=0; i<AtlasApplication.liveChannels.size(); i++) {
                    Channel channel = AtlasApplication.liveChannels.get(i);
                    if (channel.getCategoryId() == cid) {
                        channels.add(channel);
                    }
                }
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                    // Guards against a negative position before it is used as a list index.
                    if (position < 0) {
                        Toast.makeText(getActivity(), "please restart app", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        final Channel channel = channels.get(position);
                        // Lock state is read from whether the lock image in the tapped row is
                        // visible (isShown also checks its ancestors), not from preferences
                        // directly.
                        if (view.findViewById(R.id.imageview_lock).isShown()) {
                            try {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Authentication Required")
                                        .setMessage("Please enter password to watch this channel")
                                        .setView(R.layout.input_alert_layout)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                String passwordEntered = ((EditText) ((Dialog)dialogInterface).findViewById(R.id.edittext_1)).getText().toString().trim();
                                                if (passwordEntered.isEmpty()) {
                                                    Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    // A correct password removes the channel's lock
                                                    // permanently in preferences, but the channel is not
                                                    // opened; the user has to tap it again, which then
                                                    // goes through selectChannel.
                                                    if (passwordEntered.equals(prefs.getString(getString(R.string.key_password), getActivity().getString(R.string.default_password)).trim())) {
                                                        Set<String> lockedChannelIds = new HashSet<>(prefs.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));
                                                        lockedChannelIds.remove("" + channel.getStreamId());
                                                        prefs.edit().putStringSet(getString(R.string.key_locked_channel_ids), lockedChannelIds).apply();
                                                        Toast.makeText(getActivity(), R.string.channel_unlocked_successfully, Toast.LENGTH_SHORT).show();
                                                        channelAdapter.notifyDataSetChanged();
                                                    }
                                                    else {
                                                        Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }).setNegativeButton("Cancel", null).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            selectChannel(channel);
                        }
                    }
                }
            };

            // Builds a two-entry menu whose labels depend on the current stored sets: entry 0 is
            // the favourite action, entry 1 the lock action, matching the i == 0 and i == 1
            // branches below.
            AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final Channel channel = channels.get(position);
                    String channelId = "" + channel.getStreamId();

                    Set<String> favouriteChannelIds = new HashSet<>(prefs.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
                    Set<String> lockedChannelIds = new HashSet<>(prefs.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>()));

                    String[] items = new String[2];
                    final boolean isFavourite = favouriteChannelIds.contains(channelId);
                    if (isFavourite) {
                        items[0] = "Remove From Favourites";
                    }
                    else {
                        items[0] = "Add To Favourites";
                    }
                    final boolean isLocked = lockedChannelIds.contains(channelId);
                    if (isLocked) {
                        items[1] = "Unlock Channel";
                    }
                    else {
                        items[1] = "Lock Channel";
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle(channel.getName())
                            .setIcon(R.drawable.ic_tv_black_24dp)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == 0) {
                                        toggleFavourite(channel,isFavourite);
                                    }
                                    else if (i == 1) {
                                        toggleLock(channel,isLocked);
                                    }
                                }
                            })
                            .show();
                    // Returning true consumes the long press, so the short-click listener does not
                    // also fire.
                    return true;
                }
            };

            // Both views come from the same layout; only one is shown and wired, and both modes
            // share the same channels list and listeners, differing only in item layout.
            if (isGrid) {
                listView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                channelAdapter = new ChannelAdapter(getActivity(), channels, R.layout.channel_grid_item_layout, true, true);
                gridView.setAdapter(channelAdapter);
                gridView.setOnItemClickListener(clickListener);
                gridView.setOnItemLongClickListener(longClickListener);
            }
            else {
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                channelAdapter = new ChannelAdapter(getActivity(), channels, R.layout.channel_list_item_layout, true, true);
                listView.setAdapter(channelAdapter);
                listView.setOnItemClickListener(clickListener);
                listView.setOnItemLongClickListener(longClickListener);
            }

            lockLayout = (RelativeLayout) rootView.findViewById(R.id.relativelayout_lock);

            // Category lock ids live in a separate string set; a null result means no category has
            // ever been locked, so the lock screen is skipped.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Set<String> lockedCategories = prefs.getStringSet(getString(R.string.key_category_lock), null);
            if (lockedCategories!=null) {
                final Category category = AtlasApplication.liveCategories.get(sectionNumber);
                // show the lock screen for a locked category not yet unlocked in this session
                if (lockedCategories.contains("" + category.getId())) {
                    // Preferences hold category ids as strings while unlockedCategoryIds is
                    // checked with the raw id, so category 7 must appear as "7" in preferences and
                    // as 7 in the unlocked set. Once unlocked, the lock screen is skipped for
                    // every later page built for that category.
                    if (!AtlasApplication.unlockedCategoryIds.contains(category.getId())) {
                        lockLayout.setVisibility(View.VISIBLE);
                        (isGrid ? gridView : listView).setVisibility(View.GONE);
                        unlockButton = (Button) rootView.findViewById(R.id.button_unlock);
                        // Gives the unlock button focus so it is the selected control when the
                        // lock screen appears.
                        unlockButton.requestFocus();
                        unlockButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Authentication Required")
                                        .setMessage("Please enter password to unlock this category")
                                        .setView(R.layout.input_alert_layout)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                String passwordEntered = ((EditText) ((Dialog)dialogInterface).findViewById(R.id.edittext_1)).getText().toString().trim();
                                                if (passwordEntered.isEmpty()) {
                                                    Toast.makeText(getActivity(), "no password entered", Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    if (passwordEntered.equals(prefs.getString(getString(R.string.key_password), getString(R.string.default_password)).trim())) {
                                                        // Records the unlock in the application-wide set and
                                                        // swaps the lock screen for the active grid or list
                                                        // in place, without rebuilding the page.
                                                        AtlasApplication.unlockedCategoryIds.add(category.getId());
                                                        lockLayout.setVisibility(View.GONE);
                                                        (isGrid ? gridView : listView).setVisibility(View.VISIBLE);
                                                    }
                                                    else {
                                                        Toast.makeText(getActivity(), "invalid password", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton("Cancel", null).show();
                            }
                        });
                    }
                }
            }

            return rootView;
        }
    }



    /**
     * Inner class supplying one SectionFragment per category; it keeps its own gridMode copy,
     * passed in by setupGridTabs or setupListTabs, and hands it to every page it creates.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        boolean gridMode;
        SectionsPagerAdapter(FragmentManager fm, boolean gridMode) {
            super(fm);
            this.gridMode = gridMode;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter keeps the fragments it has built, so this runs only for a
            // position that has no fragment yet.
            return SectionFragment.newInstance(position, gridMode);
        }

        @Override
        public int getCount() {
            // The page count follows liveCategories at call time; the list must be non-null when
            // the pager asks.
            return AtlasApplication.liveCategories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are the category names in the same order as the pages.
            Category category = AtlasApplication.liveCategories.get(position);
            return category.getName();
        }
    }

}
