/*
 * Top level of the address tree; two_list holds its CCodePO entries, each with its own three_list.
 */
package com.wt.friends.bean

data class PCACodePO(
    val id:Int,
    val shortname:String,
    val name:String,
    val mergename:String,
    val two_list:List<CCodePO>
)
