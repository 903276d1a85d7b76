/*
 * Adapts a list of Player items to a grid, showing each one's image and title and shading the one
 * selected cell light grey. The selection starts at position 0, and setSelectedPosition redraws
 * the grid so only the new cell is shaded. getItem and getItemAt read the list held from the
 * constructor, so later changes to that list show up on the next redraw.
 */
package com.landetra.atlas;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * This class wraps a list of {@link Player} objects as
 * a {@link BaseAdapter} for use with
 * {@link android.widget.GridView}.
 */
public class PlayerGridAdapter extends BaseAdapter {
    private List<Player> items;
    private Context context;

    /**
     * Zero means the first cell is shaded before any selection; no bounds check is made, so a
     * position past the end shades nothing.
     */
    private int selectedPosition = 0;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public Player getItemAt(int index) {
        return items.get(index);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }


    public PlayerGridAdapter(Context context, List<Player> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not follow its item if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a cell only when no recycled view is offered; otherwise the old view is rebound
        // below.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.player_grid_item_layout, null);
        }
        Player player = getItemAt(position);

        // initialize layout views
        ImageView playerLogoImageView = (ImageView) convertView.findViewById(R.id.imageview_1);
        TextView playerTitleTextView = (TextView) convertView.findViewById(R.id.textview_1);

        // setup data
        playerLogoImageView.setImageResource(player.getImageResource());
        playerTitleTextView.setText(player.getTitle());

        // mark selected position
        RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rootlayout);
        // Both branches are needed because recycled cells keep their previous background; without
        // the reset a reused cell could stay grey.
        if (selectedPosition == position) {
            rl.setBackgroundColor(Color.LTGRAY);
        } else {
            rl.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }
}
