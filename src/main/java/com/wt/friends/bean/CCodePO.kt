/*
 * Middle level of an address tree; three_list holds its AddressInfoPO entries.
 */
package com.wt.friends.bean

data class CCodePO(
    val id:Int,
    val shortname:String,
    val name:String,
    val mergename:String,
    val three_list:List<AddressInfoPO>
)
