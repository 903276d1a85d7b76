// Stand-in for the Vitamio player library: a video view that draws no video. setVideoURI opens
// the stream over HTTP on a worker thread with the given headers ("headers" holds lines of
// "Name: value"). A 200 answer reports prepared and buffering end; start() then reads the body to
// its end and reports completion. Any other answer, or a failed connection, reports an error.
// Every report reaches its listener on the main looper.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class VideoView extends SurfaceView {
    public static final int VIDEO_LAYOUT_STRETCH = 2;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaController mediaController;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private HttpURLConnection connection;
    private int videoLayout, videoQuality;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(final Uri uri, final Map<String, String> headers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    String lines = headers.get("headers");
                    if (lines != null) {
                        for (String line : lines.split("\r\n")) {
                            int colon = line.indexOf(':');
                            if (colon > 0)
                                connection.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                        }
                    }
                    final int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        reportError(code);
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onPreparedListener != null)
                                onPreparedListener.onPrepared(mediaPlayer);
                            if (onInfoListener != null)
                                onInfoListener.onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                        }
                    });
                } catch (Exception e) {
                    reportError(0);
                }
            }
        }).start();
    }

    /**
     * Plays what setVideoURI opened: reads the body to its end, then reports completion.
     */
    public void start() {
        final HttpURLConnection playing = connection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = playing.getInputStream();
                    byte[] buffer = new byte[8192];
                    while (in.read(buffer) != -1) {
                    }
                    in.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onCompletionListener != null)
                                onCompletionListener.onCompletion(mediaPlayer);
                        }
                    });
                } catch (Exception e) {
                    reportError(0);
                }
            }
        }).start();
    }

    private void reportError(final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onErrorListener != null)
                    onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
            }
        });
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setVideoLayout(int layout, float aspectRatio) {
        videoLayout = layout;
    }

    public void setVideoQuality(int quality) {
        videoQuality = quality;
    }
}
