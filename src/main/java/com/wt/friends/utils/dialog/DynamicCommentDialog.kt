/*
 * Shows a bottom sheet that lists comments in a RecyclerView and sends taps to one IClickListener
 * supplied by the host. initView builds the list and its adapter. The host then fills the list
 * through setCommentDataList, addMoreCommentDataList and setFirstCommentItem, and updates the
 * count label. Header taps (refresh, reply) and row-child taps (delete, title, like) all go out
 * through the listener. Only the close button is handled inside the dialog.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProAct
import com.wt.friends.pro.ProDialog
import com.wt.friends.ui.circle.adapter.DynamicCommentAdapter
import kotlinx.android.synthetic.main.dynamic_comment_bottom_sheet.*
import org.json.JSONException
import org.json.JSONObject

class DynamicCommentDialog(context: Context?) : ProDialog(context!!) {

    var mAct: ProAct
    var mCommentAdapter: DynamicCommentAdapter? = null
    private var mListener: IClickListener? = null

    init {
        // The context must be a ProAct because the adapter needs it. Any other context throws
        // ClassCastException here, and a null one already fails at context!! in the superclass
        // call.
        mAct = context as ProAct
    }

    interface IClickListener {
        fun onRefreshClick()
        fun onDeleteClick(obj: JSONObject)
        fun onCommentClick(obj: JSONObject?)
        fun onFabulousClick(position: Int, obj: JSONObject)
    }

    override fun initLayoutId(): Int = R.layout.dynamic_comment_bottom_sheet

    override fun initWindow() {
        val params = window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        // Integer division runs first, so a value of 1921 gives 1921 / 5 = 384, then 384 * 4 =
        // 1536: about four fifths, truncated.
        params.height = Apps.getPhoneHeight() / 5 * 4

        window!!.attributes = params
        window!!.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {
        initRecyclerView()
        setOnClickListener(R.id.refresh_layout)
        setOnClickListener(R.id.imgClose)
        setOnClickListener(R.id.mtvReply)
    }

    override fun onViewClick(v: View?) {
        when (v!!.id) {
            R.id.imgClose -> dismiss()
            R.id.refresh_layout -> {
                mListener?.onRefreshClick()
            }
            R.id.mtvReply -> {
                mListener?.onCommentClick(null)
            }
        }
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        mCommentAdapter = DynamicCommentAdapter(recyclerView, mAct)
        recyclerView.adapter = mCommentAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Taps on row children look up that row's JSON item by adapter position. The title tap
        // passes null to onCommentClick, the same as the reply bar, not the tapped item.
        mCommentAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mCommentAdapter!!.getItem(position)
            when (view.id) {
                R.id.btn_delete -> {
                    mListener?.onDeleteClick(item)
                }
                R.id.text_comment_title -> {
                    mListener?.onCommentClick(null)
                }
                R.id.btn_fabulous -> {
                    mListener?.onFabulousClick(position, item)
                }
            }
        }
    }

    fun setClickListener(listener: IClickListener) {
        mListener = listener
    }

    @Throws(JSONException::class)
    fun setFirstCommentItem(obj: JSONObject) {
        obj.put("itemType", 1)
        mCommentAdapter!!.addFirstItem(obj)
    }

    fun setCommentDataList(commentList: List<JSONObject>) {
        mCommentAdapter!!.setData(commentList)
    }

    /**
     * Counts the rows the adapter's data holds right now. The overload below shows a count
     * supplied by the caller instead.
     */
    fun setCommentCount() {
        text_count.text = "${mCommentAdapter!!.data.size}条评论"
    }

    fun setCommentCount(count: Int) {
        text_count.text = "${count}条评论"
    }

    fun setReplyHint(hint: String) {
        text_reply.hint = hint
    }

    fun addMoreCommentDataList(commentList: List<JSONObject>) {
        mCommentAdapter!!.addMoreData(commentList)
    }

    override fun initData() {

    }
}
