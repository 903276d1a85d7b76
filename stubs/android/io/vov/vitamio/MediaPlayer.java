// Stand-in for the Vitamio player library: the player handed to VideoView's listeners, with the
// listener interfaces and constants that VitamioActivity uses. It decodes nothing (see VideoView).
package io.vov.vitamio;

public class MediaPlayer {
    public static final int VIDEOQUALITY_HIGH = 16;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    private float playbackSpeed = 1.0f;

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }
}
