/*
 * Binds one day of a weather forecast: a date label, an icon, a description and a temperature. The
 * date string is parsed as yyyy-MM-dd and shown as the short weekday plus "MM月dd日". The first two
 * rows replace the weekday with "今天" and "明天" according to their list position, not their date.
 */
package com.wt.friends.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.utils.TimeUtils

import org.json.JSONObject

/**
 * 天气
 */
class WeatherAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<JSONObject>(recyclerView, R.layout.item_weather) {

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: JSONObject) {
        val textDate = helper.getTextView(R.id.text_date)
        val textWeather = helper.getTextView(R.id.text_weather)
        val time = TimeUtils.getStringToDate(model.optString("date"), "yyyy-MM-dd")
        textDate.text = "${TimeUtils.getShortWeekByDateStr(model.optString("date"))}\t${TimeUtils.longTimeToString(time, "MM月dd日")}"
        // Rows 0 and 1 overwrite the label just set, so for example the second row reads "明天"
        // followed by a tab and the month and day.
        when (position) {
            0 -> {
                textDate.text = "今天\t${TimeUtils.longTimeToString(time, "MM月dd日")}"
            }
            1 -> {
                textDate.text = "明天\t${TimeUtils.longTimeToString(time, "MM月dd日")}"
            }
        }
        val imgIcon = helper.getImageView(R.id.img_icon)
        ImageUtil.getInstance().loadImage(mContext, imgIcon, model.optString("icon"))
        textWeather.text = model.optString("weather")
        helper.setText(R.id.text_temperature, model.optString("temperature"))
    }

    /**
     * No child views are registered, so this row produces no item-child click events.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {

    }
}
