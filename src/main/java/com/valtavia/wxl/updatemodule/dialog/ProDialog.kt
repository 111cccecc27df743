/*
 * Abstract dialog base on BaseDialog that adds a screen-width lookup for sizing subclass windows
 * and two helpers that format numeric strings.
 */
package com.valtavia.wxl.updatemodule.dialog

import android.content.Context
import android.view.WindowManager
import java.text.DecimalFormat

abstract class ProDialog : BaseDialog {

    constructor(context: Context) : super(context)

    fun getPhoneWidth(): Int {
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return manager.defaultDisplay.width
    }

    /**
     * Null or empty input returns "0.0" without parsing; other input goes through Double.valueOf,
     * so non-numeric text throws NumberFormatException, and "3.14159" gives "3.1".
     */
    open fun StringToFormatToOne(money: String?):String{
        if (money.isNullOrEmpty())
            return "0.0"

        val df = DecimalFormat("#0.0")
        return df.format(java.lang.Double.valueOf(money))
    }

    open fun StringToFormatToTwo(money: String?):String{
        if (money.isNullOrEmpty())
            return "0.00"

        val df = DecimalFormat("#0.00")
        return df.format(java.lang.Double.valueOf(money))
    }

}
