/*
 * Two-tab screen listing the user's favourite live channels and favourite movies, as a grid or a
 * list chosen by the isGrid argument. A ViewPager adapter creates one PlaceholderFragment per tab,
 * and each tab filters AtlasApplication's global list by the favourite ids in shared preferences.
 * A tap either hands the channel to the host activity through a static listener or, for a locked
 * cell, asks for a password first. A long tap removes the favourite. The listener exists only
 * between onAttach and onDetach, and selections outside that window are dropped.
 */
package com.landetra.atlas;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainFragment extends Fragment {

    /**
     * Static so that the static nested PlaceholderFragment can reach it through
     * dispatchChannelSelected; only the most recently attached host is kept.
     */
    private static OnChannelSelectedListener listener;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private boolean gridMode = true;

    public MainFragment() {
    }


    /**
     * grid mode
     */
    private void setupGridPager() {
        // The two setup methods differ only in the grid flag. The child fragment manager is used
        // because the pages are nested inside this fragment.
        ChannelPagerAdapter channelPagerAdapter = new ChannelPagerAdapter(getChildFragmentManager(), true);
        viewPager.setAdapter(channelPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * when a channel selected
     *
     * @param channel - selected channel
     */
    public static void dispatchChannelSelected(Channel channel) {
        // The listener is null after onDetach, and then the selection is ignored.
        if (listener != null) {
            listener.onChannelSelected(channel);
        }
    }

    /**
     * List mode viewpager
     */
    private void setupListPager() {
        ChannelPagerAdapter channelPagerAdapter = new ChannelPagerAdapter(getChildFragmentManager(), false);
        viewPager.setAdapter(channelPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time if the host activity cannot receive channel selections.
        if (context instanceof OnChannelSelectedListener) {
            listener = (OnChannelSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // getArguments must not be null, so a Bundle has to be set before the fragment is shown;
        // the default true applies only when the bundle lacks isGrid.
        gridMode = getArguments().getBoolean("isGrid", true);

        if (gridMode) {
            setupGridPager();
        } else {
            setupListPager();
        }

        setHasOptionsMenu(true);

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Assumes the host's menu defines these ids. The checked item and the layout icon follow
        // the current mode, and refresh is hidden on this screen.
        MenuItem listModeItem = menu.findItem(R.id.action_list);
        MenuItem gridModeItem = menu.findItem(R.id.action_grid);

        MenuItem layoutChangerItem = menu.findItem(R.id.action_layout);

        if (gridMode) {
            gridModeItem.setChecked(true);
            layoutChangerItem.setIcon(R.drawable.ic_apps_selector);
        } else {
            listModeItem.setChecked(true);
            layoutChangerItem.setIcon(R.drawable.ic_list_selector);
        }

        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        refreshItem.setVisible(false);
    }

    /**
     * One tab page. Section 0 draws from the live list and any other section from the movie list;
     * isGrid picks which of the two views is shown.
     */
    public static class PlaceholderFragment extends Fragment {

        private ChannelAdapter adapter;
        private SharedPreferences preferences;
        private TextView emptyText;

        /**
         * The values go into the arguments Bundle so they survive the system recreating the
         * fragment.
         */
        static PlaceholderFragment newInstance(int sectionNumber, boolean isGrid) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putBoolean("isGrid", isGrid);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);

            boolean isGrid = getArguments().getBoolean("isGrid");
            GridView gridView = (GridView) rootView.findViewById(R.id.gridview_channels);
            ListView listView = (ListView) rootView.findViewById(R.id.listview_channels);

            emptyText = (TextView) rootView.findViewById(R.id.textview_1);

            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            final List<Channel> currentChannels;

            final int sectionNumber = getArguments().getInt("section_number");

            final List<Channel> favourites = new ArrayList<>();
            Set<String> favouriteIds;

            if (sectionNumber == 0) {
                currentChannels = AtlasApplication.liveChannels;
                emptyText.setText("No channels here!\nLong click on a channel to add it to favourites");
            } else {
                currentChannels = AtlasApplication.vodChannels;
                emptyText.setText("No movies here!\nLong click on a movie to add it to favourites");
            }

            // Favourites are the chosen global list filtered by the stored id set, in the global
            // list's order. For example, stored {"7","42"} with live ids 3, 42, 7 yields [42, 7].
            favouriteIds = preferences.getStringSet(
                    getString(R.string.key_favourite_channel_ids),
                    new HashSet<String>());

            for (int i = 0; i < currentChannels.size(); i++) {
                Channel channel = currentChannels.get(i);
                if (favouriteIds.contains("" + channel.getStreamId())) {
                    favourites.add(channel);
                }
            }

            // With no favourites, only the empty hint is shown; no adapter or listeners are
            // attached, so the page stays as it is until it is recreated.
            if (favourites.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {

                AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (position >= 0) {
                            final Channel channel = favourites.get(position);
                            // Whether the cell is locked is read from the lock icon the adapter
                            // drew, so the password prompt follows the same rule as
                            // ChannelAdapter.getView.
                            if (view.findViewById(R.id.imageview_lock).isShown()) {
                                try {

                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Authentication Required")
                                            .setMessage("Please enter password to watch this channel")
                                            .setView(R.layout.input_alert_layout)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    EditText passwordInput = (EditText) ((Dialog) dialog).findViewById(R.id.edittext_1);
                                                    String inputPassword = passwordInput.getText().toString().trim();

                                                    if (inputPassword.isEmpty()) {
                                                        Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // The input is compared with the password stored
                                                        // under key_password, or with the default_password
                                                        // resource if none was saved. Both sides are
                                                        // trimmed, so leading and trailing spaces don't
                                                        // matter.
                                                        String password = preferences.getString(
                                                                getString(R.string.key_password),
                                                                getString(R.string.default_password)).trim();
                                                        if (inputPassword.equals(password)) {


                                                            // A copy is edited because the set returned by
                                                            // getStringSet must not be changed in place, and
                                                            // storing a new instance makes sure the change is
                                                            // saved.
                                                            Set<String> lockedSet = new HashSet<>(preferences.getStringSet(
                                                                    getString(R.string.key_locked_channel_ids),
                                                                    new HashSet<String>()));

                                                            lockedSet.remove("" + channel.getStreamId());

                                                            preferences.edit().putStringSet(
                                                                    getString(R.string.key_locked_channel_ids), lockedSet).apply();


                                                            // A correct password removes the channel from the
                                                            // stored locked set and also adds its category to
                                                            // AtlasApplication's in-memory unlocked set, which
                                                            // clears the lock on every channel of that category.
                                                            // The channel does not start; the user taps again to
                                                            // play it.
                                                            AtlasApplication.unlockedCategoryIds.add(channel.getCategoryId());

                                                            Toast.makeText(getActivity(), R.string.channel_unlocked_successfully, Toast.LENGTH_SHORT).show();

                                                            // Redrawing re-checks the lock icons against the
                                                            // updated sets.
                                                            adapter.notifyDataSetChanged();

                                                        } else {
                                                            Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            })
                                            .setNegativeButton("Cancel", null)
                                            .show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                dispatchChannelSelected(channel);
                            }
                        }

                    }
                };

                AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The stored set is copied when the dialog opens, and pressing Yes writes
                        // back that copy minus this channel.
                        final Channel channel = favourites.get(position);
                        final Set<String> set = new HashSet<>(preferences.getStringSet(
                                getString(R.string.key_favourite_channel_ids),
                                new HashSet<String>()));
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Remove From Favourites")
                                .setMessage("Do you want to remove " +
                                        channel.getName() + " from your favourite channels list?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        set.remove("" + channel.getStreamId());
                                        // favourites is the adapter's own list, so removing the
                                        // channel and notifying drops the cell at once; the empty
                                        // hint appears when the last favourite goes.
                                        favourites.remove(channel);
                                        preferences.edit()
                                                .putStringSet(getString(R.string.key_favourite_channel_ids), set)
                                                .apply();
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(getActivity(), "Channel removed successfully from favourites",
                                                Toast.LENGTH_SHORT).show();

                                        if (favourites.size() == 0) {
                                            emptyText.setVisibility(View.VISIBLE);
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();

                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                };

                if (isGrid) {
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);

                    // The adapter gets the favourites list itself, so removals show up on notify.
                    // The favourite marker is off because every entry here is a favourite, while
                    // lock markers stay on.
                    adapter = new ChannelAdapter(getActivity(), favourites,
                            R.layout.channel_grid_item_layout, false, true);

                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(onItemClickListener);
                    gridView.setOnItemLongClickListener(onItemLongClickListener);
                } else {
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    adapter = new ChannelAdapter(getActivity(), favourites,
                            R.layout.channel_list_item_layout, false, true);

                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(onItemClickListener);
                    listView.setOnItemLongClickListener(onItemLongClickListener);
                }
            }

            return rootView;
        }
    }

    /**
     * Fixed two-page adapter: page 0 shows live favourites and page 1 movie favourites, with
     * matching titles. Positions outside 0 to 1 get no title.
     */
    public class ChannelPagerAdapter extends FragmentPagerAdapter {

        boolean gridMode;

        ChannelPagerAdapter(FragmentManager fragmentManager, boolean gridMode) {
            super(fragmentManager);
            this.gridMode = gridMode;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager asks for a new page fragment only when it has none stored for that
            // position. Because the mode is fixed per adapter, switching modes takes a new
            // adapter.
            return PlaceholderFragment.newInstance(position, gridMode);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Live";
                case 1:
                    return "Movies";
            }
            return null;
        }
    }

}
