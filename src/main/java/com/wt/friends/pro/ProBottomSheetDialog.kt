/*
 * Abstract base for bottom-sheet dialogs that, on creation, covers the window with an eye-care
 * filter color when the stored eye-care flag is set. It also offers the same number formatting as
 * ProAct, loading-dialog helpers bound to the dialog's context, and cancellation of OkGo requests
 * tagged with the dialog instance.
 */
package com.wt.friends.pro

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import com.lzy.okgo.OkGo
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.dialog.BaseBottomSheetDialog
import com.valtavia.library.weight.loading.LoadingDialog
import com.wt.friends.config.Configs
import com.wt.friends.utils.UtilBlueEye
import java.text.DecimalFormat

abstract class ProBottomSheetDialog : BaseBottomSheetDialog {

    /**
     * This constructor requires a non-null context; null throws at the !! before the base
     * constructor runs.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, themeResId: Int) : super(context, themeResId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 0 is fully transparent ARGB, so with the flag off the foreground overlay has no visible
        // effect; with it on, the color from calculateFilterColor(30) covers the whole window.
        var color = 0
        if (SPUtils.get(Configs.BaseKey.getIS_OPEN_EYE(), false) as Boolean) {
            val eyeCare = UtilBlueEye()
            color = eyeCare.calculateFilterColor(30)
        }
        window!!.decorView.foreground = ColorDrawable(color)
    }



    /**
     * 数字保留一位小数
     */
    fun StringFormatToOne(content: String?): String? {
        return if (content != null && content.isNotEmpty()) {
            val decimalFormat = DecimalFormat("#0.0")
            decimalFormat.format(content.toDouble())
        } else {
            "0.0"
        }
    }

    /**
     * 数字保留两位小数
     */
    fun StringFormatToTwo(content: String?): String? {
        return if (content != null && content.isNotEmpty()) {
            val decimalFormat = DecimalFormat("#0.00")
            decimalFormat.format(content.toDouble())
        } else {
            "0.00"
        }
    }

    open fun showLoading(msg: String) {
        LoadingDialog.show(context, msg, true, true)
    }

    open fun showLoading(msg: String, isTOuchOut: Boolean, isCancel: Boolean) {
        LoadingDialog.show(context, msg, isTOuchOut, isCancel)
    }

    /**
     * Dismisses the loading dialog for this dialog's context, pairing with either showLoading
     * overload.
     */
    open fun hideLoading() {
        LoadingDialog.dismiss(context)
    }

    open fun onCancelRequest() {
        OkGo.getInstance().cancelTag(this)
    }
}
