/*
 * Binds ActivitysBean search results into item_search_activity rows. Title and content are passed
 * through FindUtil.findSearch with the bean's keywords and a red colour for highlighting, and the
 * time view shows the start and end joined by "至". Only the btn child view is registered for
 * item-child clicks.
 */
package com.wt.friends.ui.home.adapter

import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.friends.R
import com.wt.friends.bean.ActivitysBean
import com.wt.friends.utils.FindUtil

class SearchActivityAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ActivitysBean>(recyclerView, R.layout.item_search_activity) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.btn)
    }

    /**
     * Both text views take the result of findSearch built from the same keywords, so matches are
     * marked alike in title and content.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ActivitysBean) {
        helper.getTextView(R.id.text_activityName)
                .setText(
                        FindUtil.findSearch(
                                Color.parseColor("#E63A3A"),
                                model.title,
                                model.keywords
                        )
                )
        helper.getTextView(R.id.text_title)
                .setText(
                        FindUtil.findSearch(
                                Color.parseColor("#E63A3A"),
                                model.content,
                                model.keywords
                        )
                )
        helper.setText(
                R.id.text_timeValue,
                "${model.start_time} 至 ${model.end_time}"
        )
    }

}
