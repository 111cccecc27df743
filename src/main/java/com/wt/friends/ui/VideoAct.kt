/*
 * Full-screen player for the URL passed in the videoUrl extra. initView creates one
 * HelpVideoPlayerHelper around the layout's player, and initData starts playback. The mute control
 * toggles the helper's mute state and then refreshes its label and icon. Playback stops when the
 * screen is closed and on destroy, where the helper is also dropped.
 */
package com.wt.friends.ui

import android.widget.ImageView
import android.widget.LinearLayout
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.video.HelpVideoPlayerHelper
import com.yc.video.player.VideoPlayer

class VideoAct : ProAct() {
    var mVideoHelper: HelpVideoPlayerHelper? = null
    override fun getLayoutId(): Int {
        return R.layout.act_video
    }

    override fun initView() {
        showDarkMode()
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(
            0,
            getStatusBarHeight(),
            0,
            0
        )
        if (mVideoHelper == null) {
            mVideoHelper = HelpVideoPlayerHelper(context!!, findViewById<VideoPlayer<*>>(R.id.videoView))
        }
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.close_layout).setOnClickListener {
            mVideoHelper?.onStopVideo()
            finish()
        }

        findViewById<LinearLayout>(R.id.mute_layout).setOnClickListener {
            // Inverts the current mute state; setMuteStatus then brings the label and icon in line
            // with it.
            mVideoHelper!!.setMute(!mVideoHelper!!.isMute)
            setMuteStatus()
        }
    }

    override fun initData() {
        val videoUrl = getVideoUrl()
        if (null == videoUrl) {
            showToast("视频地址有误！")
            finish()
        }
        playVideoAction(videoUrl)
    }

    private fun getVideoUrl(): String {
        val extras = intent.extras
        // A missing key yields the empty default, while an intent without extras makes the !!
        // throw.
        return extras!!.getString("videoUrl", "")
    }

    private fun playVideoAction(videoUrl: String?) {
        mVideoHelper?.onStartVideo(videoUrl, "视频播放")
        setMuteStatus()
    }

    private fun setMuteStatus() {
        // Re-applies the helper's current mute state, then switches the UI to match it. When
        // muted, the control shows the turn-on-sound text with the mute icon; when unmuted, it
        // shows the mute text.
        mVideoHelper!!.setMute(mVideoHelper!!.isMute)
        if (mVideoHelper!!.isMute) {
            findViewById<MediumTextView>(R.id.text_mute).setText("开启声音")
            findViewById<ImageView>(R.id.img_mute).setImageResource(R.mipmap.pic_help_video_mute_icon)
        } else {
            findViewById<MediumTextView>(R.id.text_mute).setText("静音")
            findViewById<ImageView>(R.id.img_mute).setImageResource(R.mipmap.pic_help_video_mute_false_icon)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (mVideoHelper != null) {
            mVideoHelper!!.onStopVideo()
            mVideoHelper = null
        }
    }
}
