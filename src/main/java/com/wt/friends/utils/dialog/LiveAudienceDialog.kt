/*
 * A bottom sheet listing audience entries held as JSONObjects. Each entry shows an avatar loaded
 * from its "avatar" field and a name from its "name" field. The sheet's height is two thirds of
 * the phone height, and an empty list swaps the RecyclerView out for an empty-state layout.
 * Tapping a registered tv_name child passes the row's JSONObject to OnClick and dismisses the
 * dialog. The btnClose view dismisses without a callback. setDataList uses the adapter created in
 * initView, so initView must run first.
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

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProDialog

import kotlinx.android.synthetic.main.dialog_live_audience.*

import org.json.JSONObject

class LiveAudienceDialog(context: Context?, private val onClick: OnClick?) : ProDialog(context) {
    var mContext: Context? = context
    private var mAdapter: ItemAdapter? = null

    override fun initWindow() {
        val window = window!!
        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // The division happens before the multiplication in integer math. A height of 1920 gives
        // 1920 / 3 = 640, then 1280. A height of 2000 gives 666 * 2 = 1332.
        layoutParams.height = Apps.getPhoneHeight() / 3 * 2
        window.attributes = layoutParams
        window.setGravity(Gravity.BOTTOM)
    }

    override fun initData() {

    }

    override fun initView() {
        // The close button is registered here so that onViewClick can dismiss the dialog through
        // it.
        setOnClickListener(R.id.btnClose)
        initRecyclerView()
    }

    fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = ItemAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val item = mAdapter!!.data[position]
            if (childView.id == R.id.tv_name) {
                if (this@LiveAudienceDialog.onClick != null) {
                    this@LiveAudienceDialog.onClick.click(item)
                }
                // The dialog closes whether or not a callback was given.
                dismiss()
            }
        }
    }

    fun setDataList(list: List<JSONObject>) {
        // An empty list only toggles visibility: the adapter keeps any earlier data, hidden behind
        // emptyLayout. A non-empty list shows the rows and replaces the adapter's data.
        if (list.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyLayout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyLayout.visibility = View.GONE
            mAdapter!!.setData(list)
        }
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnClose -> {
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_live_audience
    }

    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.dialog_live_audience_item) {

        protected override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.tv_name)
        }

        protected override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val ivHead = helper.getImageView(R.id.ivHead)
            // optString returns a default instead of throwing when a key is missing, so a row
            // without "avatar" or "name" still binds. default_head is the placeholder image passed
            // to the loader.
            ImageUtil.getInstance().loadImage(mContext, ivHead, model.optString("avatar"), R.drawable.default_head)

            helper.setText(R.id.tvName, model.optString("name"))

            // The last row uses INVISIBLE rather than GONE, so its divider keeps its space while
            // hidden. All earlier rows show the divider.
            if (position == this.mData.size - 1) {
                helper.setVisibility(R.id.vLine, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.vLine, View.VISIBLE)
            }
        }
    }

    interface OnClick {
        fun click(obj: JSONObject)
    }
}
