/*
 * A bottom sheet that lists TypeBean titles in a RecyclerView. When a row's tv_name view is
 * tapped, it passes that row's item to the OnClick callback and dismisses. initView builds the
 * adapter, and setDataList depends on it, because mAdapter stays null until then. The adapter
 * hides the divider under the last row only. There is no separate confirm step: a single tap both
 * picks an item and closes the dialog.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.friends.R
import com.wt.friends.bean.TypeBean
import com.wt.friends.pro.ProDialog

import kotlinx.android.synthetic.main.dialog_list_recyc.*

class ListDialog2(context: Context?, private val onClick: OnClick?) : ProDialog(context) {
    var mContext: Context? = context
    private var mAdapter: ItemAdapter? = null

    // This only forwards to the base class, so the inherited behavior stays unchanged.
    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initWindow() {
        val window = window!!
        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        window.setGravity(Gravity.BOTTOM)
    }

    override fun initData() {

    }

    override fun initView() {
        initRecyclerView()
    }

    fun initRecyclerView() {
        // A LinearLayoutManager with its defaults stacks the rows vertically, one per line, in
        // list order.
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = ItemAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // This fires for child views registered in setItemChildListener. The id check limits the
        // action to tv_name, and the item is looked up by position in the adapter's current data.
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val item = mAdapter!!.data[position]
            if (childView.id == R.id.tv_name) {
                if (onClick != null) {
                    onClick.click(item)
                }
                // The dialog is dismissed even when no callback was supplied, so a tap on a name
                // always closes the list.
                dismiss()
            }
        }
    }

    fun setTipsTitle(tipsTitle: String) {
        text_tips_title.text = tipsTitle
    }

    fun setTipsTitle(tipsTitle: String, color: Int) {
        text_tips_title.text = tipsTitle
        text_tips_title.setTextColor(color)
    }

    // The list is handed to the adapter that initView created. Calling this before initView throws
    // on the null mAdapter.
    fun setDataList(list: List<TypeBean>) {
        mAdapter!!.setData(list)
    }

    override fun onViewClick(v: View) {

    }

    // Like the override above, this only forwards to the base class.
    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_list_recyc
    }

    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<TypeBean>(recyclerView, R.layout.dialog_list_recyc_item) {
        protected override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.tv_name)
        }

        /**
         * Each row's title is bound and its divider toggled. With three items, rows 0 and 1 show
         * vLine, while row 2, the last, hides it with GONE so it takes no space.
         */
        protected override fun fillData(helper: BGAViewHolderHelper, position: Int, model: TypeBean) {
            helper.setText(R.id.tvContent, model.title)
            if (position == this.mData.size - 1) {
                helper.setVisibility(R.id.vLine, View.GONE)
            } else {
                helper.setVisibility(R.id.vLine, View.VISIBLE)
            }
        }
    }

    interface OnClick {
        fun click(typeBean: TypeBean)
    }
}
