/*
 * One host activity for five tab fragments, made lazily and kept in the fragments array. Every tab
 * change goes through setCurrentItemIndex: the first tab from initData, tab clicks, and the
 * home-tab broadcast. The receiver is registered in initListener and unregistered in onDestroy.
 * Permission results are passed on to every fragment made so far.
 */
package com.wt.friends.ui.tab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.valtavia.library.base.BaseFragment
import com.wt.friends.R
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.activities.ActivityFragment
import com.wt.friends.ui.circle.CircleFragment
import com.wt.friends.ui.home.HomeFragment
import com.wt.friends.ui.message.MsgFragment
import com.wt.friends.ui.user.MineFragment

/**
 * The main screen: the five tab fragments (home, circles, activities, messages, mine) above a
 * bottom bar. The "position" extra picks the first tab shown; the "showHomeTabRecevier" broadcast
 * (sent when the session ends) goes back to the home tab.
 */
class TabAct : ProAct() {

    private val titles = arrayOf("首页", "圈子", "活动", "消息", "我的")
    /**
     * One slot per title, null until that tab is first shown or its fragment is found by tag.
     */
    private val fragments = arrayOfNulls<BaseFragment>(titles.size)
    private val tabViews = ArrayList<TextView>()
    /**
     * Starting at -1 keeps the first call, even for index 0, from being skipped as the current
     * tab.
     */
    private var currentIndex = -1

    private val homeTabReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // If the home tab is already current, setCurrentItemIndex returns without doing
            // anything.
            setCurrentItemIndex(0)
        }
    }

    override fun getLayoutId(): Int = R.layout.act_tab

    override fun initView() {
        hideToolbar()
        val bar = findViewById<LinearLayout>(R.id.tab_bar)
        titles.forEachIndexed { index, title ->
            val tab = TextView(this)
            tab.text = title
            tab.gravity = Gravity.CENTER
            tab.textSize = 15f
            tab.setOnClickListener { setCurrentItemIndex(index) }
            // Width 0 with weight 1 shares the bar's width equally among the tabs.
            bar.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            tabViews.add(tab)
        }
    }

    override fun initListener() {
        val filter = IntentFilter("showHomeTabRecevier")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must say whether it is exported; not exported
            // keeps other apps' broadcasts from reaching it.
            registerReceiver(homeTabReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(homeTabReceiver, filter)
        }
    }

    override fun initData() {
        // A missing extra gives 0; an out-of-range value is ignored by setCurrentItemIndex, so no
        // tab is shown.
        setCurrentItemIndex(intent.getIntExtra("position", 0))
    }

    private fun newFragment(index: Int): BaseFragment = when (index) {
        0 -> HomeFragment()
        1 -> CircleFragment()
        2 -> ActivityFragment()
        3 -> MsgFragment()
        else -> MineFragment()
    }

    /** Shows the tab at the index; each fragment is made once and then shown or hidden. */
    fun setCurrentItemIndex(index: Int) {
        if (index == currentIndex || index !in titles.indices) return
        val transaction = supportFragmentManager.beginTransaction()
        titles.forEachIndexed { i, title ->
            if (fragments[i] == null) fragments[i] = supportFragmentManager.findFragmentByTag(title) as? BaseFragment
            fragments[i]?.let { transaction.hide(it) }
        }
        // Example: the first tap on index 3 finds no fragment, so a MsgFragment is made, stored
        // and added under the tag "消息" in the same transaction that shows it.
        val fragment = fragments[index] ?: newFragment(index).also {
            fragments[index] = it
            transaction.add(R.id.tab_container, it, titles[index])
        }
        // commitAllowingStateLoss lets a tab switch run after the state is saved, though that
        // change may be lost on restore.
        transaction.show(fragment).commitAllowingStateLoss()
        currentIndex = index
        tabViews.forEachIndexed { i, tab ->
            tab.setTextColor(Color.parseColor(if (i == index) "#2971FF" else "#999999"))
            tab.typeface = if (i == index) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    /** The fragments ask through this activity (ActivityCompat), so their answers are handed on to them. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only fragments already made get the result; null slots are skipped.
        fragments.forEach { it?.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    override fun onDestroy() {
        unregisterReceiver(homeTabReceiver)
        super.onDestroy()
    }
}
