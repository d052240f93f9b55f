/*
 * Turns a click on a view into a "video_play_click" call on the host's video view, passing the tag
 * to a static MBridgeVideoView method.
 */
package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.ViewClickListener;

final class PlayClickListener extends ViewClickListener {

    private final VideoPlayHost parent;

    PlayClickListener(VideoPlayHost parent) {
        this.parent = parent;
    }

    @Override
    protected final void onViewClicked(View view) {
        // The host's videoView field is read at click time, so the call targets whichever view the
        // host holds when the click happens.
        MBridgeVideoView.access$14900(this.parent.videoView, "video_play_click");
    }
}
