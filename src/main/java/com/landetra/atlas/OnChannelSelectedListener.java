/*
 * Callback through which the movie pages hand a tapped channel to their host.
 */
package com.landetra.atlas;

/**
 * Receives the channel picked by the user.
 */
public interface OnChannelSelectedListener {
    public void onChannelSelected(Channel channel);
}
