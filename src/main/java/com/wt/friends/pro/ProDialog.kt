/*
 * Base for the app's dialogs. On creation it reads the stored eye-protection flag and, when that
 * flag is set, tints the window foreground with a blue-light filter colour; the window background
 * is always made transparent. Subclasses also get decimal string formatting, loading-indicator
 * helpers and cancellation of OkGo requests tagged with this dialog.
 */
package com.wt.friends.pro

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import com.lzy.okgo.OkGo
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.library.weight.loading.LoadingDialog
import com.wt.friends.R
import com.wt.friends.config.Configs
import com.wt.friends.utils.UtilBlueEye
import java.text.DecimalFormat

abstract class ProDialog(context: Context?) : BaseDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isEye = SPUtils.get(Configs.BaseKey.IS_OPEN_EYE, false) as Boolean
        // A filter colour of 0 gives a fully transparent ColorDrawable, so with the flag off the
        // foreground leaves the content unchanged.
        val filterColor = if (isEye) UtilBlueEye().calculateFilterColor(30) else 0
        with(window!!) {
            decorView.foreground = ColorDrawable(filterColor)
            setBackgroundDrawableResource(R.color.transparent)
        }
    }

    fun StringFormatToOne(s: String?): String {
        return if (null != s && s.isNotEmpty()) {
            return DecimalFormat("#0.0").format(s.toDouble())
        } else {
            "0.0"
        }
    }

    fun StringFormatToTwo(s: String?): String {
        return if (null != s && s.isNotEmpty()) {
            return DecimalFormat("#0.00").format(s.toDouble())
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

    open fun hideLoading() {
        LoadingDialog.dismiss(context)
    }

    open fun onCancelRequest() {
        OkGo.getInstance().cancelTag(this)
    }

}
