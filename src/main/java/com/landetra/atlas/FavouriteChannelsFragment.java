/*
 * Shows channels taken from the global live or VOD list, filtered by the stream id or search query
 * passed in the arguments, as either a grid or a list. Tapping a row plays the channel through the
 * host activity, or first asks for the app password if the row shows a lock icon. Long-pressing a
 * row offers to toggle favourite or lock status, and both are kept as string sets of stream ids in
 * the default shared preferences. The options menu switches between grid and list. The host
 * activity must implement OnChannelSelectedListener.
 */
package com.landetra.atlas;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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

public class FavouriteChannelsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; while it is null, selectChannel does nothing.
     */
    private OnChannelSelectedListener channelSelectedListener;
    /**
     * Captured in onPrepareOptionsMenu; onOptionsItemSelected relies on it to change the layout
     * icon.
     */
    private Menu menu;
    /**
     * isGrid picks the current layout and isLive picks which global channel list is filtered.
     */
    private boolean isGrid, isLive;
    private GridView gridView;
    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    /**
     * A new adapter is built on every layout switch; the toggle methods refresh whichever one is
     * current.
     */
    private ChannelAdapter channelAdapter;
    private SharedPreferences preferences;
    /**
     * The filtered subset; adapter positions index into this list, so click handlers look channels
     * up with channels.get(position).
     */
    private List<Channel> channels;

    /**
     * Builds a fresh adapter over the same channel list with the grid item layout, reattaches both
     * listeners and hides the list view, so only one view is visible at a time.
     */
    private void showGridLayout() {
        channelAdapter = new ChannelAdapter(getActivity(), channels, R.layout.channel_grid_item_layout, true, true);
        gridView.setAdapter(channelAdapter);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    /**
     * isLocked is the state before the change; it picks the dialog text and whether the id is
     * removed or added once the password matches.
     */
    private void toggleChannelLock(final Channel channel, final boolean isLocked) {
        // Copied into a new HashSet because the set returned by getStringSet must not be modified
        // in place.
        final Set<String> locked = new HashSet<>(
                preferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>())
        );

        String title = isLocked ? "Unlock Channel" : "Lock Channel";
        String message = "Please enter password to " + (isLocked ? "unlock " : "lock ") + channel.getName();
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(R.layout.input_alert_layout)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        String enteredPassword = ((EditText) ((Dialog) dialog).findViewById(R.id.edittext_1)).getText().toString().trim();

                        if (enteredPassword.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                        } else {

                            // The stored password is trimmed too, and the default_password
                            // resource is used when no password has been saved.
                            if (enteredPassword.equals(
                                    preferences.getString(getString(R.string.key_password), getString(R.string.default_password)).trim()
                                )
                            ) {

                                if (isLocked) {
                                    // Ids are stored as decimal strings, so stream 42 is kept as
                                    // "42".
                                    locked.remove(channel.getStreamId() + "");
                                    Toast.makeText(getActivity(), "Channel unlocked successfully", Toast.LENGTH_SHORT).show();
                                } else {
                                    locked.add(channel.getStreamId() + "");
                                    Toast.makeText(getActivity(), "Channel locked successfully", Toast.LENGTH_SHORT).show();
                                }

                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so the redraw that follows already sees
                                // the new set.
                                preferences.edit()
                                        .putStringSet(getString(R.string.key_locked_channel_ids), locked)
                                        .apply();

                                channelAdapter.notifyDataSetChanged();

                            } else {
                                Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                            }

                        }


                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Mirror of showGridLayout using the list item layout; it hides the grid view.
     */
    private void showListLayout() {
        channelAdapter = new ChannelAdapter(getActivity(), channels, R.layout.channel_list_item_layout, true, true);
        listView.setAdapter(channelAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
    }

    /**
     * Unlike locking, this needs no password: it copies the stored set, adds or removes the id
     * based on the current state, saves it and redraws.
     */
    private void toggleFavourite(final Channel channel, boolean isFavourite) {
        final Set<String> favourite = new HashSet<>(
                preferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>())
        );

        if (isFavourite) {
            favourite.remove(channel.getStreamId() + "");
            Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
        } else {
            favourite.add(channel.getStreamId() + "");
            Toast.makeText(getActivity(), "Channel added successfully to favourites", Toast.LENGTH_SHORT).show();
        }

        preferences.edit()
                .putStringSet(getString(R.string.key_favourite_channel_ids), favourite)
                .apply();

        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Forwards to the host activity; a call made after onDetach is silently ignored.
     */
    public void selectChannel(final Channel channel) {
        if (channelSelectedListener != null) {
            channelSelectedListener.onChannelSelected(channel);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host activity does not implement the callback
     * interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChannelSelectedListener) {
            channelSelectedListener = (OnChannelSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        gridView = (GridView) view.findViewById(R.id.gridview_channels);
        listView = (ListView) view.findViewById(R.id.listview_channels);
        TextView message = (TextView) view.findViewById(R.id.textview_1);

        // Kept in a field for the toggle methods and the long-press handler; the tap handler
        // fetches its own instance.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A new list on every view creation, so a recreated view filters the global lists again.
        channels = new ArrayList<>();
        // Arguments are required here. Defaults are grid, live, and cid 0, meaning no channel.
        Bundle bundle = getArguments();
        isGrid = bundle.getBoolean("isGrid", true);
        isLive = bundle.getBoolean("isLive", true);
        String query = bundle.getString("query");
        int channelId = bundle.getInt("cid", 0);
        // The chosen global list must already be loaded when the view is created; a null list
        // would throw in the loop below.
        List<Channel> allChannels = isLive ? AtlasApplication.liveChannels : AtlasApplication.vodChannels;

        // With no channel id, a query filters by name; otherwise the id must match
        for (int i = 0; i < allChannels.size(); i++) {
            Channel channel = allChannels.get(i);
            int streamId = channel.getStreamId();
            // Example: cid 5 adds only stream 5 and ignores the query; cid 0 with query " news "
            // adds "World NEWS HD", because the query is trimmed and both sides are upper-cased;
            // cid 0 with no query adds only channels whose stream id is 0.
            if ((channelId == 0 && query != null)
                    ? channel.getName().toUpperCase().contains(query.trim().toUpperCase())
                    : channelId == streamId) {
                channels.add(channel);
            }
        }

        if (channels.size() == 0) {
            // Clears any icon on the message view, and quotes the query as it was passed,
            // untrimmed.
            message.setCompoundDrawables(null, null, null, null);
            message.setText(query == null ? "No results found" : "No results found for " + '"' + query + '"');
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }

        // A tap whose row shows the lock icon asks for the password; any other tap goes straight
        // to selectChannel.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long l) {

                if (position < 0) {
                    Toast.makeText(getActivity(), "please restart app", Toast.LENGTH_SHORT).show();
                } else {
                    final Channel channel = channels.get(position);

                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    // Only read here, never changed, so the set returned by getStringSet is used
                    // without copying.
                    final Set<String> categoryLocked = preferences.getStringSet(
                            getString(R.string.key_category_lock), new HashSet<String>()
                    );

                    // Lock state is judged from what the adapter drew for the row, not from the
                    // stored lock set.
                    if (view.findViewById(R.id.imageview_lock).isShown()) {

                        try {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Authentication Required")
                                    .setMessage("Please enter password to watch this channel")
                                    .setView(R.layout.input_alert_layout)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            String enteredPassword = ((EditText) ((Dialog) dialog).findViewById(R.id.edittext_1)).getText().toString().trim();

                                            if (enteredPassword.isEmpty()) {
                                                Toast.makeText(getActivity(), R.string.no_password_entered, Toast.LENGTH_SHORT).show();
                                            } else {

                                                if (enteredPassword.equals(preferences.getString(getString(R.string.key_password), getString(R.string.default_password)).trim())) {

                                                    // Category ids are strings in preferences but ints
                                                    // in the session list; the contains check keeps
                                                    // duplicates out. The static list must have been
                                                    // created before a tap reaches here.
                                                    if (categoryLocked.contains(channel.getCategoryId() + "") && !AtlasApplication.unlockedCategoryIds.contains(channel.getCategoryId())) {
                                                        AtlasApplication.unlockedCategoryIds.add(channel.getCategoryId());
                                                    }

                                                    // Besides unlocking the category for the session, a
                                                    // correct password also removes the channel's own
                                                    // stored lock for good.
                                                    Set<String> locked = new HashSet<>(
                                                            preferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>())
                                                    );
                                                    locked.remove(channel.getStreamId() + "");
                                                    preferences.edit()
                                                            .putStringSet(getString(R.string.key_locked_channel_ids), locked)
                                                            .apply();

                                                    // Playback does not start here; selectChannel runs
                                                    // only from a tap on a row whose lock icon is not
                                                    // shown.
                                                    Toast.makeText(getActivity(), R.string.channel_unlocked_successfully, Toast.LENGTH_SHORT).show();

                                                    channelAdapter.notifyDataSetChanged();

                                                } else {
                                                    Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .show();
                        } catch (Exception e) {
                            // Any failure while building or showing the dialog is only printed.
                            e.printStackTrace();
                        }

                    } else {
                        selectChannel(channel);
                    }

                }
            }
        };

        itemLongClickListener = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Favourite and lock states are read when the press happens and captured as
                // finals, so the chosen item acts on the state as it was when the dialog opened.
                final Channel channel = channels.get(position);
                String streamId = channel.getStreamId() + "";
                final Set<String> favourite = new HashSet<>(
                        preferences.getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>())
                );
                final Set<String> locked = new HashSet<>(
                        preferences.getStringSet(getString(R.string.key_locked_channel_ids), new HashSet<String>())
                );

                // Index 0 holds the favourite action and index 1 the lock action, matching the
                // which values checked in the click handler.
                String[] options = {"", ""};

                final boolean isFavourite = favourite.contains(streamId);
                if (isFavourite) {
                    options[0] = "Remove From Favourites";
                } else {
                    options[0] = "Add To Favourites";
                }

                final boolean isLocked = locked.contains(streamId);
                if (isLocked) {
                    options[1] = "Unlock Channel";
                } else {
                    options[1] = "Lock Channel";
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(channel.getName())
                        .setIcon(R.drawable.ic_tv_black_24dp)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    toggleFavourite(channel, isFavourite);
                                } else if (which == 1) {
                                    toggleChannelLock(channel, isLocked);
                                }
                            }
                        })
                        .show();

                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        };

        // The first layout comes from the isGrid argument, which defaults to grid.
        if (isGrid) {
            showGridLayout();
        } else {
            showListLayout();
        }

        // Without this call, the fragment's onPrepareOptionsMenu and onOptionsItemSelected would
        // not be called.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so that later selections are ignored.
        channelSelectedListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Picking the layout already shown does nothing; a switch rebuilds the adapter, checks the
        // picked item and sets the action_layout icon to match.
        if (id == R.id.action_grid) {
            if (!isGrid) {
                isGrid = true;
                showGridLayout();
                item.setChecked(true);
                menu.findItem(R.id.action_layout).setIcon(R.drawable.ic_apps_selector);
            }
        } else if (id == R.id.action_list) {
            if (isGrid) {
                isGrid = false;
                showListLayout();
                item.setChecked(true);
                menu.findItem(R.id.action_layout).setIcon(R.drawable.ic_list_selector);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Stores the menu for onOptionsItemSelected and syncs the checked item and icon with
        // isGrid, for example after the layout was restored from the arguments.
        this.menu = menu;
        MenuItem listItem = menu.findItem(R.id.action_list);
        MenuItem gridItem = menu.findItem(R.id.action_grid);
        MenuItem layoutItem = menu.findItem(R.id.action_layout);
        if (isGrid) {
            Log.i("mytag", "is grid");
            gridItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_apps_selector);
        } else {
            Log.i("mytag", "is list");
            listItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_list_selector);
        }

    }

}
