/*
 * Binds a list of Channel objects to grid or list cells, using the layout resource passed in. Each
 * time a cell is drawn it reads the favourite and lock sets from the default shared preferences,
 * so the markers always reflect the latest stored state, and it loads the channel icon with
 * Picasso. The list is held by reference, so an owner that changes the list or the stored sets
 * must call notifyDataSetChanged to redraw the visible cells.
 */
package com.landetra.atlas;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelAdapter extends BaseAdapter {

    private Context context;
    private List<Channel> channels;
    private int layoutResId;
    /**
     * When false, the favourite icon keeps whatever visibility the inflated layout gives it.
     */
    private boolean showFavourites;
    private boolean showLock;
    private SharedPreferences preferences;

    public ChannelAdapter(Context context, List<Channel> channels, int layoutResId, boolean showFavourites, boolean showLock) {
        this.context = context;
        this.channels = channels;
        this.layoutResId = layoutResId;
        this.showFavourites = showFavourites;
        this.showLock = showLock;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Channel getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        return getChannel(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChannelViewHolder channelViewHolder;

        // Cell views are recycled. A new view is inflated only when none is passed in, and its
        // holder is cached in the tag so later binds skip the findViewById lookups.
        if (view == null) {
            view = View.inflate(context, layoutResId, null);
            channelViewHolder = new ChannelViewHolder(view);
            view.setTag(channelViewHolder);
        } else {
            channelViewHolder = (ChannelViewHolder) view.getTag();
        }

        Channel channel = getChannel(i);

        channelViewHolder.nameText.setText(channel.getName());

        if (showFavourites) {
            Set<String> favourites = preferences.getStringSet(
                    context.getString(R.string.key_favourite_channel_ids),
                    new HashSet<String>());

            // Stored ids are strings, so the int stream id is turned into text before the lookup;
            // for example, 42 becomes "42".
            if (favourites.contains("" + channel.getStreamId())) {
                channelViewHolder.favouriteIcon.setVisibility(View.VISIBLE);
            } else {
                channelViewHolder.favouriteIcon.setVisibility(View.INVISIBLE);
            }
        }

        if (showLock) {



            /**
             * category locked ids
             */
            Set<String> lockedCats = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(
                    context.getString(R.string.key_category_lock),
                    new HashSet<String>());

            Set<String> lockedChannels = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(
                    context.getString(R.string.key_locked_channel_ids),
                    new HashSet<String>());


            // The lock shows when the channel's own id is in the locked set, or when its category
            // is locked and not yet listed in AtlasApplication.unlockedCategoryIds. For example,
            // if category 5 is locked but was unlocked earlier, its channels show no lock unless
            // they are locked individually. GONE, unlike the favourites' INVISIBLE, also frees the
            // icon's space.
            if ((lockedCats.contains("" + channel.getCategoryId()) && !AtlasApplication.unlockedCategoryIds.contains(channel.getCategoryId())) || lockedChannels.contains("" + channel.getStreamId())) {
                channelViewHolder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                channelViewHolder.lockIcon.setVisibility(View.GONE);
            }

        }

        try {
            // Cancelling first stops an earlier request for a recycled view from landing over this
            // channel's icon. Any exception while loading falls back to the placeholder.
            Picasso.with(context).cancelRequest(channelViewHolder.channelImage);
            Picasso.with(context).load(channel.getIcon()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(channelViewHolder.channelImage);
        } catch (Exception e) {
            channelViewHolder.channelImage.setImageResource(R.drawable.placeholder);
        }

        return view;
    }

    private class ChannelViewHolder {

        ImageView channelImage;
        TextView nameText;
        ImageView favouriteIcon;
        ImageView lockIcon;
        RelativeLayout mainLayout;

        ChannelViewHolder(View view) {
            channelImage = (ImageView) view.findViewById(R.id.imageview_channel);
            favouriteIcon = (ImageView) view.findViewById(R.id.imageview_favourite);
            lockIcon = (ImageView) view.findViewById(R.id.imageview_lock);
            nameText = (TextView) view.findViewById(R.id.textview_channel_name);
            mainLayout = (RelativeLayout) view.findViewById(R.id.main);
        }
    }
}
