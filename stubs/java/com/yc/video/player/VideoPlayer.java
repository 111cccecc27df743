// Stand-in for YC VideoPlayer (cn.yc:VideoPlayer, not served here), a device: no decoding. The
// FrameLayout keeps the URL, play / pause / mute / looping state and reports them; duration and
// position stay 0 unless set (as a decoder would report them). P is the real library's player
// kernel type, unused here.
package com.yc.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yc.video.controller.BaseVideoController;

public class VideoPlayer<P> extends FrameLayout {

    private BaseVideoController controller;
    private String url;
    private boolean started, playing, mute, looping;
    private int screenScaleType;
    private long duration, position;

    public VideoPlayer(Context context) {
        super(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lays the controller over the player, replacing an earlier one. */
    public void setController(BaseVideoController controller) {
        if (this.controller != null) removeView(this.controller);
        this.controller = controller;
        if (controller != null) addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScreenScaleType(int screenScaleType) {
        this.screenScaleType = screenScaleType;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** Plays the URL (nothing happens without one). */
    public void start() {
        started = url != null && !url.isEmpty();
        playing = started;
    }

    public void pause() {
        playing = false;
    }

    /** Plays on after pause(), if start() was called. */
    public void resume() {
        playing = started;
    }

    /** Stops playing and forgets the position; the URL is kept. */
    public void release() {
        started = playing = false;
        duration = position = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long position) {
        this.position = position;
    }

    public long getCurrentPosition() {
        return position;
    }
}
