/*
 * Shows a server list of circles, lets the user tick one or more, and hands the ticked ones back
 * to the caller. On start, on search and on pull-to-refresh, loadDataAction posts uid, token and
 * an optional title keyword. setDataList then marks each returned item's isSelect from the
 * comma-separated circleIds extra and locks the item matching circleId. Taps on a row's check area
 * flip isSelect on the adapter's own JSONObject. The confirm button gathers every ticked item into
 * a JSON string under "selectArray" and finishes with result code 10001, so the adapter's data is
 * the only selection state.
 */
package com.wt.friends.ui.circle.act

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumButton
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DynamicReleaseCircleAct : ProAct() {
    var mCircleAdapter: CircleAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_dynamic_release_circle
    }

    override fun initView() {
        setTitle("选择圈子发布")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<MediumButton>(R.id.text_confirm).setOnClickListener(View.OnClickListener {
            if (selectCircleList.length() == 0) {
                showToast("请选择圈子")
                return@OnClickListener
            }
            // The incoming intent and its extras are reused, so the caller gets back its own
            // extras plus selectArray.
            val bundle = intent.extras
            bundle!!.putString("selectArray", selectCircleList.toString())
            intent.putExtras(bundle)
            setResult(10001, intent)
            finish()
        })
        findViewById<MediumTextView>(R.id.text_search).setOnClickListener(View.OnClickListener {
            showLoading("")
            loadDataAction()
        })
    }

    override fun initData() {
        showLoading("")
        loadDataAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener({
            loadDataAction()
        })
        // No further fetch happens here; the whole list arrives in one request, so after one
        // second the footer just reports that there is no more data.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener({
            Handler().postDelayed({
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }, 1000)
        })
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(context))
        mCircleAdapter = CircleAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mCircleAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        mCircleAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View, position: Int) {
                val item: JSONObject = mCircleAdapter!!.getItem(position)
                when (childView.getId()) {
                    R.id.check_layout -> {
                        // Only setDataList adds the isEnable key, and always as false, so the
                        // circle matching circleId can never be toggled.
                        if (item.has("isEnable")) return
                        // Flipping the flag inside the adapter's JSONObject is what
                        // selectCircleList later reads; no separate selection list is kept.
                        item.put("isSelect", !item.optBoolean("isSelect"))
                        mCircleAdapter!!.notifyItemChanged(position)
                    }
                }
            }
        })
    }

    /**
     * Yields "" when there are no extras or no circleId key; setDataList treats "" as "nothing to
     * lock".
     */
    private val circleId: String?
        private get() {
            if (intent.extras == null) return ""
            return if (intent.extras!!.getString("circleId") == null) "" else intent.extras!!.getString("circleId")
        }
    private val defaultIds: String?
        private get() {
            if (intent.extras == null) return ""
            return intent.extras!!.getString("circleIds", "")
        }
    val searchKeyWords: String
        get() = findViewById<MediumEditView>(R.id.edit_title).getText().toString().trim()
    /**
     * Rebuilt from the adapter data on every access, keeping list order, so it always reflects the
     * current ticks.
     */
    private val selectCircleList: JSONArray
        private get() {
            val array = JSONArray()
            for (i in mCircleAdapter!!.data) {
                if (i.optBoolean("isSelect")) {
                    array.put(i)
                }
            }
            return array
        }

    @Throws(JSONException::class)
    private fun setDataList(dataObj: JSONObject) {
        val code = dataObj.optInt("code")
        // getJSONArray throws JSONException when "data" is absent, even before the code check
        // runs.
        val dataArray = dataObj.getJSONArray("data")
        // Splitting "" gives [""], which is why empty entries are skipped below. Example: "3,7"
        // gives ["3","7"], and the items with id 3 and 7 start ticked.
        val defaultIds = defaultIds!!.split(",")//默认被选中的圈子集
        if (code == 200) {
            val list = ArrayList<JSONObject>()
            for (i in 0 until dataArray.length()) {
                val product = dataArray.optJSONObject(i)
                product.put("isSelect", false)
                for (j in defaultIds) {
                    if (j.isNotEmpty() && j.toInt() == product.optInt("id")) {
                        product.put("isSelect", true)
                    }
                }
                list.add(product)
            }
            // Only the first item whose id equals circleId is locked. If that id is also in
            // circleIds, it keeps isSelect true, so it is still returned on confirm.
            if (circleId!!.length > 0) {
                for (i in list.iterator()) {
                    if (circleId!!.toInt() == i.optInt("id")) {
                        i.put("isEnable", false)
                        break
                    }
                }
            }
            // The whole list is replaced, so ticks made before a search or refresh are lost and
            // the defaults are applied again.
            mCircleAdapter!!.setData(list)
        }
    }

    private fun loadDataAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        // A blank, trimmed keyword leaves out title, so the unfiltered list is requested.
        if (searchKeyWords.length > 0) params.put("title", searchKeyWords)
        onPostRequestAction(HttpUrls.CIRCLE_ALL_LIST_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                setDataList(jsonObject!!)
            }

            // On error the current list stays as it was; onRequestFinish still stops the refresh
            // spinner.
            override fun onRequestError(response: JSONObject?) {}
            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        })
    }

    /**
     * Child clicks are wired for layout_more and check_layout, but the activity's listener reacts
     * only to check_layout.
     */
    class CircleAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_dynamic_release_circle) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.layout_more)
            helper.setItemChildClickListener(R.id.check_layout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val img = helper.getImageView(R.id.img)
            ImageUtil.getInstance().loadImage(mContext, img, model.optString("img"))
            helper.setText(R.id.text_name, model.optString("title"))
            helper.setText(R.id.text_userNum, "圈内老友：" + model.optString("user_num") + "位")
            val imgCheck = helper.getImageView(R.id.img_check)
            // The label is reset on every bind because rows are recycled and a previous bind may
            // have set it to "不能选择".
            helper.setText(R.id.text_check, "未选择")
            // Without isEnable the row is a plain checkbox. With isEnable false, the disabled icon
            // and "不能选择" are shown whatever isSelect holds.
            if (model.has("isEnable")) {
                if (model.optBoolean("isEnable")) {
                    if (model.optBoolean("isSelect")) {
                        helper.setVisibility(R.id.text_check, View.INVISIBLE)
                        imgCheck.setImageResource(R.mipmap.pic_checkbox_radius_select)
                    } else {
                        helper.setVisibility(R.id.text_check, View.VISIBLE)
                        imgCheck.setImageResource(R.mipmap.pic_checkbox_radius_normal)
                    }
                } else {
                    helper.setVisibility(R.id.text_check, View.VISIBLE)
                    helper.setText(R.id.text_check, "不能选择")
                    imgCheck.setImageResource(R.mipmap.pic_checkbox_radius_unenable)
                }
            } else {
                if (model.optBoolean("isSelect")) {
                    helper.setVisibility(R.id.text_check, View.INVISIBLE)
                    imgCheck.setImageResource(R.mipmap.pic_checkbox_radius_select)
                } else {
                    helper.setVisibility(R.id.text_check, View.VISIBLE)
                    imgCheck.setImageResource(R.mipmap.pic_checkbox_radius_normal)
                }
            }
            // The divider is hidden under the last row only.
            if (position == mData.size - 1) {
                helper.setVisibility(R.id.v_line, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.v_line, View.VISIBLE)
            }
        }
    }
}
