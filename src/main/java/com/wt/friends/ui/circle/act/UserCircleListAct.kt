/*
 * Shows the circles of another user, whose id comes from the "friendId" extra, as a paged list
 * with pull-to-refresh and load-more, 20 rows per request. The shared mPage drives paging: refresh
 * sets it to 1, load-more raises it, a failed request lowers it again, and setCircleList uses it
 * to choose between replacing and appending rows. CircleAdapter binds each JSON row, including an
 * optional latest post with clickable tags and a video cover or photo grid. Per-row UI state such
 * as "isOpen" and "is_join" is written back into the row's JSONObject, so a rebind redraws it.
 */
package com.wt.friends.ui.circle.act

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.BaseSDPath
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.VideoAct
import com.wt.friends.utils.bga.BGASortableNinePhotoLayout
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import java.io.File

import org.json.JSONObject

/**
 * 他人圈子列表
 */
class UserCircleListAct : ProAct() {


    /**
     * Assigned in initRecyclerView, and every later use unwraps it with !!, so it has to exist
     * before a list answer or a click reaches the code.
     */
    var mAdapter: CircleAdapter? = null

    /**
     * Sent as "page". The value 1 also tells setCircleList to replace the list instead of
     * appending to it.
     */
    var mPage = 1

    /**
     * Supplies refreshLayout, recyclerView and the base_empty views that the synthetic import
     * gives access to.
     */
    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initListener() {
    }

    /**
     * Only builds the screen. The first request is started separately by initData.
     */
    override fun initView() {
        setTitle("圈子列表")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        initRefreshLayout()
        initRecyclerView()
    }

    /**
     * The first load resets paging the same way a pull-to-refresh does.
     */
    override fun initData() {
        showLoading("")
        mPage = 1

        loadCicleListAction()
    }


    /**
     * Both gestures call the same loader and differ only in how they change mPage before the call.
     */
    fun initRefreshLayout() {
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadCicleListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // mPage is incremented before the request and is rolled back on an error answer.
            mPage++
            loadCicleListAction()
        }
    }

    fun initRecyclerView() {
        // One 10dp value is reused for two of the decoration's four spacing arguments.
        val size = Apps.dp2px(10f)

        recyclerView.addItemDecoration(LinearSpacingItemDecoration(0, 0, size, size))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = CircleAdapter(recyclerView)

        // One listener serves the four child ids that CircleAdapter.setItemChildListener
        // registers. The position maps back to the row's JSONObject.
        mAdapter!!.setOnItemChildClickListener { group, view, position ->
            val model = mAdapter!!.getItem(position)

            when (view.id) {
                R.id.linear_status -> {
                    // Expanding or collapsing is stored in the row's own "circle_content" object,
                    // and fillData reads it back on the next bind.
                    val circle_content = model.optJSONObject("circle_content")

                    // A missing key counts as false, so the first tap on a new row opens it.
                    val isOpen = circle_content.optBoolean("isOpen", false)

                    circle_content.put("isOpen", !isOpen)

                    // Rebinds only this row so fillData shows the new state.
                    mAdapter!!.notifyItemChanged(position)
                }

                R.id.relative_view -> {
                    val bundle = Bundle()
                    bundle.putString("circleId", model.optString("id"))
                    // Opens circle details for the tapped circle with request code 8888.
                    onIntentForResult(CircleDetailsAct::class.java, bundle, 8888)
                }
                R.id.text_status -> {
                    // An "is_join" of 0 triggers the join request. Any other value opens the
                    // circle details, the same as tapping the card.
                    if (model.optInt("is_join") == 0) {
                        joinCircleAction(position)
                    } else {
                        val bundle = Bundle()
                        bundle.putString("circleId", model.optString("id"))
                        onIntentForResult(CircleDetailsAct::class.java, bundle, 8888)
                    }
                }
                R.id.linear_dynamic_all -> {
                    val circle_content = model.optJSONObject("circle_content")
                    val bundle = Bundle()
                    // Passes the post's own "id" from circle_content, not the circle id.
                    bundle.putString("id", circle_content.optString("id"))
                    onIntent(DynamicDetailsAct::class.java, bundle)
                }
            }
        }

        recyclerView.setAdapter(mAdapter)
        // Shown instead of the list when the first page comes back empty.
        base_empty_text.setText("暂无圈子")
    }

    private fun getFriendId(): String {
        // Needs the activity to be started with extras. A missing "friendId" key yields the
        // default.
        return intent.extras!!.getString("friendId", "")
    }


    /**
     * 设置圈子列表
     */
    private fun setCircleList(list: List<JSONObject>) {

        // An empty page ends load-more on any page, including an empty first page.
        if (list.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }

        // Page 1 replaces everything. For example, a refresh after three loaded pages sets mPage
        // to 1, so setData drops all 60 rows for the new 20.
        if (mPage == 1) {

            mAdapter!!.setData(list)

            // The empty view and the list are swapped only on page 1. An empty later page leaves
            // the list as it is.
            if (list.isEmpty()) {
                recyclerView.visibility = View.GONE
                base_empty_layout.visibility = View.VISIBLE
            } else {
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }

        } else {
            mAdapter!!.addMoreData(list)
        }
    }


    /**
     * 加载圈子列表
     */
    private fun loadCicleListAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("page", mPage)
        // Page size. Together with "page" it selects rows 21 to 40 when mPage is 2.
        params.put("num", 20)
        // Asks for the circles of the user from the extras, while uid and token identify the
        // current user.
        params.put("other_uid", getFriendId())

        onPostRequestAction(HttpUrls.CIRCLE_LIST_OTHER_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Copies the "data" array into a list in server order, one JSONObject per element.
                val dataArray = jsonObject!!.optJSONArray("data")
                val list = ArrayList<JSONObject>()
                for (i in 0 until dataArray.length()) {
                    list.add(dataArray.optJSONObject(i))
                }

                setCircleList(list)
            }

            override fun onRequestError(msg: JSONObject?) {
                // Rolls back only pages above 1. If load-more moves from 2 to 3 and fails, mPage
                // returns to 2, so the next load-more asks for page 3 again. A failed refresh
                // stays at 1.
                if (mPage > 1) {
                    mPage--
                }
            }

            // Runs after success or error and closes both indicators, because the same loader
            // serves both gestures.
            override fun onRequestFinish() {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }

    private fun joinCircleAction(position: Int) {
        // The row object is captured now and changed in place when the answer arrives.
        val model = mAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("circle_id", model.optString("id"))

        onPostRequestAction(HttpUrls.CIRCLE_JOIN_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // Updating the row locally flips the button from the join label to the enter label
                // without reloading the list.
                model.put("is_join", 1)
                mAdapter!!.notifyItemChangedWrapper(position)

                sendRefreshCircleBroadcast()
            }

            override fun onRequestError(msg: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }


    /**
     * 圈子列表 adapter
     */
    class CircleAdapter(recyclerView: RecyclerView) :
            BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle) {

        /**
         * The adapter's context is cast to ProAct so that span and video clicks can call onIntent
         * and showToast. The cast fails for any other host.
         */
        var mAct: ProAct = mContext as ProAct

        /**
         * Only these four ids reach the activity's item-child listener. The span, video and grid
         * clicks are handled inside fillData.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.relative_view)
            helper.setItemChildClickListener(R.id.text_status)
            helper.setItemChildClickListener(R.id.linear_status)
            helper.setItemChildClickListener(R.id.linear_dynamic_all)

        }

        /**
         * Binds the circle header first: title, icon, member count and the join label. The
         * latest-post block follows only when "circle_content" is a JSON object.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            helper.getTextView(R.id.text_title).setText(model.optString("title"))
            val headQuan = helper.getImageView(R.id.image_head_quan)
            ImageUtil.getInstance().loadImage(mContext, headQuan, model.optString("img"))
            helper.setText(R.id.text_num, "圈内老友：" + model.optString("user_num") + "位")

            val is_join = model.optInt("is_join")
            val textStatus = helper.getTextView(R.id.text_status)
            if (is_join == 0) {
                textStatus.setText("立即加入")
            } else {
                textStatus.setText("进入圈子")
            }

            // The post block is hidden both when the key is absent and when its value is not an
            // object.
            if (!model.has("circle_content") || model.optJSONObject("circle_content") == null) {
                helper.setVisibility(R.id.linear_dynamic, View.GONE)
            } else {
                val circle_content = model.optJSONObject("circle_content")
                helper.setVisibility(R.id.linear_dynamic, View.VISIBLE)
                val userInfo = circle_content.optJSONObject("userInfo")
                helper.setText(R.id.text_name, userInfo.optString("nickname"))
                val imageHead = helper.getImageView(R.id.image_head)
                ImageUtil.getInstance().loadImage(mContext, imageHead, userInfo.optString("head_icon"))
                // The text is the post content, then the circle tag, then the user tag. Each tag
                // is appended only when its title is non-empty.
                var forward_circle_title = circle_content.optString("forward_circle_title")
                var forward_user_title = circle_content.optString("forward_user_title")
                var contentStr = circle_content.optString("content")

                if (forward_circle_title.length > 0) {
                    // The circle tag gets "##" in front and the fixed suffix after it, so its
                    // length is the title length plus 4.
                    forward_circle_title = "##" + forward_circle_title + "圈子"
                    contentStr += forward_circle_title
                }

                if (forward_user_title.length > 0) {
                    forward_user_title = "##" + forward_user_title
                    contentStr += forward_user_title
                }


                // The tags close the final string, so both indexes are counted back from its end.
                val circleStartIndex = contentStr.length - forward_user_title.length - forward_circle_title.length
                // Example: content "abc", circle title "X" gives "##X圈子" (5 chars), and user title
                // "Y" gives "##Y" (3 chars). The total is 11, so circleStartIndex = 11 - 3 - 5 = 3
                // and userStartIndex = 11 - 3 = 8.
                val userStartIndex = contentStr.length - forward_user_title.length

                var spannable = SpannableString(contentStr)
                // This span opens the circle named by the post's "circle_id". It uses onIntent, so
                // no result comes back here.
                var clickableSpan: ClickableSpan = object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor("#157DE4")
                        ds.isUnderlineText = false
                    }

                    override fun onClick(p0: View) {
                        val bundle = Bundle()
                        bundle.putString("circleId", circle_content.optString("circle_id"))
                        mAct.onIntent(CircleDetailsAct::class.java, bundle)
                    }

                }

                // When the circle title is empty, this span has zero length at the user tag's
                // start.
                spannable.setSpan(clickableSpan, circleStartIndex, circleStartIndex + forward_circle_title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                clickableSpan = object : ClickableSpan() {
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor("#157DE4")
                        ds.isUnderlineText = false
                    }

                    // A missing "forward_is_look" also reads as 0, so the profile stays closed
                    // unless the server sends a non-zero value.
                    override fun onClick(p0: View) {
                        val forward_is_look = circle_content.optInt("forward_is_look")
                        if (forward_is_look == 0) {
                            mAct.showToast("该用户禁止陌生人查看主页！")
                            return
                        }

                        val bundle = Bundle()
                        bundle.putString("friendId", circle_content.optString("forward_user_id"))
                        mAct.onIntent(CircleFriendInfoAct::class.java, bundle)
                    }

                }

                spannable.setSpan(clickableSpan, userStartIndex, userStartIndex + forward_user_title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


                val textContent = helper.getTextView(R.id.text_content)
                // Without LinkMovementMethod, taps on the text would never reach the spans'
                // onClick.
                textContent.movementMethod = LinkMovementMethod.getInstance()
                // "#00000000" has zero alpha. The press highlight becomes invisible, and the color
                // drawn comes from the spans' own updateDrawState.
                textContent.setLinkTextColor(Color.parseColor("#00000000"))
                textContent.setHighlightColor(Color.parseColor("#00000000"))


                textContent.setText(spannable)

                // Rows are recycled. Each branch below sets the visibility of both the video frame
                // and the grid, so no state from a previous row remains.
                val relativeVideo = helper.getView(R.id.relative_video) as RelativeLayout
                val nineGrid = helper.getView(R.id.snpl) as BGASortableNinePhotoLayout

                // 是否视频
                val isVideo = circle_content.optInt("is_video")

                // For a video post, the first "imgs" entry's "imgurl" is used both as the cover
                // image and as the URL handed to VideoAct.
                if (isVideo == 1) {
                    nineGrid.visibility = View.GONE

                    val imgs = circle_content.optJSONArray("imgs")
                    if (imgs != null && imgs.length() > 0) {
                        relativeVideo.visibility = View.VISIBLE
                        val imgVideo = helper.getImageView(R.id.img_video)
                        val videoUrl = imgs.optJSONObject(0).optString("imgurl")
                        ImageUtil.getInstance().loadImage(mContext, imgVideo, videoUrl)
                        // The listener is set again on every bind so it holds this row's URL, not
                        // the one from the recycled view's last row.
                        relativeVideo.setOnClickListener {
                            val bundle = Bundle()
                            bundle.putString("videoUrl", videoUrl)
                            mAct.onIntent(VideoAct::class.java, bundle)
                        }

                    } else {
                        relativeVideo.visibility = View.GONE
                    }
                } else {
                    relativeVideo.visibility = View.GONE
                    val imgs = circle_content.optJSONArray("imgs")
                    if (imgs != null && imgs.length() > 0) {
                        nineGrid.visibility = View.VISIBLE
                        // Collects every "imgurl" in order, and the grid shows them as given.
                        val arrays = ArrayList<String>()
                        for (i in 0 until imgs.length()) {
                            val ext = imgs.optJSONObject(i)
                            val imgurl = ext.optString("imgurl")
                            arrays.add(imgurl)
                        }
                        nineGrid.setData(arrays)
                        // A new delegate is created per bind and tied to this grid, so a preview
                        // reads the photos currently shown.
                        nineGrid.setDelegate(onItemClick(mContext, nineGrid))
                    } else {
                        nineGrid.visibility = View.GONE
                    }
                }

                val imgStatus = helper.getImageView(R.id.image_status)
                val isOpen = circle_content.optBoolean("isOpen", false)

                // Reads the same flag the activity toggles. It switches the full-post link, the
                // label and the arrow image together.
                if (isOpen) {
                    helper.setVisibility(R.id.linear_dynamic_all, View.VISIBLE)
                    helper.setText(R.id.text_view, "收起")
                    imgStatus.setImageResource(R.drawable.top)
                } else {
                    helper.setVisibility(R.id.linear_dynamic_all, View.GONE)
                    helper.setText(R.id.text_view, "展开")
                    imgStatus.setImageResource(R.drawable.right_gray)
                }


            }
        }

        /**
         * Handles photo taps for the grid. The add, delete and exchange callbacks do nothing.
         */
        private class onItemClick constructor(private val mContext: Context, private val mSnplPhotos: BGASortableNinePhotoLayout) :
                BGASortableNinePhotoLayout.Delegate {

            override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
                // The preview screen is given BASE_ALBUM_IMG_PATH as the folder where it saves
                // images.
                val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                val photoPreviewIntentBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                        .saveImgDir(file) // 保存图片的目录

                // One photo uses the single-photo preview. Several photos open the whole list at
                // the tapped position. With zero items, the intent is built with neither set.
                if (mSnplPhotos.itemCount == 1) {
                    // 预览单张图片
                    photoPreviewIntentBuilder.previewPhoto(mSnplPhotos.data[0])
                } else if (mSnplPhotos.itemCount > 1) {

                    // 预览多张图片
                    photoPreviewIntentBuilder.previewPhotos(mSnplPhotos.data) // 当前预览的图片路径集合
                            .currentPosition(position) // 当前预览图片的索引

                }

                // Started through the plain context, so the preview returns no result to the list.
                mContext.startActivity(photoPreviewIntentBuilder.build())
            }

            override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {

            }

            override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {

            }

            override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {

            }

        }

    }

}
