package com.wt.friends.ui.tab

import com.wt.friends.R
import com.wt.friends.pro.ProAct

/**
 * The main screen: the tab fragments above a bottom bar.
 */
class TabAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_tab

    override fun initView() {
        hideToolbar()
    }

    override fun initData() {
    }

    /** Shows the tab at the index. */
    fun setCurrentItemIndex(index: Int) {
    }
}
