/*
 * Toolbar-less host that places a fragment in its content container according to the showType
 * extra. Only the value 1 is handled, which shows CodeFragment; any other value leaves the
 * container empty.
 */
package com.wt.friends.ui

import com.wt.friends.R
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.user.fragment.CodeFragment

class EmptyAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.include_empty
    }


    override fun initView() {
        hideToolbar()
    }

    override fun initListener() {

    }

    override fun initData() {
        if (getShowFragmentType() == 1) {
            replaceContainerFragement(R.id.content_container, CodeFragment())
        }
    }

    private fun getShowFragmentType(): Int {
        val extras = intent.extras
        return extras!!.getInt("showType")
    }

}
