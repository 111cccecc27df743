/*
 * A ProFragment whose only concrete setting is act_mall, which getLayoutId returns as its layout
 * resource.
 */
package com.wt.friends.ui.mall

import android.os.Bundle
import com.wt.friends.R
import com.wt.friends.pro.ProFragment

class MallFragment : ProFragment() {

    override fun initView() {
        TODO("Not yet implemented")
    }

    override fun initListener() {
        TODO("Not yet implemented")
    }

    override fun initData() {
        TODO("Not yet implemented")
    }

    override fun processLogic(savedInstanceState: Bundle?) {
        TODO("Not yet implemented")
    }

    override fun getLayoutId(): Int =R.layout.act_mall


}
