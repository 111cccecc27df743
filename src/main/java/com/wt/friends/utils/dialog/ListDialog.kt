/*
 * A bottom sheet that shows TypeBean items on a non-cyclic wheel picker and reports the chosen
 * index and item to an OnClick callback when the commit view is pressed. The wheel's selection
 * listener keeps mSelectPosition in step with scrolling, and setCurrentPosition sets it directly.
 * setDataList pulls it back to 0 when the new list is too short to hold it. initView must run
 * before setDataList, because initView creates mList, which setDataList clears and fills. Both the
 * close view and the commit view dismiss the dialog.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.wt.friends.R
import com.wt.friends.bean.TypeBean
import com.wt.friends.pro.ProDialog

import kotlinx.android.synthetic.main.dialog_list.*

class ListDialog(context: Context?, click: OnClick) : ProDialog(context) {

    private val onClick: OnClick? = click
    // This is the backing list handed to the wheel adapter. It stays null until initView runs.
    private var mList: ArrayList<TypeBean>? = null
    // Index of the wheel row currently chosen. For example, after scrolling to the third row it
    // holds 2.
    private var mSelectPosition = 0

    override fun initWindow() {
        val window = window!!
        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        window.setGravity(Gravity.BOTTOM)
    }

    override fun initView() {

        mList = ArrayList()

        wheelView.isCyclic = false  //不循环滚动
        wheelView.lineSpacingMultiplier = 2.5f//行间距
        wheelView.setTextXOffset(40)

        wheelView.setTextColorOut(Color.parseColor("#999999"))
        wheelView.setTextColorCenter(Color.parseColor("#2679C5"))
        // The divider color is fully transparent, so no divider lines are drawn around the centre
        // row.
        wheelView.setDividerColor(Color.parseColor("#00000000"))
        wheelView.setTextSize(25f)
        wheelView.setItemsVisibleCount(5)
        // The listener overwrites the stored index on every scroll, so commit always reads the row
        // the wheel last settled on.
        wheelView.setOnItemSelectedListener {
            mSelectPosition = it
        }
    }

    fun setTipsTitle(tipsTitle: String) {
        text_tips_title.text = tipsTitle
    }

    fun setTipsTitle(tipsTitle: String, color: Int) {
        text_tips_title.text = tipsTitle
        text_tips_title.setTextColor(color)
    }

    // The stored index is set before the wheel moves, because commit reads the stored value. A
    // later setDataList resets it to 0 if it lies past the end of the list being loaded.
    fun setCurrentPosition(position: Int) {
        this.mSelectPosition = position
        wheelView.setCurrentItem(position)
    }

    // Refills the same list and installs a new adapter. mSelectPosition is reset to 0 if it falls
    // outside the new list.
    fun setDataList(list: List<TypeBean>?) {
        // The non-null assertions throw if initView has not run yet, or if list is null.
        mList!!.clear()
        mList!!.addAll(list!!)
        wheelView.adapter = ArrayWheelAdapter<TypeBean>(mList!!)
        if (mSelectPosition >= mList!!.size) {
            mSelectPosition = 0
            wheelView.setCurrentItem(0)
        }
    }

    override fun initData() {
        setOnClickListener(R.id.iv_close)
        setOnClickListener(R.id.commit)
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.iv_close -> {
                dismiss()
            }
            R.id.commit -> {
                // Passes the index together with its item; with no item there (an empty list),
                // nothing is passed.
                mList!!.getOrNull(mSelectPosition)?.let { onClick?.click(mSelectPosition, it) }
                dismiss()
            }
        }
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_list
    }

    interface OnClick {
        fun click(position: Int, type: TypeBean)
    }
}
