/*
 * Shows goods that can be exchanged for points and walks the user through exchanging one. Loading
 * posts uid and token, copies the "data" array into JSONObject rows and hands them to
 * ExchangeAdapter, which switches to the empty layout when there are none. Tapping a row's
 * exchange button opens a confirmation dialog, but only when the row's is_exchange flag is 1.
 * Confirming starts ExchangeAddressAct with the goods id under request code 8888. When that screen
 * returns result code 7777, the list is fetched again.
 */
package com.wt.friends.ui.home.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProFragment
import com.wt.friends.ui.home.act.ExchangeAddressAct
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

class ExchangeFragment : ProFragment() {

    /**
     * Assigned in initRecyclerView. The click handler, showExchangeDialog and setExchangeList all
     * dereference it with !!, so they must only run after initRecyclerView has assigned it.
     */
    var mExchangeAdapter: ExchangeAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun initData() {
        showLoading("")
        loadDataListAction()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must match. 8888 is the request code used when launching ExchangeAddressAct,
        // and only a 7777 result triggers a reload. Any other result leaves the list as it is.
        if (requestCode == 8888 && resultCode == 7777) {
            loadDataListAction()
        }
    }


    private fun initRefreshLayout() {
        // Load-more and pull-to-refresh are both switched off, so the list is reloaded only by
        // initData and onActivityResult.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            Handler().postDelayed({

            }, 1000)
        }
    }


    private fun initRecyclerView() {
        // Spacings are given in dp and converted to pixels. The 12dp value is passed for both of
        // the last two decoration arguments.
        val horizontalSpacing: Int = Apps.dp2px(16f)
        val verticalSpacing: Int = Apps.dp2px(20f)
        val paddingLeft: Int = Apps.dp2px(12f)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                horizontalSpacing,
                verticalSpacing,
                paddingLeft,
                paddingLeft
            )
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .setLayoutManager(LinearLayoutManager(getContext()))
        mExchangeAdapter = ExchangeAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        mExchangeAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val item: JSONObject = mExchangeAdapter!!.getItem(position)
            // Only the exchange button acts, and only when is_exchange is 1. On a row whose button
            // shows the insufficient-points label, the tap is ignored.
            if (view.id == R.id.btn_exchange) {
                if (item.optInt("is_exchange") == 1) {
                    showExchangeDialog(position)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mExchangeAdapter)

    }

    private fun showExchangeDialog(position: Int) {

        // The item is looked up again by position, and its score goes into the confirmation text.
        // For example, a score of 500 produces a message asking the user to confirm spending 500
        // points on this item.
        val item: JSONObject = mExchangeAdapter!!.getItem(position)
        val msg: String = "确定要用" + item.optString("score") + "积分兑换该商品吗？"
        var dialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(v: View?) {
                // Only the confirm button is handled here. Any other view id passed to click does
                // nothing in this callback.
                when (v!!.id) {
                    R.id.tv_confirm -> {
                        val bundle = Bundle()
                        bundle.putString("goodsId", item.optString("id"))
                        // The goods id is put in the bundle as a string under "goodsId". The 8888
                        // request code routes the result back to onActivityResult.
                        onIntentForResult(ExchangeAddressAct::class.java, bundle, 8888)
                    }
                }
            }
        })
        dialog!!.show()
        dialog.setTipsTitle("温馨提示")
        dialog?.setTips(msg, Gravity.CENTER)
        dialog?.setCancelText("取消", Color.parseColor("#131313"))
        dialog?.setConfirmText("确定", Color.parseColor("#2971FF"))
    }


    private fun setExchangeList(taskList: List<JSONObject>) {
        // The adapter data is replaced as a whole, not appended. An empty list hides the
        // RecyclerView and shows base_empty_layout instead, and a non-empty one reverses that.
        mExchangeAdapter!!.data = taskList
        if (mExchangeAdapter!!.data.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }


    private fun loadDataListAction() {
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        onPostRequestAction(
            HttpUrls.SCORE_EXCHANGE_GOODS_LIST_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    // Expects the response to carry an array under "data". Each element is copied,
                    // in order, into a new list that replaces the adapter's contents.
                    val di = jsonObject!!.optJSONArray("data")
                    val taskList: MutableList<JSONObject> =
                        java.util.ArrayList<JSONObject>()
                    val size: Int = di.length()
                    for (i in 0 until size) {
                        taskList.add(di.optJSONObject(i))
                    }
                    setExchangeList(taskList)

                }

                override fun onRequestError(jsonObject: JSONObject?) {

                }

                override fun onRequestFinish() {

                }
            })
    }


    class ExchangeAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_exchange) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {

            helper.setItemChildClickListener(2131231209)
            helper.setItemChildClickListener(R.id.btn_exchange)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
            val icon = helper.getImageView(R.id.image)
            ImageUtil.getInstance().loadImage(mContext, icon, model.optString("icon"))
            helper.setText(R.id.title, model.optString("title"))
            helper.setText(R.id.score, model.optString("score"))
            val btnExchange: Button = helper.getView(R.id.btn_exchange) as Button
            // Both branches set the background and the text because rows are recycled. Without the
            // else branch, a reused view could keep the available styling from an earlier row.
            if (model.optInt("is_exchange") == 1) {
                btnExchange.setBackgroundResource(R.drawable.base_radius_fill_2971ff_10)
                btnExchange.text = "立即兑换"
            } else {
                btnExchange.setBackgroundResource(R.drawable.base_radius_fill_eaeaea_11)
                btnExchange.text = "积分不足"
            }
        }

    }
}
