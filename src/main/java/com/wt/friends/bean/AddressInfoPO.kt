/*
 * Address entry for a picker wheel; the picker shows the name field as the row text.
 */
package com.wt.friends.bean

import com.contrarywind.interfaces.IPickerViewData

data class AddressInfoPO(
    val id:Int,
    val shortname:String,
    val name:String,
    val mergename:String
):IPickerViewData {

    override fun getPickerViewText(): String {
        return this.name
    }

}
