/*
 * Shows a dialog with a grid of four video players and reports the choice through
 * PlayerSelectionListener. Tapping a cell only records the position in the grid's adapter.
 * "Always" also saves the player's id as the default player preference, while "Just Once" reports
 * it without saving. The listener is called from the dismiss handler, with -1 when the dialog
 * closes without either button.
 */
package com.landetra.atlas;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PlayerChooser {
    private Context context;
    public PlayerChooser(Context context) {
        this.context = context;
    }

    public void choosePlayer(final PlayerSelectionListener listener) {
        // One-element arrays act as mutable holders, since anonymous classes can capture only
        // effectively final locals.
        final boolean[] selected = {false};
        final Player[] chosenPlayer = new Player[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose Player");
        View view = View.inflate(context, R.layout.player_selector_grid_layout, null);
        GridView gridView = (GridView) view.findViewById(R.id.gridview_players);
        final List<Player> players = new ArrayList<>();
        // Each player's id equals its index in the list, so a selected position maps to the same
        // player id.
        players.add(new Player(0, "MX Player", R.drawable.ic_mx));
        players.add(new Player(1, "VLC Player", R.drawable.ic_vlc));
        players.add(new Player(2, "XMTV Player", R.drawable.ic_xmtv));
        players.add(new Player(3, "Vitamio Player", R.drawable.ic_vitamio));
        final PlayerGridAdapter adapter = new PlayerGridAdapter(context, players);
        gridView.setAdapter(adapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        gridView.setSelection(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.setSelectedPosition(position);
            }
        });
        // The real handlers are attached in onShow, because getButton returns the buttons only
        // once the dialog is shown; each handler dismisses the dialog itself.
        builder.setView(view)
                .setPositiveButton("Always", null)
                .setNegativeButton("Just Once", null);
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonPositive.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = adapter.getSelectedPosition();
                        // Example: with VLC at position 1 selected, players.get(1) has id 1, so
                        // "1" is stored under the default player key.
                        chosenPlayer[0] = players.get(position);
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString(
                                        context.getString(R.string.key_default_player),
                                        String.valueOf(chosenPlayer[0].getId())
                                )
                                .apply();
                        Toast.makeText( context, "video player can be changed in the app settings", Toast.LENGTH_LONG).show();
                        // Set before dismiss, so that onDismiss reports the chosen id rather than
                        // -1.
                        selected[0] = true;
                        dialog.dismiss();
                    }
                });
                buttonNegative.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = adapter.getSelectedPosition();
                        chosenPlayer[0] = players.get(position);
                        selected[0] = true;
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Back presses and touches outside the dialog dismiss it without setting selected,
                // so the listener gets -1.
                if (selected[0]) {
                    listener.onPlayerSelected(chosenPlayer[0].getId());
                } else {
                    listener.onPlayerSelected(-1);
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            // A failure to show the dialog is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Receives a player id from 0 to 3, or -1 when no player was chosen.
     */
    public interface PlayerSelectionListener {
        public void onPlayerSelected(int playerId);
    }
}
