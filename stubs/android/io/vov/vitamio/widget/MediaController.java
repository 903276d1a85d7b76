// Stand-in for the Vitamio player library: the playback controls, here a bar with the file name.
package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.TextView;

public class MediaController extends TextView {

    public MediaController(Context context) {
        super(context);
    }

    public void setFileName(String name) {
        setText(name);
    }
}
