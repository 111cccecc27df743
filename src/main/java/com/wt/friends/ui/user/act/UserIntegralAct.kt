/*
 * Shows the user's points screen: a header with avatar, nickname, balance, remaining amount and a
 * progress bar, plus a three-tab grid that swaps a fragment below it. initView pads the title bar,
 * hooks the collapsing app bar and creates the tab adapter. initData then fills the adapter from
 * the "position" extra and shows the matching fragment. onResume posts for the user's task data
 * and fills the header. The reward button asks the server for a claimable item, opens a dialog for
 * it, and that dialog leads to the address screen with the item's id.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.home.act.ExchangeAddressAct
import com.wt.friends.ui.home.fragment.ExchangeFragment
import com.wt.friends.ui.home.fragment.TaskFragment
import com.wt.friends.ui.user.adapter.CustomTabAdapter
import com.wt.friends.utils.dialog.RecordRewardDialog
import com.wt.friends.weight.HorizontalProgressView
import org.json.JSONObject
import kotlin.math.abs

class UserIntegralAct:ProAct() {

    /**
     * Created in initRecyclerView; initData dereferences it with !!, so initRecyclerView has to
     * run before initData.
     */
    private var mCustomTabAdapter:CustomTabAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_user_integral
    }

    override fun initView() {
        // Adds top padding equal to the status bar height so the title bar is drawn below the
        // status bar.
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(0,getStatusBarHeight(),0,0)
        initCollapsingToolbarLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener{
            finish()
        }
        findViewById<MediumTextView>(R.id.text_reward).setOnClickListener{
            // Shows a loading indicator, then asks the server whether a reward can be claimed.
            showLoading("")
            loadAvailableAction()
        }
        findViewById<MediumTextView>(R.id.text_record).setOnClickListener{
            onIntent(UserRewardRecordAct::class.java)
        }
    }

    override fun initData() {
        // The default is 0. The same index marks the selected tab and picks the fragment, so
        // position 2 selects the third tab and shows ExchangeFragment. A value outside 0..2
        // selects no tab but still falls through to ExchangeFragment.
        val position = intent.getIntExtra("position",0)
        val titleList = arrayListOf<String>("每日任务","引导任务","积分兑换")
        val dataList = arrayListOf<JSONObject>()
        // Each tab object holds its index as id, its title, and isSelect, which is true only when
        // the index equals position.
        titleList.forEachIndexed{ index, title->
            val obj = JSONObject()
            obj.put("id",index)
            obj.put("title",title)
            obj.put("isSelect",false)
            if (index == position){
                obj.put("isSelect",true)
            }
            dataList.add(obj)
        }
        mCustomTabAdapter!!.setData(dataList)
        showTabFragment(position)
    }

    override fun onResume() {
        super.onResume()
        // Fetches again on every resume, so the balance, progress and reward button are refreshed
        // each time the screen comes back to the foreground.
        loadUserTaskAction()
    }
    private fun initCollapsingToolbarLayout() {
        // A zero scrim animation makes the scrim change as soon as the offset crosses a threshold.
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setScrimAnimationDuration(0)
        // verticalOffset is 0 when the bar is fully expanded and becomes more negative as it
        // collapses. With totalScrollRange 300, an offset of -300 counts as collapsed and gets a
        // white scrim, while -120 falls into the partly collapsed branch.
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (verticalOffset == 0){
                findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrim(null)
                setToolBarOpenStatus()
            }else if (abs(verticalOffset) >=appBarLayout.totalScrollRange){
                findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrimColor(Color.parseColor("#ffffff"))
                setToolBarCloseStatus()
            }else{
                // While partly collapsed there is no scrim, but the toolbar already uses the
                // collapsed white background and black icons.
                findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrim(null)
                setToolBarCloseStatus()
            }
        })
    }

    /**
     * 设置Toolbar展开状态下的状态
     */
    fun setToolBarOpenStatus() {
        showDarkMode()
        // A transparent background with white icon and texts lets the expanded header show behind
        // the toolbar.
        findViewById<Toolbar>(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#00000000"))
        findViewById<ImageView>(R.id.img_back).setImageResource(R.mipmap.pic_back_white)
        findViewById<MediumTextView>(R.id.text_back).setTextColor(ContextCompat.getColor(getContext()!!,R.color.white))
        findViewById<SourceHanSerifCNBoldTextView>(R.id.text_title_bar).setTextColor(ContextCompat.getColor(getContext()!!,R.color.white))
        findViewById<MediumTextView>(R.id.text_record).setTextColor(ContextCompat.getColor(getContext()!!,R.color.white))
    }

    /**
     * 设置Toolbar折叠时候的状态
     */
    fun setToolBarCloseStatus() {
        showLightMode()
        // An opaque white background with black icon and texts keeps the toolbar readable once the
        // header has scrolled away.
        findViewById<Toolbar>(R.id.toolbar_layout).setBackgroundColor(Color.parseColor("#FFFFFF"))
        findViewById<ImageView>(R.id.img_back).setImageResource(R.mipmap.pic_back_black)
        findViewById<MediumTextView>(R.id.text_back).setTextColor(ContextCompat.getColor(getContext()!!,R.color.black))
        findViewById<SourceHanSerifCNBoldTextView>(R.id.text_title_bar).setTextColor(ContextCompat.getColor(getContext()!!,R.color.black))
        findViewById<MediumTextView>(R.id.text_record).setTextColor(ContextCompat.getColor(getContext()!!,R.color.black))
    }

    private fun initRecyclerView(){
        // Three columns fit the three tabs in a single row.
        findViewById<RecyclerView>(R.id.rvTab).layoutManager = GridLayoutManager(getContext(),3)
        mCustomTabAdapter = CustomTabAdapter(findViewById<RecyclerView>(R.id.rvTab))
        findViewById<RecyclerView>(R.id.rvTab).adapter = mCustomTabAdapter!!
        findViewById<RecyclerView>(R.id.rvTab).itemAnimator = DefaultItemAnimator()
        mCustomTabAdapter!!.setOnItemChildListener(object : CustomTabAdapter.IItemClickListener{
            override fun onItemChildClick(view: View, position: Int) {
                // A tab click only swaps the fragment. initData sets the tabs' isSelect flags only
                // when the list is first built.
                showTabFragment(position)
            }
        })
    }

    private fun setUserInfo(userObj:JSONObject){
        ImageUtil.getInstance().loadImage(getContext(),findViewById<BGAImageView>(R.id.img_header),userObj.optString("head_icon"))
        findViewById<SourceHanSerifCNBoldTextView>(R.id.text_nickname).text = userObj.optString("nickname")
        // optInt returns 0 for a missing key. The score is both the displayed balance and the
        // progress value against total_score as the maximum, so score 40 with total_score 100
        // fills 40 of 100.
        val score = userObj.optInt("score")
        findViewById<MediumTextView>(R.id.text_balance).text = score.toString()
        val surplus = userObj.optInt("surplus")
        findViewById<MediumTextView>(R.id.text_surplus).text = surplus.toString()

        findViewById<HorizontalProgressView>(R.id.progress).setMaxCount(userObj.optInt("total_score"))
        findViewById<HorizontalProgressView>(R.id.progress).setCurrentCount(score)

        // The reward button is visible only when is_receive is exactly 1. Any other value, or a
        // missing key, hides it.
        if (userObj.optInt("is_receive") == 1){
            findViewById<MediumTextView>(R.id.text_reward).visibility = View.VISIBLE
        }else{
            findViewById<MediumTextView>(R.id.text_reward).visibility = View.GONE
        }
    }

    /**
     * replace切换fragment
     */
    private fun showTabFragment(position: Int){
        // Positions 0 and 1 both use TaskFragment, with the index passed in. Every other value
        // uses ExchangeFragment. Each call builds a new fragment instance and replaces whatever is
        // in the container.
        when(position){
            0->replaceContainerFragement(R.id.container,TaskFragment(0))
            1->replaceContainerFragement(R.id.container,TaskFragment(1))
            else->replaceContainerFragement(R.id.container,ExchangeFragment())
        }
    }

    /**
     * 可领取拦截框
     */
    private fun showAvailableDialog(goodsObj:JSONObject){
        // The dialog's click passes the item's "id" as "goodsId" to ExchangeAddressAct.
        val dialog = RecordRewardDialog(getContext(),object : RecordRewardDialog.OnClick{
            override fun click(view: View?) {
                val  bundle = Bundle()
                bundle.putString("goodsId",goodsObj.optString("id"))
                onIntentForResult(ExchangeAddressAct::class.java,bundle,8888)
            }
        })
        dialog.show()
        dialog.setGoodsInfo(goodsObj)
    }

    /**
     * 用户积分任务
     */
    private fun loadUserTaskAction(){
        val httpParams = HttpParams()
        httpParams.put("uid",getUid())
        httpParams.put("token",getToken())
        httpParams.put("type",0)
        onPostRequestAction(HttpUrls.SIGN_TASK_URL,httpParams,object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // Reads data.user from the response. The error and finish callbacks are empty, so
                // after a failed request the header keeps its previous values.
                val userObj = jsonObject!!.optJSONObject("data").optJSONObject("user")
                setUserInfo(userObj)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }

        })
    }

    /**
     * 参数积分领取
     */
    private fun loadAvailableAction(){
        val httpParams = HttpParams()
        httpParams.put("uid",getUid())
        httpParams.put("token",getToken())
        onPostRequestAction(HttpUrls.SIGN_AVAILABLE_GOODS_URL,httpParams, object :IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // optJSONObject returns null when "data" is missing or is not an object. In that
                // case a toast says there is nothing to claim; otherwise the dialog opens for that
                // item.
                val goodsObj = jsonObject!!.optJSONObject("data")
                if (goodsObj == null) {
                    showToast("暂无可领取奖励")
                    return
                }
                showAvailableDialog(goodsObj)
            }

            override fun onRequestError(response: JSONObject?) {
            }

            override fun onRequestFinish() {
            }
        })
    }
}
