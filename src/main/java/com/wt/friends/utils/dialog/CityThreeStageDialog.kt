/*
 * Shows a bottom dialog with three linked wheels for picking a three-level choice from nested
 * JSON, where each object has "id", "name" and a "children" array for the next level. setDataList
 * fills the first wheel, and each fill cascades down: it sets the next wheel to the children of
 * the selected item at index 0. Scrolling wheel 1 rebuilds wheels 2 and 3, and scrolling wheel 2
 * rebuilds wheel 3 only. On confirm, the JSON objects under the three wheels' current items go to
 * OnClick, and the dialog closes.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.interfaces.IPickerViewData
import com.contrarywind.view.WheelView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProBean
import com.wt.friends.pro.ProDialog
import kotlinx.android.synthetic.main.dialog_city_three_stage.*
import org.json.JSONObject

class CityThreeStageDialog(context: Context, private val onClick: OnClick) : ProDialog(context) {

    /**
     * Copy of the top-level list last given to setDataList; it is created on first use and cleared
     * and refilled on each call.
     */
    private var mDataList: ArrayList<JSONObject>? = null

    interface OnClick {
        /**
         * Receives the original JSON objects behind the selected item of each level, first to
         * third.
         */
        fun onConfirmClick(oneObj: JSONObject, twoObj: JSONObject, threeObj: JSONObject)
    }

    override fun initWindow() {
        val attrs = window!!.attributes
        attrs.width = RelativeLayout.LayoutParams.MATCH_PARENT
        // The dialog takes the full width and a third of the phone height, set by
        // Apps.getPhoneHeight(), and sits at the bottom.
        attrs.height = Apps.getPhoneHeight() / 3
        window!!.attributes = attrs
        val gravity = Gravity.BOTTOM
        window!!.setGravity(gravity)
    }

    override fun initView() {
        initOneWheelView()
        initTwoWheelView()
        initThreeWheelView()
    }

    fun initOneWheelView() {
        wheelView1.setCyclic(false)
        wheelView1.setLineSpacingMultiplier(3.5f)
        wheelView1.setTextColorOut(Color.parseColor("#999999"))
        wheelView1.setTextColorCenter(Color.parseColor("#2C89F0"))
        wheelView1.setDividerColor(Color.parseColor("#00000000"))
        wheelView1.setDividerType(WheelView.DividerType.FILL)
        wheelView1.setTextSize(14f)
        wheelView1.setItemsVisibleCount(5)
        wheelView1.setTextXOffset(40)
        // Scrolling the first wheel rebuilds the second wheel from the picked item's "children".
        // setTwoDataList then also resets the third wheel, so both lower levels go back to their
        // first entries.
        wheelView1.setOnItemSelectedListener { index ->
            val item = wheelView1.adapter.getItem(index) as ItemBean
            // Every item built in this dialog gets its obj set, so the non-null assertion holds
            // for adapters filled here; "children" must be present, since a null array would fail
            // at length().
            val obj = item.obj!!
            val twoList = obj.optJSONArray("children")
            val mList = ArrayList<ItemBean>()
            for (i in 0 until twoList.length()) {
                val jsonObject = twoList.optJSONObject(i)
                val itemBean = ItemBean()
                itemBean.id = jsonObject.optInt("id")
                itemBean.title = jsonObject.optString("name")
                itemBean.obj = jsonObject
                mList.add(itemBean)
            }
            setTwoDataList(mList, 0)
        }
    }

    fun initTwoWheelView() {
        wheelView2.setCyclic(false)
        wheelView2.setLineSpacingMultiplier(3.5f)
        wheelView2.setTextColorOut(Color.parseColor("#999999"))
        wheelView2.setTextColorCenter(Color.parseColor("#2C89F0"))
        wheelView2.setDividerColor(Color.parseColor("#00000000"))
        wheelView2.setDividerType(WheelView.DividerType.FILL)
        wheelView2.setTextSize(14f)
        wheelView2.setItemsVisibleCount(5)
        wheelView2.setTextXOffset(40)
        wheelView2.setAlphaGradient(true)
        wheelView2.setOnItemSelectedListener { index ->
            val item = wheelView2.adapter.getItem(index) as ItemBean
            val obj = item.obj!!
            val twoList = obj.optJSONArray("children")
            val mList = ArrayList<ItemBean>()
            for (i in 0 until twoList.length()) {
                val jsonObject = twoList.optJSONObject(i)
                val itemBean = ItemBean()
                itemBean.id = jsonObject.optInt("id")
                itemBean.title = jsonObject.optString("name")
                itemBean.obj = jsonObject
                mList.add(itemBean)
            }
            // Only the third wheel changes here; the first wheel's selection is kept.
            setThreeDataList(mList, 0)
        }
    }

    fun initThreeWheelView() {
        wheelView3.setCyclic(false)
        wheelView3.setLineSpacingMultiplier(3.5f)
        wheelView3.setTextColorOut(Color.parseColor("#999999"))
        wheelView3.setTextColorCenter(Color.parseColor("#2C89F0"))
        wheelView3.setDividerColor(Color.parseColor("#00000000"))
        wheelView3.setDividerType(WheelView.DividerType.FILL)
        wheelView3.setTextSize(14f)
        wheelView3.setItemsVisibleCount(5)
        wheelView3.setTextXOffset(40)
        wheelView3.setAlphaGradient(true)
        // No work on selection; confirm reads wheelView3.currentItem directly.
        wheelView3.setOnItemSelectedListener { index -> }
    }

    /**
     * 设置提示标题
     */
    fun setTipsTitle(tipsTitle: String) {
        textTitle.text = tipsTitle
    }

    /**
     * 设置提示标题及颜色
     */
    fun setTipsTitle(tipsTitle: String, color: Int) {
        textTitle.text = tipsTitle
        textTitle.setTextColor(color)
    }

    /**
     * position must be a valid index into list, because setOneDataList reads list[position]. For
     * example, setDataList(provinces, 2) selects provinces[2], shows its children with the first
     * one selected, and shows that child's children with the first one selected.
     */
    fun setDataList(list: List<JSONObject>, position: Int) {
        if (mDataList == null) {
            mDataList = ArrayList()
        }
        mDataList!!.clear()
        mDataList!!.addAll(list)

        val itemList = ArrayList<ItemBean>()
        for (item in list) {
            val itemBean = ItemBean()
            // A missing "id" becomes 0 and a missing "name" becomes an empty title, because optInt
            // and optString are used.
            itemBean.id = item.optInt("id")
            itemBean.title = item.optString("name")
            itemBean.obj = item
            itemList.add(itemBean)
        }
        setOneDataList(itemList, position)
    }

    fun setOneDataList(list: List<ItemBean>, position: Int) {
        wheelView1.adapter = ArrayWheelAdapter(list)
        wheelView1.currentItem = position

        //通动选择框 更新 二级列表
        val item = list[position]
        val obj = item.obj!!
        val twoList = obj.optJSONArray("children")
        val itemList = ArrayList<ItemBean>()
        for (i in 0 until twoList.length()) {
            val twoItem = twoList.optJSONObject(i)
            val itemBean = ItemBean()
            itemBean.id = twoItem.optInt("id")
            itemBean.title = twoItem.optString("name")
            itemBean.obj = twoItem
            itemList.add(itemBean)
        }
        setTwoDataList(itemList, 0)
    }

    fun setTwoDataList(list: ArrayList<ItemBean>, position: Int) {
        wheelView2.adapter = ArrayWheelAdapter(list)
        wheelView2.currentItem = position

        //通动选择框 更新 三级列表
        val item = list[position]
        val obj = item.obj!!
        val threeList = obj.optJSONArray("children")
        val itemList = ArrayList<ItemBean>()
        for (i in 0 until threeList.length()) {
            val threeItem = threeList.optJSONObject(i)
            val itemBean = ItemBean()
            itemBean.id = threeItem.optInt("id")
            itemBean.title = threeItem.optString("name")
            itemBean.obj = threeItem
            itemList.add(itemBean)
        }
        setThreeDataList(itemList, 0)
    }

    fun setThreeDataList(list: ArrayList<ItemBean>, position: Int) {
        wheelView3.adapter = ArrayWheelAdapter(list)
        wheelView3.currentItem = position
    }

    override fun initData() {
        setOnClickListener(R.id.btnCancel)
        setOnClickListener(R.id.btnConfirm)
    }

    override fun initLayoutId(): Int = R.layout.dialog_city_three_stage

    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> {
                dismiss()
            }
            R.id.btnConfirm -> {
                val item1 =
                    wheelView1.adapter.getItem(wheelView1.currentItem) as ItemBean
                val obj1 = item1.obj!!

                val item2 =
                    wheelView2.adapter.getItem(wheelView2.currentItem) as ItemBean
                val obj2 = item2.obj!!

                val item3 =
                    wheelView3.adapter.getItem(wheelView3.currentItem) as? ItemBean ?: return
                val obj3 = item3.obj!!

                // The listener is called before dismiss, so it sees the selection while the dialog
                // is still showing.
                onClick.onConfirmClick(obj1, obj2, obj3)
                dismiss()
            }
        }
    }

    class ItemBean : ProBean(), IPickerViewData {
        var id = 0
        var title = ""
        var obj: JSONObject? = null

        /**
         * ArrayWheelAdapter shows this text for items that implement IPickerViewData, so the
         * wheels display title.
         */
        override fun getPickerViewText(): String {
            return title
        }
    }
}
