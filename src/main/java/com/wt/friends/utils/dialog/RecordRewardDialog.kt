/*
 * Shows a reward item's image and title, read from a JSON object, in a centered dialog that
 * touches outside it cannot close. The close image only dismisses; the receive button calls
 * OnClick and then dismisses.
 */
package com.wt.friends.utils.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.pro.ProDialog
import org.json.JSONObject

class RecordRewardDialog : ProDialog {
    constructor(context: Context?) : super(context){

    }

    constructor(context: Context?, click: OnClick?) : super(context){
        this.onClick = click
    }
    private var onClick: OnClick? = null

    fun setOnClickListener(click: OnClick?) {
        this.onClick = click
    }
    override fun initData() {
    }

    override fun initWindow() {
        val dialogWindow = window!!
        val p = dialogWindow.attributes
        // The width comes from Apps.getPhoneWidth() and the height wraps the content.
        // setCanceledOnTouchOutside(false) stops touches outside the window from closing it.
        p.width = Apps.getPhoneWidth()
        p.height = -2
        dialogWindow.attributes = p
        dialogWindow.setGravity(Gravity.CENTER)
        setCanceledOnTouchOutside(false)
    }

    override fun initLayoutId(): Int = R.layout.dialog_record_reward


    override fun initView() {
        setOnClickListener(R.id.image_close)
        setOnClickListener(R.id.btn_go_receive)
    }

    /**
     * optString returns an empty string for a missing "icon" or "title" key instead of throwing.
     * The icon string is handed to ImageUtil to load into img_goods.
     */
    fun setGoodsInfo(goodsObj: JSONObject) {
        ImageUtil.getInstance().loadImage(
            context,
            findViewById<ImageView>(R.id.img_goods),
            goodsObj.optString("icon")
        )
        findViewById<BoldTextView>(R.id.text_goods_title).text = goodsObj.optString("title")
    }


    override fun onViewClick(v: View) {
        when (v.id) {
            R.id.image_close -> {
                dismiss()
            }
            R.id.btn_go_receive -> {
                // The listener is optional; with none set, the button only dismisses.
                onClick?.click(v)
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    interface OnClick {
        fun click(view: View?)
    }
}
