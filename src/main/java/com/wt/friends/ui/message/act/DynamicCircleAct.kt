/*
 * Lets the user pick one circle from a server-loaded list and return its id to the screen that
 * opened this one. Both initData and the search button call loadDataAction. That call posts uid,
 * token, an optional title keyword and the friend id taken from the launching intent. The success
 * callback passes the response to setDataList, which rebuilds the rows as JSON objects carrying an
 * isSelect flag and resets link_id. Tapping a row's check area toggles that row and clears all
 * others, so link_id always holds the selected row's id or 0. Confirm returns link_id with result
 * code 10001, but only when it is non-zero.
 */
package com.wt.friends.ui.message.act

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import org.json.JSONObject

class DynamicCircleAct: ProAct() {

    var mCircleAdapter: CircleAdapter? = null
    /**
     * Id of the single selected row, with 0 meaning none is selected. The confirm button refuses
     * to finish while it is 0.
     */
    var link_id: Int = 0
    /**
     * While empty, no title filter is sent. Only the search button sets it, so pull-to-refresh
     * reuses the last search.
     */
    var mKeywords: String = ""

    override fun initView() {
        setTitle("选择圈子")
        setBackText("返回", Color.parseColor("#1A1D2C"))
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        loadDataAction()
    }

    override fun initListener() {
        findViewById<MediumButton>(R.id.text_confirm).setOnClickListener {
            if (link_id == 0) {
                showToast("请选择圈子")
            } else {
                var intent = Intent()
                intent.putExtra("link_id", link_id)
                setResult(10001, intent)
                finish()
            }
        }
        findViewById<MediumTextView>(R.id.text_search).setOnClickListener {
            // Trimming makes whitespace-only input count as empty, which removes the filter on the
            // next load.
            mKeywords = findViewById<MediumEditView>(R.id.edit_title).text.toString().trim()
            showLoading("")
            loadDataAction()
        }
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(true)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadDataAction()
        }
        // Load more never requests another page. After one second it only marks the list as having
        // no more data.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            Handler().postDelayed(Runnable {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
            }, 1000)
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mCircleAdapter = CircleAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mCircleAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        // Clicks arrive from both group_layout and check_layout, but only check_layout changes the
        // selection.
        mCircleAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            var obj = mCircleAdapter!!.getItem(position)
            if (childView!!.id == R.id.check_layout) {
                // Single choice: the tapped row flips and every other row is forced to false.
                // Example: row 2 is selected and the user taps row 2, so link_id becomes 0 and
                // nothing is selected. If the user taps row 0 instead, link_id takes row 0's id
                // and row 2 is cleared.
                for (i in 0 until mCircleAdapter!!.data.size) {
                    if (position == i) {
                        if (!obj!!.optBoolean("isSelect")) {
                            link_id = obj!!.optInt("id")
                        } else {
                            link_id = 0
                        }
                        obj!!.put("isSelect", !obj!!.optBoolean("isSelect"))
                    } else {
                        mCircleAdapter!!.data[i]!!.put("isSelect", false)
                    }
                }
                // A full redraw is used because up to two rows can change their check image in one
                // tap.
                mCircleAdapter!!.notifyDataSetChanged()
            }
        }
    }

    private fun getFriendId(): String {
        // If the extras or the key are missing, the result is an empty string, which is still sent
        // as to_uid.
        var bundle = intent.extras ?: return ""
        return bundle.getString("friendId", "")
    }

    /**
     * Expects a "data" array, and getJSONArray throws if it is absent. The server fields img,
     * title and user_num are copied under the keys the adapter reads.
     */
    private fun setDataList(obj: JSONObject) {
        var jsonArray = obj.getJSONArray("data")
        var dataList = ArrayList<JSONObject>()
        link_id = 0
        for (i in 0 until jsonArray.length()) {
            var jsonObject = JSONObject()
            jsonObject.put("id", jsonArray.optJSONObject(i).optInt("id"))
            jsonObject.put("headerUrl", jsonArray.optJSONObject(i).optString("img"))
            jsonObject.put("nickname", jsonArray.optJSONObject(i).optString("title"))
            jsonObject.put("count", jsonArray.optJSONObject(i).optString("user_num"))
            // Every reload starts with no row marked selected. link_id is cleared above to match.
            jsonObject.put("isSelect", false)
            dataList.add(jsonObject)
        }
        mCircleAdapter!!.setData(dataList)
    }

    private fun loadDataAction() {
        val params = HttpParams()
        params.put("uid", getUid())
        params.put("token", getToken())
        if (mKeywords.length>0) {
            params.put("title", mKeywords)
        }
        params.put("to_uid", getFriendId())
        // The refresh spinner is stopped in onRequestFinish. The error callback does nothing, so
        // the current list stays as it is.
        onPostRequestAction(HttpUrls.JOIN_LIST_URL, params, object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                setDataList(jsonObject!!)
            }

            override fun onRequestFinish() {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

            override fun onRequestError(response: JSONObject?) {

            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_dynamic_release_circle
    }

    /**
     * Each row is a JSONObject built by setDataList, and its isSelect flag decides which check
     * state is drawn.
     */
    class CircleAdapter(recyclerView: RecyclerView): BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_dynamic_release_circle) {
        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            helper!!.setItemChildClickListener(R.id.group_layout)
            helper!!.setItemChildClickListener(R.id.check_layout)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: JSONObject?) {
            ImageUtil.getInstance().loadImage(mContext, helper!!.getImageView(R.id.image_icon), model!!.optString("headerUrl"))
            helper.setText(R.id.text_title, model.optString("nickname"))
            helper.setText(R.id.text_count, "圈内老友：" + model.optString("count") + "位")
            // A selected row hides text_check and shows the selected checkbox image. An unselected
            // row shows text_check and the normal image.
            if (model!!.optBoolean("isSelect")) {
                helper.setVisibility(R.id.text_check, View.INVISIBLE)
                helper.getImageView(R.id.img_check).setImageResource(R.mipmap.pic_checkbox_radius_select)
            } else {
                helper.setVisibility(R.id.text_check, View.VISIBLE)
                helper.getImageView(R.id.img_check).setImageResource(R.mipmap.pic_checkbox_radius_normal)
            }
            // The divider is hidden only under the last row.
            if (position == mData.size-1) {
                helper.setVisibility(R.id.v_line, View.INVISIBLE)
            } else {
                helper.setVisibility(R.id.v_line, View.VISIBLE)
            }
        }
    }

}
