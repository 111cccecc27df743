/*
 * Shows comments in a bottom sheet that is as wide as the screen and four-fifths of its height,
 * and forwards taps to an IClickListener. The owner registers the listener with setClickListener,
 * fills the list with setCommentDataList and addMoreCommentDataList, and updates the heading with
 * setCommentCount or setReplyHint. Refresh, reply and per-row taps go to the listener; the back
 * image dismisses.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProAct
import com.wt.friends.pro.ProDialog
import com.wt.friends.ui.activities.adapter.ActivityCommentAdapter
import org.json.JSONObject

/**
 * A null context throws here, and one that is not a ProAct makes the cast to mAct throw.
 */
class ActivityCommentDialog(context: Context?) : ProDialog(context!!) {

    private var mListener: IClickListener? = null

    private val mAct = context as ProAct

    var mCommentAdapter: ActivityCommentAdapter? = null

    override fun initLayoutId(): Int {
        return R.layout.dynamic_comment_bottom_sheet
    }

    override fun initWindow() {
        val window = this.window!!
        val params = window.attributes

        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Divides before multiplying, so a 2340-pixel screen gives 468 * 4 = 1872.
        params.height = Apps.getPhoneHeight() / 5 * 4

        this.window!!.attributes = params
        this.window!!.setGravity(Gravity.BOTTOM)
    }

    /**
     * Creates mCommentAdapter, so the data and count setters that dereference it with !! throw if
     * called before this has run.
     */
    override fun initView() {
        initRecyclerView()
        setOnClickListener(R.id.refresh_layout)
        setOnClickListener(R.id.img_backs)
        setOnClickListener(R.id.text_reply)
    }

    override fun initData() {

    }

    override fun onViewClick(v: View?) {
        when (v!!.id) {
            R.id.img_backs -> {
                dismiss()
            }

            R.id.refresh_layout -> {
                mListener?.onRefreshClick()
            }

            R.id.text_reply -> {
                // Passes null in place of a row, unlike the per-row reply tap.
                mListener?.onCommentClick(null)
            }


        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = LinearLayoutManager(context)
        mCommentAdapter = ActivityCommentAdapter(findViewById<RecyclerView>(R.id.recyclerView), mAct)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCommentAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // Replies are tapped in their comment's nested list, so the row is read from the list tapped.
        mCommentAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val obj = ((parent as RecyclerView).adapter as ActivityCommentAdapter).getItem(position)
            when (view.id) {
                2131230924 -> {
                    mListener?.onCommentClick(obj)
                }

                R.id.text_delete -> {
                    mListener?.onDeleteClick(obj)
                }

                R.id.layoutFabulous -> {
                    // position indexes the list that was tapped, so for a reply it is not an index
                    // into the outer list.
                    mListener?.onFabulousClick(position, obj)
                }
            }
        }

    }

    fun setClickListener(listener: IClickListener) {
        mListener = listener
    }

    fun setCommentDataList(commentList: List<JSONObject>) {
        mCommentAdapter!!.setData(commentList)
    }
    fun setCommentCount() {
        // Counts only the rows loaded into the adapter; the overload below takes an explicit
        // total.
        findViewById<BoldTextView>(R.id.text_count).text = "${mCommentAdapter!!.data.size}条评论"
    }

    fun setCommentCount(count:Int){
        findViewById<BoldTextView>(R.id.text_count).text = "${count}条评论"
    }
    fun setReplyHint(hint:String){
        findViewById<MediumTextView>(R.id.text_reply).hint = hint
    }


    fun addMoreCommentDataList(commentList: List<JSONObject>) {
        // Appends to the rows already shown, while setCommentDataList replaces them.
        mCommentAdapter!!.addMoreData(commentList)
    }


    interface IClickListener {
        fun onCommentClick(obj: JSONObject?)
        fun onFabulousClick(position: Int, obj: JSONObject)
        fun onDeleteClick(obj: JSONObject)
        fun onRefreshClick()
    }
}
