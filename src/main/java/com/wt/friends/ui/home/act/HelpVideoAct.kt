/*
 * Plays the help videos handed over by HelpListAct one at a time in a looping player, with
 * previous, next and mute controls. initView creates the player helper and an empty list. initData
 * then reads the "videoArray" JSON string and the "curtPosition" index from the intent extras and
 * starts playback. Each previous or next click moves the index by one and calls playVideoAction
 * again, which plays the item's "videoUrl" with its "title" and refreshes the buttons and the mute
 * label. Playback is stopped when the screen is closed and in onDestroy.
 */
package com.wt.friends.ui.home.act

import android.graphics.Color

import com.wt.friends.R
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.video.HelpVideoPlayerHelper

import kotlinx.android.synthetic.main.act_help_video.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * @describe：帮助视频播放页
 */
class HelpVideoAct : ProAct() {

    /**
     * Index into mVideoList of the playing video. isPlayOtherStatus disables whichever button
     * would move it past either end.
     */
    var mCurtPosition = 0
    var mVideoList: ArrayList<JSONObject>? = null
    var mVideoHelper: HelpVideoPlayerHelper? = null

    override fun getLayoutId(): Int {
        return R.layout.act_help_video
    }

    override fun initView() {
        showDarkMode()
        // Pads the title bar down by the status bar height.
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)

        // Creates the helper only once and sets it to loop the current video.
        if (mVideoHelper == null) {
            mVideoHelper = HelpVideoPlayerHelper(context!!, videoView)
            mVideoHelper!!.mVideoPlayer!!.setLooping(true)
        }

        mVideoList = ArrayList()
    }

    override fun initListener() {
        close_layout.setOnClickListener {
            mVideoHelper?.onStopVideo()
            finish()
        }
        mute_layout.setOnClickListener {
            // Flips the helper's mute flag, then setMuteStatus updates the label and icon to
            // match.
            mVideoHelper!!.isMute = !mVideoHelper!!.isMute
            setMuteStatus()
        }
        text_last.setOnClickListener {
            // At index 0 this button is disabled by isPlayOtherStatus, so a click here moves to an
            // earlier item.
            mCurtPosition --
            playVideoAction()
        }
        text_next.setOnClickListener {
            mCurtPosition ++
            playVideoAction()
        }
    }

    override fun initData() {
        // Clears the list before refilling so a repeated call does not duplicate entries.
        mVideoList!!.clear()
        mCurtPosition = getCurtPosition()
        val videoArray = getVideoArray()
        if (videoArray == null) {
            finish()
        }
        for (i in 0 until videoArray.length()) {
            val jsonObject = videoArray.optJSONObject(i)
            mVideoList!!.add(jsonObject)
        }
        playVideoAction()
    }

    /**
     * Requires the intent to carry extras. A missing or empty "videoArray" gives an empty array,
     * and any other value is parsed as the string written by HelpListAct.getVideoArray.
     */
    private fun getVideoArray(): JSONArray {
        val videoStr = intent.extras!!.getString("videoArray", "")
        if (videoStr.isEmpty()) {
            return JSONArray()
        }
        return JSONArray(videoStr)
    }

    private fun getCurtPosition(): Int {
        return intent.extras!!.getInt("curtPosition", 0)
    }

    private fun playVideoAction() {
        val itemData = mVideoList!![mCurtPosition]
        if (mVideoHelper != null) {
            val videoTitle = itemData.optString("title")
            // Uses the "title" and "videoUrl" keys that HelpListAct writes.
            val videoPath = itemData.optString("videoUrl")
            mVideoHelper!!.onStartVideo(videoPath, videoTitle)
        }
        isPlayOtherStatus()
        setMuteStatus()
    }

    /**
     * Single video disables both buttons, first disables previous, last disables next, and any
     * middle index enables both. For example, with three videos, index 2 takes the last case.
     * Enabled buttons get white text on the 2d2f31 background, and disabled ones get grey text on
     * 1e2021.
     */
    private fun isPlayOtherStatus() {
        if (mVideoList!!.size == 1) {
            text_last.isEnabled = false
            text_last.setTextColor(Color.parseColor("#7D7E7E"))
            text_last.setBackgroundResource(R.drawable.base_radius_fill_1e2021_6)
            text_next.isEnabled = false
            text_next.setTextColor(Color.parseColor("#7D7E7E"))
            text_next.setBackgroundResource(R.drawable.base_radius_fill_1e2021_6)
        } else if (mCurtPosition == 0) {
            text_last.isEnabled = false
            text_last.setTextColor(Color.parseColor("#7D7E7E"))
            text_last.setBackgroundResource(R.drawable.base_radius_fill_1e2021_6)
            text_next.isEnabled = true
            text_next.setTextColor(Color.parseColor("#FFFFFF"))
            text_next.setBackgroundResource(R.drawable.base_radius_fill_2d2f31_6)
        } else if (mCurtPosition == mVideoList!!.size - 1) {
            text_last.isEnabled = true
            text_last.setTextColor(Color.parseColor("#FFFFFF"))
            text_last.setBackgroundResource(R.drawable.base_radius_fill_2d2f31_6)
            text_next.isEnabled = false
            text_next.setTextColor(Color.parseColor("#7D7E7E"))
            text_next.setBackgroundResource(R.drawable.base_radius_fill_1e2021_6)
        } else {
            text_last.isEnabled = true
            text_last.setTextColor(Color.parseColor("#FFFFFF"))
            text_last.setBackgroundResource(R.drawable.base_radius_fill_2d2f31_6)
            text_next.isEnabled = true
            text_next.setTextColor(Color.parseColor("#FFFFFF"))
            text_next.setBackgroundResource(R.drawable.base_radius_fill_2d2f31_6)
        }
    }

    /**
     * Label and icon follow isMute: a muted player shows the turn-on-sound label and the mute
     * icon.
     */
    private fun setMuteStatus() {
        mVideoHelper!!.isMute = mVideoHelper!!.isMute
        if (mVideoHelper!!.isMute) {
            text_mute.text = "开启声音"
            img_mute.setImageResource(R.mipmap.pic_help_video_mute_icon)
        } else {
            text_mute.text = "静音"
            img_mute.setImageResource(R.mipmap.pic_help_video_mute_false_icon)
        }
    }

    /**
     * Stops playback and drops the helper when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mVideoHelper != null) {
            mVideoHelper?.onStopVideo()
            mVideoHelper = null
        }
    }

}
