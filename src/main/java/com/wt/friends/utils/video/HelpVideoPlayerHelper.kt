/*
 * Binds a VideoPlayer to a HelpVideoController with looping off, and plays help videos with a
 * title that the caller supplies. The constructor does the setup at once. Each onStartVideo call
 * releases the player, sets the URL, starts playback and loads a thumbnail of that URL through
 * Glide. Callers can pause and resume playback and read its state: playing, mute, duration and
 * position. Every read returns false or 0 when the player is null.
 */
package com.wt.friends.utils.video

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valtavia.library.utils.log.HHLog
import com.wt.friends.R
import com.wt.friends.utils.video.controller.HelpVideoController
import com.yc.video.player.VideoPlayer

class HelpVideoPlayerHelper(activity: Context, videoPlayer: VideoPlayer<*>) {
    var mActivity: Context? = activity
    var mVideoPlayer: VideoPlayer<*>? = videoPlayer
    var mVideoController: HelpVideoController? = null

    init {
        initVideoPlayer()
    }

    private fun initVideoPlayer() {
        mVideoController = HelpVideoController(mActivity!!)
        mVideoPlayer!!.setController(mVideoController)
        mVideoPlayer!!.setScreenScaleType(0)
        //不循环播放
        mVideoPlayer!!.setLooping(false)
    }

    /**
     * videoUrl may be null and is passed unchanged to setUrl and to Glide. The videoTitle is shown
     * through the controller.
     */
    fun onStartVideo(videoUrl: String?, videoTitle: String) {
        HHLog.e("播放视频地址：" + videoUrl)
        mVideoController!!.setTitle(videoTitle)
        // The player is released first so that the source of an earlier call is dropped before the
        // new URL.
        mVideoPlayer!!.release()
        mVideoPlayer!!.setUrl(videoUrl)
        mVideoPlayer!!.start()
        val thumb: ImageView = mVideoController!!.getThumb()
        Glide.with(mActivity!!).load(videoUrl).centerCrop()
                .placeholder(R.color.hint_color).diskCacheStrategy(DiskCacheStrategy.ALL).into(thumb)
    }

    fun pause(){
        mVideoPlayer?.pause()
    }

    /**
     * resume continues after pause; after onStopVideo has released the player, onStartVideo is
     * needed instead.
     */
    fun resume(){
        mVideoPlayer?.resume()
    }


    fun onStopVideo() {
        mVideoPlayer?.pause()
        mVideoPlayer?.release()
    }

    fun setMute(isMute: Boolean) {
        mVideoPlayer?.setMute(isMute)
    }

    fun isMute(): Boolean {
        return mVideoPlayer?.isMute ?: false
    }

    /** Also read and set in the property form. */
    var isMute: Boolean
        /**
         * The JvmName annotations rename the property's accessors so they don't clash on the JVM
         * with the isMute() and setMute(Boolean) functions, which have the same signatures.
         */
        @JvmName("isMuteProperty") get() = isMute()
        @JvmName("setMuteProperty") set(value) = setMute(value)

    fun isPlaying(): Boolean {
        return mVideoPlayer?.isPlaying ?: false
    }

    /**
     * This returns 0 when the player is null.
     */
    fun getDuration():Long{
        return mVideoPlayer?.getDuration()?:0
    }

    /**
     * A caller that divides this by getDuration() must check for zero, because both return 0 when
     * the player is null.
     */
    fun getCurrentPosition():Long{
        return mVideoPlayer?.getCurrentPosition()?:0
    }

    private fun parseName(url: String): String {
        var name: String? = ""
        try {
            name = url.substring(url.lastIndexOf("/") + 1)
        } finally {
            if (TextUtils.isEmpty(name)) {
                name = System.currentTimeMillis().toString()
            }
        }
        return name!!
    }

}
