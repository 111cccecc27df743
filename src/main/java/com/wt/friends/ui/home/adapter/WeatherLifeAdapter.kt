/*
 * Binds each JSONObject to an item_weather_life row. The integer under "resId" is used directly as
 * the icon's drawable resource, "typeTitle" and "v" are joined with no separator into the title,
 * and "des" fills the description.
 */
package com.wt.friends.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.wt.friends.R
import org.json.JSONObject

class WeatherLifeAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_weather_life) {

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {

    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        helper.getImageView(R.id.img_icon).setImageResource(model.optInt("resId"))
        helper.setText(
            R.id.text_title,
            model.optString("typeTitle") + model.optString("v")
        )
        helper.setText(R.id.text_des, model.optString("des"))
    }
}
