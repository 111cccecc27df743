/*
 * Shows the activity-reminder screen. It styles the toolbar, adds a right-side icon and the text
 * "全部已读", and fills a list with default MessageBean objects built locally rather than loaded from
 * a request. Child clicks on items are registered but do nothing.
 */
package com.wt.friends.ui.message.act

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wt.friends.R
import com.wt.friends.bean.MessageBean
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.message.adapter.SystemActivityAdapter

/**
 * 系统消息 --- 活动消息
 */
class SystemActivityAct : ProAct(){

    var mAdapter:SystemActivityAdapter?=null

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {

        setTitle("活动提醒")

        setLineVisible(View.GONE)

        setBackText("返回")

        setToolBarColor(Color.parseColor("#f2f3f5"))

        setStatusBarColor(Color.parseColor("#f2f3f5"),true)

        initRecyclerView()

        setRightImagViewDrawable(R.drawable.clear_all)

        setRightText("全部已读")

    }

    override fun initListener() {

    }

    override fun initData() {

        val list =ArrayList<MessageBean>()

        // The range 0..6 is inclusive, so seven default MessageBean items are added.
        for (index in 0..6){
            list.add(MessageBean())
        }

        // Uses !!, so initRecyclerView, called from initView, must already have created the
        // adapter.
        mAdapter!!.setData(list)

    }

    fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager= LinearLayoutManager(context)
        mAdapter= SystemActivityAdapter(findViewById(R.id.recyclerView))
        mAdapter!!.setOnItemChildClickListener { adapter, view, position ->

        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter=mAdapter

    }

}
