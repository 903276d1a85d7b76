/*
 * Shows the on-demand catalogue as one swipeable tab per category in
 * AtlasApplication.vodCategories, where each page is a ChannelListFragment that filters
 * AtlasApplication.vodChannels by that category's id and draws it as a grid or a list, as the
 * "isGrid" argument says. A tap on an item goes through the static dispatchChannelSelected to the
 * host Context kept in onAttach. A long press adds or removes the channel's stream id in a
 * favourites string set in default SharedPreferences, after a confirm dialog. The search box
 * offers name suggestions, and both a submitted query and a picked suggestion replace
 * R.id.fragment_holder with a FavouriteChannelsFragment on the back stack.
 */
package com.landetra.atlas;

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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoviesFragment extends Fragment {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Mirrors the "isGrid" argument read in onCreateView; onPrepareOptionsMenu uses it to check
     * the matching layout item, so it must be set before the menu is prepared.
     */
    private boolean gridMode;

    /**
     * Static so the static nested ChannelListFragment can reach it through dispatchChannelSelected
     * without a reference to this fragment; it holds the host set in onAttach until onDetach
     * clears it, and while it is null taps are dropped silently.
     */
    private static OnChannelSelectedListener channelListener;
    /**
     * Created anew in each onCreateOptionsMenu with no cursor; filterSuggestions swaps in a fresh
     * cursor as the query changes.
     */
    private SimpleCursorAdapter suggestionsAdapter;

    public MoviesFragment() {
    }

    /**
     * Dispatches channel selected event to the attached
     * {@link OnChannelSelectedListener}, if any.
     *
     * @param channel        Channel selected.
     */
    public static void dispatchChannelSelected(Channel channel) {
        if (MoviesFragment.channelListener != null) {
            MoviesFragment.channelListener.onChannelSelected(channel);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is required to implement the listener, so attaching to any other Context fails
        // at once here rather than losing taps later.
        if (!(context instanceof OnChannelSelectedListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }
        channelListener = (OnChannelSelectedListener) context;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        // Only the channelName column is bound to the row's text view; the id and intent-data
        // columns stay unbound but are read back on click.
        String[] from = {"channelName"};
        int[] to = {R.id.text1};
        suggestionsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.search_list_item,
                null,
                from,
                to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(suggestionsAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Suggestions are rebuilt only from three characters up: typing "ba" keeps the
                // previous list, while "bat" filters. Returning false leaves SearchView's own
                // handling in place.
                if (newText.length() > 2)
                    filterSuggestions(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Opens the favourites screen with the raw query text and isLive false;
                // addToBackStack lets Back return to these tabs.
                Fragment fragment = new FavouriteChannelsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("query", query);
                bundle.putBoolean("isLive", false);
                fragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_holder, fragment)
                        .addToBackStack(null)
                        .commit();

                return true; // event cancelled, we handle it
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Highlighting a suggestion does nothing extra; false leaves it to SearchView.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The adapter's item is the suggestion cursor moved to the clicked row; column 2
                // is the intent-data column that filterSuggestions filled with the stream id, so a
                // row built from stream 42 sends cid 42.
                MatrixCursor cursor = (MatrixCursor) suggestionsAdapter.getItem(position);
                int channelId = cursor.getInt(2);

                Fragment fragment = new FavouriteChannelsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("cid", channelId);
                bundle.putBoolean("isLive", false);
                fragment.setArguments(bundle);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_holder, fragment)
                        .addToBackStack(null)
                        .commit();

                return false;
            }
        });
    }

    /**
     * Builds a new cursor of every VOD channel whose name contains the query, ignoring case by
     * upper-casing both sides: "bat" matches "The Batman" because "THE BATMAN" contains "BAT". The
     * stream id fills both _ID, which CursorAdapter requires, and the intent-data column read back
     * in onSuggestionClick. If the channel list isn't loaded, the adapter keeps its previous
     * cursor.
     */
    private void filterSuggestions(String query) {
        if (AtlasApplication.vodChannels != null) {
            MatrixCursor cursor = new MatrixCursor(
                    new String[]{BaseColumns._ID, "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA});
            for (int i = 0; i < AtlasApplication.vodChannels.size(); i++) {
                Channel channel = AtlasApplication.vodChannels.get(i);
                String channelName = channel.getName();
                int streamId = channel.getStreamId();
                if (channelName.toUpperCase().contains(query.toUpperCase())) {
                    cursor.addRow(new Object[]{streamId, channelName, streamId});
                }
            }
            // changeCursor also closes the cursor it replaces, so each keystroke does not leave an
            // old cursor open.
            suggestionsAdapter.changeCursor(cursor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.container);

        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);

        // Defaults to grid when the flag is absent; the arguments bundle itself must be present,
        // because getArguments() is used unguarded.
        gridMode = getArguments().getBoolean("isGrid", true);
        if (gridMode)
            setupGridTabs();
        else
            setupListTabs();

        // The tab count equals the category count, so with no categories the pager stays empty and
        // the placeholder text is shown instead.
        if (mTabLayout.getTabCount() == 0) {
            View noMoviesText = view.findViewById(R.id.textview_1);
            noMoviesText.setVisibility(View.VISIBLE);
        }

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Sets up tabs and grid layout
     * Also binds tabs and viewPager together (viewPager scrolls when tab clicked and vice versa)
     */
    private void setupGridTabs() {
        // The child fragment manager ties the page fragments to this fragment's lifecycle, not the
        // activity's; setupWithViewPager then builds one tab per page, labelled from getPageTitle.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), true);

        mViewPager.setAdapter(sectionsPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    private void setupListTabs() {
        // Same wiring as setupGridTabs, with every page told to use the list layout.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), false);
        mViewPager.setAdapter(sectionsPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static reference stops taps from reaching a host that is no longer attached
        // and lets it be released.
        MoviesFragment.channelListener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Reflects gridMode each time the menu is prepared: the matching layout item is checked
        // and the layout action's icon switched, while the refresh action is always hidden on this
        // screen.
        MenuItem menuItemList = menu.findItem(R.id.action_list);
        MenuItem menuItemGrid = menu.findItem(R.id.action_grid);
        MenuItem menuItemLayout = menu.findItem(R.id.action_layout);
        if (gridMode) {
            Log.i("mytag", "is grid");
            menuItemGrid.setChecked(true);
            menuItemLayout.setIcon(R.drawable.ic_apps_selector);
        } else {
            Log.i("mytag", "is list");
            menuItemList.setChecked(true);
            menuItemLayout.setIcon(R.drawable.ic_list_selector);
        }
        menu.findItem(R.id.action_refresh).setVisible(false);
    }

    /**
     * Stays static with a public no-argument constructor so the framework can recreate it by
     * itself, taking section number and layout flag back from the arguments bundle set in
     * newInstance.
     */
    public static class ChannelListFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Default SharedPreferences, assigned in onCreateView; confirmFavourite depends on that
         * having run first.
         */
        private SharedPreferences preferences;

        /**
         * Kept so the favourite dialogs can call notifyDataSetChanged and redraw this page after
         * the set changes.
         */
        private ChannelAdapter channelAdapter;

        public ChannelListFragment() {

        }

        static ChannelListFragment newInstance(int sectionNumber, boolean gridMode) {
            ChannelListFragment fragment = new ChannelListFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean("isGrid", gridMode);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Shows a Yes/No dialog that removes or adds the channel's stream id, as inFavourites
         * says. Ids are stored as decimal strings, so stream 42 is the entry "42". The stored set
         * is copied into a new HashSet first because the instance returned by getStringSet must
         * not be modified; the copy is what gets written back, with apply writing to disk in the
         * background while the new value is visible at once.
         */
        private void confirmFavourite(final Channel channel, boolean inFavourites) {
            final Set<String> favourites = new HashSet<>(preferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            if (inFavourites) {
                alertDialog.setTitle("Remove From Favourites");
                alertDialog.setMessage("Do you want to remove " + channel.getName() + " from your favourites?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        favourites.remove("" + channel.getStreamId());
                        preferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favourites).apply();
                        channelAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "Movie removed successfully from favourites", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.setNegativeButton("No",null);
                alertDialog.show();
            } else {
                alertDialog.setTitle("Add To Favourites");
                alertDialog.setMessage("Do you want to add " + channel.getName() + " to you favourites?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        favourites.add("" + channel.getStreamId());
                        preferences.edit().putStringSet(getString(R.string.key_favourite_channel_ids), favourites).apply();
                        channelAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), "Movie added successfully to favourites", Toast.LENGTH_SHORT).show();

                    }
                });
                alertDialog.setNegativeButton("No",null);
                alertDialog.show();
            }

        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // No default here: newInstance always stores the flag, and a missing one would read as
            // false.
            boolean gridMode = getArguments().getBoolean("isGrid");

            GridView gridView = (GridView) rootView.findViewById(R.id.gridview_channels);
            ListView listView = (ListView) rootView.findViewById(R.id.listview_channels);
            // The page position is also the index into vodCategories, the same index
            // SectionsPagerAdapter used for the tab title, so page 0 shows channels whose category
            // id equals the first category's.
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            // Final so the listeners can capture it; it is also the list handed to ChannelAdapter,
            // so position i in the view is channels.get(i).
            final List<Channel> channels = new ArrayList<>();
            int categoryId = AtlasApplication.vodCategories.get(sectionNumber).getId();

            // With no channels loaded the page just shows no items.
            if (AtlasApplication.vodChannels != null) {
                for (int i = 0; i < AtlasApplication.vodChannels.size(); i++) {
                    Channel channel = AtlasApplication.vodChannels.get(i);
                    if (channel.getCategoryId() == categoryId) {
                        channels.add(channel);
                    }
                }
            }

            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    if (i < 0) {
                        Toast.makeText(getActivity(), "please restart app", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Goes through the outer class's static listener, so with no host attached the
                    // tap has no effect.
                    dispatchChannelSelected(channels.get(i));
                }
            };

            AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // getting favourite list
                    final Channel channel = channels.get(i);
                    final String streamId = "" + channel.getStreamId();
                    // Only membership is tested here, to pick the add or remove dialog;
                    // confirmFavourite reads the stored set again itself.
                    final Set<String> favourites = new HashSet<>(preferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
                    confirmFavourite(channel,favourites.contains(streamId));

                    // Returning true consumes the long press so a normal item click does not also
                    // dispatch the channel.
                    return true;
                }
            };

            // The layout holds both a grid and a list view; one gets the adapter and listeners,
            // and the other is set GONE so it takes no space.
            if (gridMode) {
                channelAdapter = new ChannelAdapter(getActivity(),
                        channels,
                        R.layout.channel_grid_item_layout,
                        true,
                        false);
                gridView.setAdapter(channelAdapter);
                gridView.setOnItemClickListener(onItemClickListener);
                gridView.setOnItemLongClickListener(onItemLongClickListener);
                listView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            } else {
                channelAdapter = new ChannelAdapter(getActivity(),
                        channels,
                        R.layout.channel_list_item_layout,
                        true,
                        false);
                listView.setAdapter(channelAdapter);
                listView.setOnItemClickListener(onItemClickListener);
                listView.setOnItemLongClickListener(onItemLongClickListener);
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
            return rootView;
        }

    }

    /**
     * Provides one {@link ChannelListFragment} page per VOD category.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Passed to every page made by getItem.
         */
        boolean gridMode;

        SectionsPagerAdapter(FragmentManager fm, boolean gridMode) {
            super(fm);
            this.gridMode = gridMode;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for a position;
            // pages already made are reused from the fragment manager.
            return ChannelListFragment.newInstance(position, gridMode);
        }

        @Override
        public int getCount() {
            // Read live from the shared category list, so the tab count follows whatever it holds
            // when the pager asks.
            return AtlasApplication.vodCategories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return AtlasApplication.vodCategories.get(position).getName();
        }
    }
}
