/*
 * Shows a paged member list for one circle, whose id arrives as the "circleId" intent extra, and
 * lets the viewer open a member's profile, toggle their manager role or remove them. initData and
 * the refresh and load-more listeners all go through loadMemberListAction, which posts the circle
 * id with the shared mPage and passes the JSON reply to setMemberList. mPage decides whether that
 * page replaces or extends the adapter's data. The manage and kick-out actions post their own
 * requests and, on success, reset mPage to 1 and reload the list half a second later.
 * MemberAdapter renders each JSONObject row and registers the child views whose clicks come back
 * to the listener set in initRecyclerView.
 */
package com.wt.friends.ui.circle.act

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.dialog.TipsDialog
import org.json.JSONObject

class CircleMemberAct : ProAct(){

    /**
     * One-based page number shared by every list request; load more raises it before the request
     * and a failed request lowers it again, so the next attempt asks for the same page.
     */
    var mPage = 1
    /**
     * Created in initRecyclerView, which initView calls; the !! uses below depend on that having
     * run first.
     */
    var mMemberAdapter: MemberAdapter? = null

    override fun getLayoutId(): Int = R.layout.act_circle_member_list

    override fun initView() {
        // Pads the title bar by the status bar height so its content starts below the status bar.
        this.findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
         // Clicking this view only finishes the activity.
         this.findViewById<MediumTextView>(R.id.text_search).setOnClickListener { finish() }
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadMemberListAction()
    }

    private fun initRefreshLayout(){
         this.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
         this.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        // Pull-to-refresh goes back to page 1 so setMemberList replaces the rows instead of
        // appending them.
        this.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPage = 1
            loadMemberListAction()
        }
        // For example, if mPage goes from 2 to 3 and the request fails, onRequestError sets it
        // back to 2.
        this.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            mPage += 1
            loadMemberListAction()
        }
    }

    private fun initRecyclerView(){
        this.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mMemberAdapter = MemberAdapter(this.findViewById<RecyclerView>(R.id.recyclerView))
        this.findViewById<RecyclerView>(R.id.recyclerView).adapter = mMemberAdapter!!
        this.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Only the three child ids registered in MemberAdapter.setItemChildListener reach this
        // listener, so a new clickable child needs both a registration there and a branch here.
        mMemberAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mMemberAdapter!!.getItem(position)
            // item view that opens the member's profile
            if (view.id == 2131231209){
                // A value of 0, or a missing key since optInt then returns 0, blocks the profile
                // and shows a toast instead.
                if (item.optInt("is_look") == 0){
                    showToast("该用户禁止陌生人查看主页！")
                    return@setOnItemChildClickListener
                }

                val bundle = Bundle()
                // The profile screen receives the member's uid under the key "friendId".
                bundle.putString("friendId", item.optString("uid"))
                onIntent(CircleFriendInfoAct::class.java, bundle)

            }else if (view.id == R.id.text_set_manage){
                onManageSettingsAction(position)
            }else if (view.id == R.id.text_kick_out){
                showKickOutDialog(position)
            }
        }
    }

    private fun getCircleId(): String {
        val bundle = intent.extras
        // The activity must be started with extras, because a null bundle throws here; a bundle
        // without the key yields an empty string.
        return bundle!!.getString("circleId", "")
    }

    private fun showKickOutDialog(position: Int) {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button starts the kick-out; any other click reported by the
                // dialog does nothing here.
                if (view!!.id == R.id.tv_confirm) {
                    onKickOutAction(position)
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确定要踢出该成员吗？")
        dialog.setConfirmText("确定", Color.parseColor("#2679C5"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    private fun setMemberList(jsonObject: JSONObject?){
        val obj = jsonObject!!
        // The total drives the count label and the empty state no matter which page was requested.
        val total = obj.optInt("total")
        this.findViewById<MediumTextView>(R.id.text_count).text = total.toString()
        if (total > 0){
            val mList = ArrayList<JSONObject>()
            val listDate = obj.optJSONArray("data")
            if (listDate != null && listDate.length() > 0){
                val dateCount = listDate.length()
                for (index in 0 until dateCount){
                    val order = listDate.optJSONObject(index)
                    mList.add(order)
                }
            }

            // An empty page while total is positive marks the end of paging. For example, with
            // total 45 and 20 per page, page 3 returns 5 rows and paging continues; page 4 returns
            // none and stops load more.
            if (mList.size == 0){
                this.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }

            // Page 1 replaces the adapter data; later pages are appended.
            if (mPage == 1) {
                mMemberAdapter!!.data = mList
            } else {
                val oldSize = mMemberAdapter!!.data.size
                mMemberAdapter!!.addMoreData(mList)
                // Rebinds the previously last row so that fillData shows its divider again now
                // that more rows follow it.
                if (oldSize > 0 && mList.isNotEmpty()) {
                    mMemberAdapter!!.notifyItemChanged(oldSize - 1)
                }
            }

            this.findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            this.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }else{
            this.findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            this.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }

    }
    private fun loadMemberListAction(){
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("id", getCircleId())
        params.put("page", mPage)
        // Page size of 20 rows per request.
        params.put("num", 20)

        onPostRequestAction(HttpUrls.CIRCLE_FRIEND_LIST_URL, params, object : IRequestCallback {

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                setMemberList(jsonObject)
            }

            override fun onRequestError(response: JSONObject?) {
                // Never drops below 1, so a failed first-page load leaves mPage at 1.
                if (mPage > 1) mPage -= 1
            }

            override fun onRequestFinish() {
                 // Both indicators are stopped after every outcome, so whichever gesture started
                 // the request ends its animation.
                 this@CircleMemberAct.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                 this@CircleMemberAct.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }

        })
    }

    private fun onKickOutAction(position: Int) {
        showLoading("")

        // Kick-out sends the row's "id" field, while the manage request sends its "uid".
        val item = mMemberAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("id", item.optString("id"))
        onPostRequestAction(HttpUrls.CIRCLE_KICK_OUT_URL, params, object : IRequestCallback {

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                // The row disappears at once; the delayed reload then replaces the whole list with
                // page 1 from the server.
                mMemberAdapter!!.removeItem(position)

                sendRefreshCircleBroadcast()
                val handler = Handler()
                handler.postDelayed({
                    mPage = 1
                    loadMemberListAction() }, 500)
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}

        })
    }

    private fun onManageSettingsAction(position: Int) {
        showLoading("")

        val item = mMemberAdapter!!.getItem(position)
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        params.put("circle_id", getCircleId())
        params.put("to_uid", item.optString("uid"))
        // Requests the opposite of the current role: is_manage 1 sends 0, while 0 or a missing key
        // sends 1.
        params.put("is_manage", if (item.optInt("is_manage") == 1) 0 else 1)
        onPostRequestAction(HttpUrls.CIRCLE_MANAGE_SETTINGS_URL, params, object : IRequestCallback {

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                showToast(msg)
                val handler = Handler()
                // Same delayed page-1 reload as after a kick-out, so the row's button label
                // reflects the new role.
                handler.postDelayed({
                    mPage = 1
                    loadMemberListAction() }, 500)
            }

            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}

        })
    }


    /**
     * Binds one member JSONObject to each row of item_circle_member.
     */
    class MemberAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_circle_member) {

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // This raw id has to match the value compared in the activity's click listener, or
            // those clicks stop being handled.
            helper.setItemChildClickListener(2131231209)
            helper.setItemChildClickListener(R.id.text_set_manage)
            helper.setItemChildClickListener(R.id.text_kick_out)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val headIcon = helper.getImageView(R.id.c_head_icon)
            ImageUtil.getInstance().loadImage(mContext, headIcon, model.optString("head_icon"))
            val memberRemarks = model.optString("remarks")
            // Uses the remark when it is non-empty, and otherwise the member's nickname.
            helper.setText(R.id.c_nickname, if (memberRemarks!!.isEmpty()) model.optString("nickname") else memberRemarks)

            val textSetManage = helper.getTextView(R.id.text_set_manage)
            // Only the label changes with is_manage; both branches set the same background.
            if (model.optInt("is_manage") == 0) {
                textSetManage.text = "设为管理"
                textSetManage.setBackgroundResource(R.drawable.base_radius_frame_2971ff_6)
            } else {
                textSetManage.text = "取消管理"
                textSetManage.setBackgroundResource(R.drawable.base_radius_frame_2971ff_6)
            }

            val textKickOut = helper.getTextView(R.id.text_kick_out)
            val isSelf = model.optInt("isSelf")
            val isEstablish = model.optInt("is_establish")
            // Both action buttons are hidden on the viewer's own row and on rows with is_establish
            // set to 1.
            if (isSelf == 1 || isEstablish == 1) {
                textSetManage.visibility = View.GONE
                textKickOut.visibility = View.GONE
            } else {
                textSetManage.visibility = View.VISIBLE
                textKickOut.visibility = View.VISIBLE
            }

            // The divider is hidden only on the last row; setMemberList rebinds the old last row
            // after appending so this stays correct.
            if (position == data.size - 1) {
                helper.setVisibility(R.id.v_line, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.v_line, View.VISIBLE)
            }
        }
    }

}
