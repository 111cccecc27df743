package com.wt.friends.ui.live.room.bean

/**
 * A room member. Two entries are equal when memberId is, so a member reported twice (member list
 * and enter event) is listed once and remove() finds it.
 */
class AudienceInfo(var memberId: String? = null, var name: String? = null, var avatar: String? = null) {

    override fun equals(other: Any?): Boolean = other is AudienceInfo && other.memberId == memberId

    override fun hashCode(): Int = memberId?.hashCode() ?: 0

    override fun toString(): String = "AudienceInfo(memberId=$memberId, name=$name)"
}
