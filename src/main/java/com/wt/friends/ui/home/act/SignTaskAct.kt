/*
 * Shows the signed-in user's task progress above two tabs, each hosting a TaskFragment for one
 * task type. initView builds the two-column tab grid and styles the progress bar. initData then
 * loads the tab models into the adapter and shows the first tab, so it needs initView to have run
 * first because it dereferences mCustomTabAdapter with !!. On every onResume the screen posts to
 * SIGN_TASK_URL and passes the returned user object to setUserInfo, which fills the avatar,
 * nickname, score texts and progress bar.
 */
package com.wt.friends.ui.home.act

import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.home.fragment.TaskFragment
import com.wt.friends.ui.user.adapter.CustomTabAdapter
import kotlinx.android.synthetic.main.act_sign_task.*
import org.json.JSONObject

class SignTaskAct : ProAct() {

    /**
     * Null until initRecyclerView creates it; later code uses !! and depends on that order.
     */
    private var mCustomTabAdapter: CustomTabAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_sign_task
    }

    override fun initView() {
        setTitle("任务")
        setLineVisible(View.GONE)
        setBackText("返回")
        setStatusBarColor(Color.parseColor("#f2f3f5"), true)

        initRecyclerView()

        progressView.setProgressColor(Color.parseColor("#FFFFFF"))
        progressView.setProgressBgColor(Color.parseColor("#679AFF"))
    }

    override fun initListener() {}

    override fun initData() {
        val titles = arrayListOf("每日任务", "引导任务")

        // Each tab model holds id (its index), title and isSelect; only index 0 starts selected,
        // which matches the showTabFragment(0) call below.
        val mTabLists = ArrayList<JSONObject>()
        for (position in titles.indices) {
            val mMainTabObj = JSONObject()
            mMainTabObj.put("id", position)
            mMainTabObj.put("title", titles[position])
            mMainTabObj.put("isSelect", false)
            if (position == 0) {
                mMainTabObj.put("isSelect", true)
            }
            mTabLists.add(mMainTabObj)
        }
        mCustomTabAdapter!!.setData(mTabLists)
        showTabFragment(0)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the score and progress are fetched again each
        // time rather than once.
        loadUserTaskAction()
    }

    private fun initRecyclerView() {
        // Two columns for two titles puts both tabs side by side in a single row.
        rvTab.layoutManager = GridLayoutManager(context, 2)
        mCustomTabAdapter = CustomTabAdapter(rvTab)
        rvTab.adapter = mCustomTabAdapter!!
        rvTab.itemAnimator = DefaultItemAnimator()
        mCustomTabAdapter!!.setOnItemChildListener(object : CustomTabAdapter.IItemClickListener {
            override fun onItemChildClick(view: View, position: Int) {
                showTabFragment(position)
            }
        })
    }

    private fun setUserInfo(userObj: JSONObject) {
        ImageUtil.getInstance()
                .loadImage(context, img_header, userObj.optString("head_icon"))
        text_nickname.text = userObj.optString("nickname")

        // optInt yields 0 when the key is missing, so an incomplete user object shows zero points
        // instead of failing.
        val mScore = userObj.optInt("score")
        text_balance.text = "当前积分：$mScore"

        val mSurplus = userObj.optInt("surplus")
        text_surplus.text = "还差${mSurplus}积分领取奖励"

        // The bar's maximum is total_score and its current value is score, e.g. total_score 100
        // and score 40 give a bar at 40 of 100.
        progressView.setMaxCount(userObj.optInt("total_score"))
        progressView.setCurrentCount(mScore)
    }

    private fun showTabFragment(position: Int) {
        // A new TaskFragment replaces the container on every tap, even on the tab already shown;
        // positions other than 0 and 1 do nothing.
        when (position) {
            0 -> {
                this.replaceContainerFragement(R.id.container, TaskFragment(0))
            }
            1 -> {
                this.replaceContainerFragement(R.id.container, TaskFragment(1))
            }
        }
    }

    private fun loadUserTaskAction() {
        val params = HttpParams().apply {
            put("uid", uid)
            put("token", token)
            put("type", 0)
        }
        onPostRequestAction(HttpUrls.SIGN_TASK_URL, params, object : IRequestCallback {

            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Reads the user object nested under data in the response.
                val userObj = jsonObject!!.optJSONObject("data").optJSONObject("user")
                setUserInfo(userObj)
            }

            // Errors are ignored, so the header keeps whatever values it showed before.
            override fun onRequestError(response: JSONObject?) {}

            override fun onRequestFinish() {}
        })
    }
}
