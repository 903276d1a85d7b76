/*
 * Full-screen Vitamio player for one stream. The caller passes the stream path, a title for the
 * media controller and a user agent that is sent as a request header. The activity closes when
 * playback completes, or when the user dismisses the error dialog. The first buffering-end event
 * hides the progress bar and starts playback.
 */
package com.landetra.atlas;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

public class VitamioActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.finish();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Vitamio first
        Vitamio.isInitialized(getApplicationContext());

        setContentView(R.layout.activity_vitamio);

        // get data from intent
        Intent intent = getIntent();
        // A missing path extra gives null, and Uri.parse then throws, so callers must always pass
        // it. A missing user agent is sent as the text null.
        String path = intent.getStringExtra("path");
        String title = intent.getStringExtra("title");
        String userAgent = intent.getStringExtra("user-agent");

        // obtaining views
        videoView = (VideoView)findViewById(R.id.buffer);
        progressBar = (ProgressBar)findViewById(R.id.probar);

        // play video
        Uri uri = Uri.parse(path);
        Map<String, String> headers = new HashMap<String, String>();
        // The header is passed as one raw header line under the "headers" key, ending in CRLF; for
        // example, agent XYZ yields "User-Agent: XYZ\r\n".
        headers.put("headers", "User-Agent: " + userAgent + "\r\n");
        videoView.setVideoURI(uri, headers);


        // show controls
        MediaController mc = new MediaController(this);
        mc.setFileName(title);
        videoView.setMediaController(mc);

        videoView.requestFocus();

        // set callbacks
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnBufferingUpdateListener(this);
        videoView.setOnInfoListener(this);

        // Stretch mode fills the view without keeping the aspect ratio.
        videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);
        videoView.getHolder().setFormat(PixelFormat.RGBX_8888);
        videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Sets normal playback speed once the stream is ready.
                mediaPlayer.setPlaybackSpeed(1.0f);
            }
        });

        // Setting a new error listener replaces this activity's own onError registered above, so
        // only this dialog handler runs for this view.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                new AlertDialog.Builder(VitamioActivity.this)
                        .setTitle("Error").setMessage("Unable to play video")
                        .setPositiveButton("OK", null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                VitamioActivity.this.finish();
                            }
                        }).show();

                // Returning true reports the error as handled.
                return true;
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch(what){
            // Playback starts only on a buffering-end event while the progress bar is still
            // visible; later buffering ends leave the hidden bar and the running player alone.
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if(progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                    videoView.start();
                }
                break;
            default:
                break;
        }
        // Every info event is reported as handled, including those that fall to the default
        // branch.
        return true;
    }
}
