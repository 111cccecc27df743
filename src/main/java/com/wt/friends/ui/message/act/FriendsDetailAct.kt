/*
 * Shows a friend's profile, fetched from the server by the id in the launching intent, and lets
 * the user chat, set a remark, report, blacklist or delete that friend. initView sets up the
 * toolbar and both lists and hides the page root. initData posts the detail request, whose success
 * stores the response "data" object in mDataObj and fills the header, the two lists and the
 * blacklist label. The root becomes visible only after that request finishes with mDataObj set,
 * because the chat, remark and blacklist handlers read mDataObj with !!. Each other action posts
 * its own request and, on success, shows the server message and either patches the screen,
 * refetches the details or closes the page.
 */
package com.wt.friends.ui.message.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNSemiBoldTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.bean.TypeBean
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.circle.act.UserCircleListAct
import com.wt.friends.ui.circle.act.UserDynamicListAct
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.NickNameDialog
import com.wt.friends.utils.dialog.ReportDialog
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.recyclerview.HorizontalItemDecoration2

import org.json.JSONObject

/**
 * The profile screen; it holds one friend's detail object and the two list adapters built from it.
 */
class FriendsDetailAct : ProAct() {
    private var mDynamicAdapter: DynamicAdapter? = null
    private var mCircleAdapter: CircleAdapter? = null
    private var mReportDialog: ReportDialog? = null
    /**
     * Report categories from the server; while null or empty, a tap on the report row fetches them
     * before any dialog opens.
     */
    private var mReportTypeList: ArrayList<TypeBean>? = null
    /**
     * The "data" object of the latest detail response. It is replaced on every reload, for example
     * after a remark edit, and blacklist success flips its "is_blacklist" value in place.
     */
    var mDataObj: JSONObject? = null
    override fun getLayoutId(): Int {
        return R.layout.act_friends_detail
    }

    /**
     * Read from the intent on each access and 0 when the extra is absent. It is sent to the server
     * as an Int but passed to the chat, circle and dynamic screens as a String.
     */
    private val friendId: Int
        get() = intent.getIntExtra("id", 0)

    override fun initView() {
        setTitle("好友详情")
        setLineVisible(View.GONE)
        setBackText("返回")
        setToolBarColor(Color.parseColor("#f2f3f5"))
        setStatusBarColor(Color.parseColor("#f2f3f5"), true)
        initDynamicRecyclerView()
        initCircleRecyclerView()
        // Kept hidden until loadFriendInfoAction has filled mDataObj, so no tap can reach a null
        // detail object.
        findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.relative_remarks).setOnClickListener { showEditRemarkDialog() }
        findViewById<RelativeLayout>(R.id.relative_report).setOnClickListener {
            if (mReportTypeList == null || mReportTypeList!!.size == 0) {
                // The load calls showReportDialog itself once the list is filled, so the first tap
                // still ends with the dialog open.
                loadReportTypeListAction()
                return@setOnClickListener
            }
            showReportDialog()
        }
        findViewById<RelativeLayout>(R.id.relative_black).setOnClickListener { showBlackListDialog() }
        findViewById<RelativeLayout>(R.id.relative_delete).setOnClickListener { showDeleteDialog() }
        findViewById<MediumTextView>(R.id.text_chat).setOnClickListener {
            val chatIntent = Intent(this, ChatAct::class.java)
            // Chat, like the circle and dynamic lists, receives the id as a String under "friendId".
            chatIntent.putExtra("friendId", friendId.toString())
            // A non-empty remark wins over the nickname, the same rule setCircleFriendInfo uses
            // for the header name.
            var nickName = mDataObj!!.optString("remarks")
            if (nickName.isEmpty()) {
                nickName = mDataObj!!.optJSONObject("userInfo").optString("nickname")
            }

            chatIntent.putExtra("toNickName", nickName)
            startActivity(chatIntent)
        }
        findViewById<MediumTextView>(R.id.text_circle).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("friendId", friendId.toString())
            onIntent(UserCircleListAct::class.java, bundle)
        }
        // Delegates to text_circle so both views share one navigation path.
        findViewById<MediumTextView>(R.id.text_circle2).setOnClickListener { findViewById<MediumTextView>(R.id.text_circle).callOnClick() }
        findViewById<MediumTextView>(R.id.text_dynamic).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("friendId", friendId.toString())
            onIntent(UserDynamicListAct::class.java, bundle)
        }
    }

    override fun initData() {
        loadFriendInfoAction()
    }

    private fun initDynamicRecyclerView() {
        // Gap between the horizontal dynamic tiles, converted from 11dp to pixels.
        val hDividerLineSize = Apps.dp2px(11f)
        val rvDynamic = findViewById<RecyclerView>(R.id.rvDynamic)
        rvDynamic.addItemDecoration(HorizontalItemDecoration2(0, hDividerLineSize, 0))
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvDynamic.layoutManager = layoutManager
        mDynamicAdapter = DynamicAdapter(rvDynamic)
        rvDynamic.adapter = mDynamicAdapter!!
        rvDynamic.itemAnimator = DefaultItemAnimator()
        // Only img_icon clicks reach this listener, because the adapter registers only that child.
        mDynamicAdapter!!.setOnItemChildClickListener { _: ViewGroup?, childView: View, position: Int ->
            val item = mDynamicAdapter!!.getItem(position)
            if (childView.id == R.id.img_icon) {
                // The trailing "all" item has no id and opens the full dynamic list
                if (!item.has("id")) {
                    findViewById<MediumTextView>(R.id.text_dynamic).callOnClick()
                    return@setOnItemChildClickListener
                }
                val bundle = Bundle()
                // Dynamic details take the id under "id", while circle details expect "circleId".
                bundle.putString("id", item.optString("id"))
                onIntent(DynamicDetailsAct::class.java, bundle)
            }
        }
    }

    private fun initCircleRecyclerView() {
        val rvCircle = findViewById<RecyclerView>(R.id.rvCircle)
        rvCircle.layoutManager = LinearLayoutManager(context)
        mCircleAdapter = CircleAdapter(rvCircle)
        rvCircle.adapter = mCircleAdapter!!
        rvCircle.itemAnimator = DefaultItemAnimator()
        mCircleAdapter!!.setOnItemChildClickListener { _: ViewGroup?, childView: View, position: Int ->
            val item = mCircleAdapter!!.getItem(position)
            if (childView.id == R.id.img_icon) {
                val bundle = Bundle()
                bundle.putString("circleId", item.optString("id"))
                onIntent(CircleDetailsAct::class.java, bundle)
            }
        }
    }

    /**
     * 显示设置备注dialog
     */
    private fun showEditRemarkDialog() {
        // Only the confirm button acts; an empty entry shows a toast and sends nothing.
        val dialog = NickNameDialog(context, object : NickNameDialog.OnClick {
            override fun click(view: View?, text: String) {
                if (view!!.id == R.id.tv_confirm) {
                    if (text.isEmpty()) {
                        showToast("请输入备注")
                        return
                    }
                    onEditFriendRemarkAction(text)
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("设置备注")
        // Prefilled with the current remark, which optString turns into an empty string when the
        // key is absent.
        dialog.setEditText(mDataObj!!.optString("remarks"))
        dialog.setEditHint("请输入备注")
    }

    /**
     * 显示举报dialog
     */
    private fun showReportDialog() {
        // The dialog is created once and reused, so whatever it holds stays between openings.
        if (mReportDialog == null) {
            mReportDialog = ReportDialog(context, object : ReportDialog.OnClick {
                // The dialog passes its current type id here, and showReportReasonDialog uses it
                // to preselect a row.
                override fun onCheckTypeClick(typeId: Int) {
                    showReportReasonDialog(typeId)
                }

                override fun onConfirmClick(type: Int, reason: String) {
                    onReportAction(type.toString(), reason)
                }
            })
        }
        mReportDialog!!.show()
    }

    /**
     * 显示举报类型dialog
     */
    private fun showReportReasonDialog(position: Int) {
        val dialog = ListDialog(context, object : ListDialog.OnClick {
            override fun click(position: Int, type: TypeBean) {
                // The picked type goes back into the report dialog, whose confirm callback then
                // sends it with the reason.
                mReportDialog!!.setSelectReportType(type)
            }
        })
        dialog.show()
        dialog.setTipsTitle("举报类型")
        dialog.setDataList(mReportTypeList!!)
        // The parameter holds a type id, not a list index; it is matched against TypeBean ids.
        // With ids 3, 5 and 7, id 5 gives row 1; an unknown id such as 0 gives -1, which
        // coerceAtLeast turns into row 0.
        dialog.setCurrentPosition(mReportTypeList!!.indexOfFirst { it.id == position.toLong() }.coerceAtLeast(0))
    }

    /**
     * 显示设置黑名单dialog
     */
    private fun showBlackListDialog() {
        // A value of 0, or a missing key since optInt defaults to 0, offers adding; any other
        // value offers removal.
        val isBlackList = mDataObj!!.optInt("is_blacklist")
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    setBlackListAction()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
        if (isBlackList == 0) {
            dialog.setTips("是否加入黑名单", 17)
            return
        }
        dialog.setTips("是否从黑名单移除", 17)
    }

    /**
     * 显示删除好友dialog
     */
    private fun showDeleteDialog() {
        val dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View?) {
                if (view!!.id == R.id.tv_confirm) {
                    onDeleteFriendAction()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("是否删除该好友", 17)
        dialog.setCancelText("取消", Color.parseColor("#131313"))
        dialog.setConfirmText("确认", Color.parseColor("#2971FF"))
    }

    /**
     * Stores the object first, because the three helpers called at the end read mDataObj rather
     * than the argument.
     */
    private fun setCircleFriendInfo(dataObj: JSONObject) {
        mDataObj = dataObj
        val remarks = dataObj.optString("remarks")
        val userInfo = dataObj.optJSONObject("userInfo")
        // Without "userInfo" the header views keep whatever text and image they already had.
        if (userInfo != null) {
            ImageUtil.getInstance().loadImage(this, findViewById<BGAImageView>(R.id.image_head), userInfo.optString("head_icon"))
            findViewById<BoldTextView>(R.id.text_fans_count).text = userInfo.optString("fans")
            findViewById<BoldTextView>(R.id.text_follow_count).text = userInfo.optString("follow")
            var nickName = userInfo.optString("nickname")
            if (remarks.isNotEmpty()) {
                nickName = remarks
            }
            findViewById<SourceHanSerifCNSemiBoldTextView>(R.id.text_user_name).text = nickName
            findViewById<MediumTextView>(R.id.text_introduction).text = userInfo.optString("introduce")
            // Joins the age group and the year value, for example "A" and "30" give "A  |  30周岁".
            findViewById<MediumTextView>(R.id.text_age).text = userInfo.optString("age_group_title") + "  |  " + userInfo.optString("year") + "周岁"
            findViewById<MediumTextView>(R.id.text_address).text = userInfo.optString("address")
            findViewById<MediumTextView>(R.id.text_hobby).text = userInfo.optString("hobby")
        }
        // A value of 0, or no "is_friends" key, hides the delete row and the bottom bar. Nothing
        // in this method makes them visible again.
        if (dataObj.optInt("is_friends") == 0) {
            findViewById<RelativeLayout>(R.id.relative_delete).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_bottom).visibility = View.GONE
        }
        setBlackListStatus()
        setCreateDynamicData()
        setJoinCircleData()
    }

    private fun setBlackListStatus() {
        // Only exactly 1 gives the remove label; every other value shows the add label.
        if (mDataObj!!.optInt("is_blacklist") == 1) {
            findViewById<MediumTextView>(R.id.text_black).text = "移除黑名单"
            return
        }
        findViewById<MediumTextView>(R.id.text_black).text = "加入黑名单"
    }

    /**
     * Builds the horizontal dynamic strip from "dynamic_list". If the key is missing, the adapter
     * keeps its previous data on a reload.
     */
    private fun setCreateDynamicData() {
        val dataList = ArrayList<JSONObject>()
        val dynamicList = mDataObj!!.optJSONArray("dynamic_list")
        if (dynamicList != null) {
            var dSize = dynamicList.length()
            // More than four entries are cut to three so the strip holds at most four tiles with
            // the "all" tile. For example, 5 entries give 3 plus the tile and 4 entries give 4
            // plus the tile, while 0 entries leave only the tile.
            if (dSize > 4) {
                dSize = 3
            }
            for (i in 0 until dSize) {
                dataList.add(dynamicList.optJSONObject(i))
            }
            // The tile has neither "img" nor "id", so DynamicAdapter draws dynamic_all for it and
            // the click handler opens the full dynamic list.
            val allItem = JSONObject()
            allItem.put("title", "全部")
            dataList.add(allItem)
            mDynamicAdapter!!.setData(dataList)
        }
    }

    /**
     * Builds the circle list from "circle_list"; a missing key leaves the previous rows in place.
     */
    private fun setJoinCircleData() {
        val dataList = ArrayList<JSONObject>()
        val circleList = mDataObj!!.optJSONArray("circle_list")
        if (circleList != null) {
            var dSize = circleList.length()
            // Three or fewer circles are all shown, while four or more are cut to two. For
            // example, 3 gives 3 rows and 4 gives 2 rows. Unlike the dynamic strip, no "all" row
            // is added.
            if (dSize > 3) {
                dSize = 2
            }
            for (i in 0 until dSize) {
                dataList.add(circleList.optJSONObject(i))
            }
            mCircleAdapter!!.setData(dataList)
        }
    }

    /**
     * 加载好友信息
     */
    private fun loadFriendInfoAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        // The detail endpoint identifies the friend as "id"; the remark and delete calls use
        // "user", the report uses "other_uid" and the blacklist uses "to_uid".
        params.put("id", friendId)
        onPostRequestAction(HttpUrls.FRIENDS_DETAIL_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The whole screen is rebuilt from the response's "data" object.
                setCircleFriendInfo(resObj!!.optJSONObject("data"))
            }

            override fun onRequestError(resObj: JSONObject?) {}

            override fun onRequestFinish() {
                // The page shows only once the details arrived: its taps read mDataObj.
                if (mDataObj != null) findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.VISIBLE
            }
        })
    }

    /**
     * 修改好友备注
     */
    private fun onEditFriendRemarkAction(remark: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("user", friendId)
        params.put("remarks", remark)
        onPostRequestAction(HttpUrls.SET_REMARKS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                // Refetches instead of patching locally, so the header name and mDataObj's
                // "remarks" both pick up the new value.
                loadFriendInfoAction()
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * 加载举报类型数据
     */
    private fun loadReportTypeListAction() {
        if (mReportTypeList == null) {
            mReportTypeList = ArrayList()
        }
        // Cleared before each request so that repeated loads do not append duplicate categories.
        mReportTypeList!!.clear()
        showLoading("")
        val params = HttpParams()
        params.put("type", 2)
        onPostRequestAction(HttpUrls.GET_TYPE_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                val dataArray = resObj!!.optJSONArray("data")
                val dataCount = dataArray!!.length()
                for (i in 0 until dataCount) {
                    val dataObj = dataArray.optJSONObject(i)
                    val typeBean = TypeBean()
                    typeBean.setId(dataObj.optLong("id"))
                    // getString throws when "name" is missing, unlike optLong, which falls back to
                    // 0 for "id".
                    typeBean.setTitle(dataObj.getString("name"))
                    mReportTypeList!!.add(typeBean)
                }
                // Opens the dialog after the loop, even when the server returned no categories.
                showReportDialog()
            }

            override fun onRequestError(resObj: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * 举报好友
     */
    private fun onReportAction(type: String, content: String) {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("other_uid", friendId)
        params.put("content", content)
        // The category id arrives as an Int from the dialog and is sent as its string form.
        params.put("type", type)
        params.put("mark", 1)
        onPostRequestAction(HttpUrls.SET_REPORT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
            }

            override fun onRequestError(resObj: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * 设置好友黑名单
     */
    private fun setBlackListAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("to_uid", friendId)
        // The same request is sent for both adding and removing; the direction follows from the
        // server's own state.
        params.put("type", 2)
        onPostRequestAction(HttpUrls.SET_FOLLOW_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                // Flips the local flag between 0 and 1 and redraws the label without refetching.
                // Any other stored value becomes 0.
                if (mDataObj!!.optInt("is_blacklist") == 0) {
                    mDataObj!!.put("is_blacklist", 1)
                } else {
                    mDataObj!!.put("is_blacklist", 0)
                }
                setBlackListStatus()
            }

            override fun onRequestError(resObj: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * 删除好友
     */
    private fun onDeleteFriendAction() {
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("user", friendId)
        onPostRequestAction(HttpUrls.DELETE_FRIENDS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                showToast(msg)
                // Closes the page 500 ms after success so the toast is shown before the screen
                // goes away.
                Handler().postDelayed({ finish() }, 500)
            }

            override fun onRequestError(resObj: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }

    /**
     * Renders dynamic tiles. Only img_icon is clickable, and items without "img" show the
     * dynamic_all drawable.
     */
    class DynamicAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_friend_dynamic) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_icon)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val imageView = helper.getImageView(R.id.img_icon)
            // Only the synthetic "all" tile lacks "img" in the data built by setCreateDynamicData.
            if (model.has("img")) {
                ImageUtil.getInstance().loadImage(mContext, imageView, model.optString("img"))
            } else {
                imageView.setImageResource(R.drawable.dynamic_all)
            }
            helper.setText(R.id.text_title, model.optString("title"))
        }
    }

    /**
     * Renders circle rows with image, title and member count; img_icon is the only clickable
     * child.
     */
    class CircleAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_friend_circle) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.img_icon)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val imageView = helper.getImageView(R.id.img_icon)
            ImageUtil.getInstance().loadImage(mContext, imageView, model.optString("img"))
            helper.setText(R.id.text_title, model.optString("title"))
            // Wraps "user_num" in fixed text, so a missing key leaves an empty count between the
            // two parts.
            helper.setText(R.id.text_friend_count, "圈内老友：" + model.optString("user_num") + "位")
        }

    }
}
