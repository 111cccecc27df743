/*
 * Binds a VideoPlayer to a GuideVideoController with looping on, and plays guide videos by URL.
 * The constructor does the setup right away, so the controller exists before any other call. Each
 * onStartVideo call releases the player, sets the new URL, starts playback and loads a frame of
 * the same URL into the controller's thumbnail. The remaining methods forward pause, release and
 * mute to the player, with defaults when it is null.
 */
package com.wt.friends.utils.video

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valtavia.library.utils.log.HHLog
import com.wt.friends.R
import com.wt.friends.utils.video.controller.GuideVideoController
import com.yc.video.player.VideoPlayer

class GuideVideoPlayerHelper(activity: Context, videoPlayer: VideoPlayer<*>) {
    /**
     * This is force-unwrapped in the init block and in onStartVideo, so it must stay non-null.
     */
    var mActivity: Context? = activity
    var mVideoPlayer: VideoPlayer<*>? = videoPlayer
    var mVideoController: GuideVideoController? = null

    init {
        initVideoPlayer()
    }

    private fun initVideoPlayer() {
        mVideoController = GuideVideoController(mActivity!!)
        mVideoPlayer!!.setController(mVideoController)
        mVideoPlayer!!.setScreenScaleType(0)
        //循环播放
        mVideoPlayer!!.setLooping(true)
    }

    /**
     * The player is released before setUrl so that a source already loaded is dropped before the
     * new one is set. The title is always "视频播放".
     */
    fun onStartVideo(videoUrl: String) {
        HHLog.e("播放视频地址：" + videoUrl)
        mVideoController!!.setTitle("视频播放")
        mVideoPlayer!!.release()
        mVideoPlayer!!.setUrl(videoUrl)
        mVideoPlayer!!.start()
        val thumb: ImageView = mVideoController!!.getThumb()
        // Glide loads the video URL itself as the thumbnail and caches it with
        // DiskCacheStrategy.ALL; hint_color shows while it loads.
        Glide.with(mActivity!!).load(videoUrl).centerCrop()
                .placeholder(R.color.hint_color).diskCacheStrategy(DiskCacheStrategy.ALL).into(thumb)
    }


    fun onPauseVideo(){
        mVideoPlayer?.pause()
    }


    /**
     * After release, playback needs a new onStartVideo call, since resume is not offered here.
     */
    fun onStopVideo() {
        mVideoPlayer?.pause()
        mVideoPlayer?.release()
    }

    fun setMute(isMute: Boolean) {
        mVideoPlayer?.setMute(isMute)
    }

    /**
     * This returns false when the player is null.
     */
    fun isMute(): Boolean {
        return mVideoPlayer?.isMute ?: false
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
