/*
 * Robolectric tests for another user's profile and for the current user's follows, fans and
 * blacklist, run against TestServer. Each test creates users with TestServer.user and sets up
 * relations by posting to the API as those users. In every test the last user() call is the one
 * for 13900000001, the viewer. Screens are then built from intents, driven through their dialogs
 * and list rows, and checked against both their labels and the rows in the server store tables.
 * The helpers rows, fans and befriend work on the server directly. row lays out a RecyclerView so
 * a holder exists for the position asked for.
 */
package com.wt.friends

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wt.friends.TestServer.User
import com.wt.friends.TestServer.user
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.message.act.ChatAct
import com.wt.friends.ui.message.act.FriendsDetailAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.ui.user.act.UserBlacklistAct
import com.wt.friends.ui.user.act.UserFansAct
import com.wt.friends.ui.user.act.UserFollowAct
import com.wt.friends.utils.dialog.AddFailDialog
import com.wt.friends.utils.dialog.AddFriendsDialog
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.NickNameDialog
import com.wt.friends.utils.dialog.ReportDialog
import com.wt.friends.utils.dialog.TipsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Another user's profile (follow, friend request, remark, report, blacklist, delete), and my follows, fans and blacklist. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {

    /**
     * A getter, so every access asks Robolectric for the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up through TestServer on every access, so it always reads the store of the running
     * test.
     */
    private val store get() = TestServer.server.store()

    /**
     * Returns every row of the named store table. Tests count or filter these rows instead of
     * trusting the screen.
     */
    private fun rows(table: String) = store.table(table).all()

    /**
     * Reads data.userInfo.fans from the homepage endpoint, so fan checks use the server's count
     * rather than a label.
     */
    private fun fans(of: User) = TestServer.post("/api/circle/homepage", "id" to of.id)
        .getJSONObject("data").getJSONObject("userInfo").getInt("fans")

    /**
     * me sends a request with the content "hi", and other accepts it with type 1. The newest
     * friend_apply row is taken as that request, so nothing may insert an apply row in between.
     */
    private fun befriend(me: User, other: User) {
        me.post("/api/Account/set_friend", "user_id" to other.id, "content" to "hi")
        val mid = rows("friend_apply").last().get("id").asInt
        other.post("/api/Message/set_friend_id", "mid" to mid, "type" to 1)
    }

    @Before
    fun setUp() {
        // Runs before every test, so each one starts without the users and rows of earlier tests.
        TestServer.fresh()
    }

    /**
     * Unlike shown in ProfileSettingsTest, this returns the newest dialog of the type whether or
     * not it is still showing. It throws if none was ever shown.
     */
    private inline fun <reified D> dialog(): D = ShadowDialog.getShownDialogs().filterIsInstance<D>().last()

    private fun click(d: android.app.Dialog, id: Int) = d.findViewById<View>(id).performClick()

    /**
     * The friend id travels as a String extra named friendId.
     */
    private fun profile(of: User) = openProfile(Intent(app, CircleFriendInfoAct::class.java).putExtra("friendId", of.id.toString()))

    private fun openProfile(intent: Intent): CircleFriendInfoAct {
        val act = Robolectric.buildActivity(CircleFriendInfoAct::class.java, intent).setup().get()
        // mDataObj becomes non-null once the profile has loaded, and only then are its labels and
        // buttons ready to read.
        TestServer.waitFor { act.mDataObj != null }
        return act
    }

    private fun CircleFriendInfoAct.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits for the adapter to hold the position, then measures and lays out at a fixed 1080x1920.
     * Without a layout pass in a headless test no holder exists, and `!!` throws for rows outside
     * that area.
     */
    private fun RecyclerView.row(position: Int): View {
        TestServer.waitFor { adapter!!.itemCount > position }
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun profileOpenedFromADynamicShowsTheUserAndFollowingCountsAFan() {
        val li = user("13900000002", "李阿姨")
        // li creates a circle and posts a dynamic into it; both ids are read from data.id of the
        // responses.
        val circle = li.post("/api/circle/edit", "img" to "/a.png", "title" to "晨练圈", "content" to "早上好",
            "province_id" to 110000, "city_id" to 110100).getJSONObject("data").getInt("id")
        val dynamic = li.post("/api/circle/edit_dynamic", "circle_list" to circle, "content" to "今天打太极")
            .getJSONObject("data").getInt("id")
        user("13900000001", "张老师")
        val details = Robolectric.buildActivity(DynamicDetailsAct::class.java,
            Intent(app, DynamicDetailsAct::class.java).putExtra("id", dynamic.toString())).setup().get()
        // Clicking the author area of the first detail row starts the profile. openProfile then
        // builds the profile from the intent that was started.
        details.findViewById<RecyclerView>(R.id.recyclerView).row(0).findViewById<View>(R.id.friend_info_layout).performClick()
        val act = openProfile(shadowOf(app).nextStartedActivity)

        assertEquals("李阿姨", act.text(R.id.text_nickname))
        assertEquals("0", act.text(R.id.text_fans_count))
        val dynamics = act.findViewById<RecyclerView>(R.id.rvDynamic)
        assertEquals("今天打太极", dynamics.row(0).findViewById<TextView>(R.id.text_title).text.toString())
        // The second row of the dynamics list is titled "全部", after the posted dynamic.
        assertEquals("全部", dynamics.row(1).findViewById<TextView>(R.id.text_title).text.toString())
        assertEquals("晨练圈", act.findViewById<RecyclerView>(R.id.rvCircle).row(0).findViewById<TextView>(R.id.text_title).text.toString())

        // The first click follows. The server then counts one fan and writes a single category-3
        // notice to li, and the second click undoes the follow.
        act.findViewById<View>(R.id.btn_follow).performClick()
        TestServer.waitFor { act.text(R.id.btn_follow) == "已关注" }
        assertEquals(1, fans(li))
        assertEquals(1, rows("notice").count { it.get("uid").asInt == li.id && it.get("category").asInt == 3 })
        act.findViewById<View>(R.id.btn_follow).performClick()
        TestServer.waitFor { act.text(R.id.btn_follow) == "关注TA" }
        assertEquals(0, fans(li))
    }

    @Test
    fun friendDetailsSetARemarkAndDeleteTheFriendAfterTheConfirm() {
        val li = user("13900000002", "李阿姨")
        val me = user("13900000001", "张老师")
        befriend(me, li)
        // FriendsDetailAct takes the id as an Int extra, unlike the String friendId used by
        // CircleFriendInfoAct.
        val act = Robolectric.buildActivity(FriendsDetailAct::class.java,
            Intent(app, FriendsDetailAct::class.java).putExtra("id", li.id)).setup().get()
        val name = act.findViewById<TextView>(R.id.text_user_name)
        TestServer.waitFor { name.text == "李阿姨" }
        act.findViewById<View>(R.id.relative_remarks).performClick()
        // The dialog is looked up again for the click. dialog() returns the newest NickNameDialog,
        // so both calls reach the same instance.
        dialog<NickNameDialog>().findViewById<EditText>(R.id.edit_nickname).setText("老李")
        click(dialog<NickNameDialog>(), R.id.tv_confirm)
        TestServer.waitFor { name.text == "老李" }
        act.findViewById<View>(R.id.text_chat).performClick()
        val chat = shadowOf(app).nextStartedActivity
        // The chat intent carries the friend id as a String and the remark, not the nickname, as
        // toNickName.
        assertEquals(li.id.toString() to "老李", chat.getStringExtra("friendId") to chat.getStringExtra("toNickName"))
        act.findViewById<View>(R.id.relative_delete).performClick()
        click(dialog<TipsDialog>(), R.id.tv_confirm)
        // Finishing only happens after the delete is confirmed; the empty friend table proves the
        // server removed the relation.
        TestServer.waitFor { act.isFinishing }
        assertTrue(rows("friend").isEmpty())
    }

    @Test
    fun friendDetailsTheServerRefusesKeepThePageHidden() {
        val li = user("13900000002", "李阿姨")
        // With is_see set to 0, the server refuses li's page to other users.
        li.post("/api/member/edit_user", "is_see" to 0)
        user("13900000001", "张老师")
        val act = Robolectric.buildActivity(FriendsDetailAct::class.java,
            Intent(app, FriendsDetailAct::class.java).putExtra("id", li.id)).setup().get()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "该用户禁止陌生人查看主页" }
        // After the refusal toast, settle lets the remaining posted work run. The page layout must
        // still be GONE at that point.
        TestServer.settle()
        assertEquals(View.GONE, act.findViewById<View>(R.id.parent_layout).visibility)
    }

    @Test
    fun friendRequestIsSentWithItsMessageAndRefusedWhereAddingIsForbidden() {
        val li = user("13900000002", "李阿姨")
        user("13900000001", "张老师")
        val act = profile(li)
        act.findViewById<View>(R.id.btn_add_friend).performClick()
        val add = dialog<AddFriendsDialog>()
        add.findViewById<EditText>(R.id.edit_content).setText("我是老张")
        // The typed message must be stored as the content of the one new friend_apply row.
        click(add, R.id.text_sure)
        TestServer.waitFor { rows("friend_apply").isNotEmpty() }
        assertEquals("我是老张", rows("friend_apply").single().get("content").asString)
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "好友申请已发送" }

        // Once li forbids adding, a second request must show AddFailDialog and leave exactly the
        // one earlier apply row.
        li.post("/api/member/edit_user", "is_prohibit_adding" to 1)
        act.findViewById<View>(R.id.btn_add_friend).performClick()
        click(dialog<AddFriendsDialog>(), R.id.text_complete)
        TestServer.waitFor { ShadowDialog.getShownDialogs().any { it is AddFailDialog } }
        assertTrue(dialog<AddFailDialog>().isShowing)
        assertEquals(1, rows("friend_apply").size)
    }

    @Test
    fun remarkReportBlacklistChatAndDeleteAFriend() {
        val li = user("13900000002", "李阿姨")
        val me = user("13900000001", "张老师")
        befriend(me, li)
        val act = profile(li)

        act.findViewById<View>(R.id.remark_layout).performClick()
        val remark = dialog<NickNameDialog>()
        remark.findViewById<EditText>(R.id.edit_nickname).setText("老李")
        click(remark, R.id.tv_confirm)
        TestServer.waitFor { act.text(R.id.text_nickname) == "老李" }
        // The remark is stored in the remark table and replaces the nickname shown on the profile.
        assertEquals("老李", rows("remark").single().get("remarks").asString)

        act.findViewById<View>(R.id.text_report).performClick()
        TestServer.waitFor { ShadowDialog.getShownDialogs().any { it is ReportDialog } }
        val report = dialog<ReportDialog>()
        click(report, R.id.type_layout)
        // The type picker is committed without moving its wheel, so the first entry is chosen. It
        // is stored as mark 1 with the type name "色情低俗".
        click(dialog<ListDialog>(), R.id.commit)
        report.findViewById<EditText>(R.id.edit_reason).setText("发广告")
        click(report, R.id.btn_commit)
        TestServer.waitFor { rows("report").isNotEmpty() }
        val stored = rows("report").single()
        assertEquals(listOf(li.id, 1, "色情低俗", "发广告"), listOf(stored.get("other_id").asInt, stored.get("mark").asInt,
            stored.get("type_name").asString, stored.get("content").asString))

        // The first pass adds li to the blacklist and the second removes her. Each label is
        // checked together with whether a blacklist row exists.
        for (shown in listOf("移除黑名单", "加入黑名单")) {
            act.findViewById<View>(R.id.text_add_blacklist).performClick()
            click(dialog<TipsDialog>(), R.id.tv_confirm)
            TestServer.waitFor { act.text(R.id.text_blacklist) == shown }
            assertEquals(shown == "移除黑名单", rows("blacklist").isNotEmpty())
        }

        act.findViewById<View>(R.id.text_chat).performClick()
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(ChatAct::class.java.name, chat.component!!.className)
        assertEquals(li.id.toString(), chat.getStringExtra("friendId"))
        // The chat screen's title bar shows the remark, not li's nickname.
        assertEquals("老李", TestServer.barTitle(Robolectric.buildActivity(ChatAct::class.java, chat).setup().get()))

        act.findViewById<View>(R.id.delete_layout).performClick()
        click(dialog<TipsDialog>(), R.id.tv_confirm)
        TestServer.waitFor { rows("friend").isEmpty() }
        // Each poll idles the main looper by 500 ms, because the activity only finishes after a
        // delayed step that follows the delete.
        TestServer.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); act.isFinishing }
    }

    @Test
    fun myFollowsFansAndBlacklistShowAndChangeTheServersLists() {
        val li = user("13900000002", "李阿姨")
        val wang = user("13900000003", "王大爷")
        val zhao = user("13900000004", "赵叔")
        val me = user("13900000001", "张老师")
        // The type 1 posts create follows. The type 2 post on zhao is what makes him appear in the
        // blacklist screen.
        me.post("/api/member/follow", "to_uid" to li.id, "type" to 1)
        wang.post("/api/member/follow", "to_uid" to me.id, "type" to 1)
        me.post("/api/member/follow", "to_uid" to zhao.id, "type" to 2)
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        tab.findViewById<android.widget.LinearLayout>(R.id.tab_bar).getChildAt(4).performClick()
        // The tab is ready once the nickname label shows the viewer; the three rows are clicked
        // only after that.
        TestServer.waitFor { tab.findViewById<TextView>(R.id.text_nickname).text == "张老师" }
        val screens = listOf(R.id.follow_layout, R.id.fans_layout, R.id.blacklist_layout).map {
            tab.findViewById<View>(it).performClick()
            shadowOf(app).nextStartedActivity
        }
        assertEquals(listOf(UserFollowAct::class.java.name, UserFansAct::class.java.name, UserBlacklistAct::class.java.name),
            screens.map { it.component!!.className })

        val follows = Robolectric.buildActivity(UserFollowAct::class.java, screens[0]).setup().get()
        val followRow = follows.findViewById<RecyclerView>(R.id.recyclerView).row(0)
        assertEquals("李阿姨", followRow.findViewById<TextView>(R.id.text_name).text.toString())
        followRow.findViewById<View>(R.id.status_layout).performClick()
        // Unfollowing asks for confirmation. After it, the count label reads "0" and the follow
        // row is gone.
        click(dialog<TipsDialog>(), R.id.tv_confirm)
        TestServer.waitFor { follows.findViewById<TextView>(R.id.text_count).text == "0" }
        assertFalse(rows("follow").any { it.get("uid").asInt == me.id && it.get("to_uid").asInt == li.id })

        val fans = Robolectric.buildActivity(UserFansAct::class.java, screens[1]).setup().get()
        val fanRow = fans.findViewById<RecyclerView>(R.id.recyclerView).row(0)
        assertEquals("王大爷", fanRow.findViewById<TextView>(R.id.text_fans_name).text.toString())
        // A fan row's status button follows back without a confirmation, and the status becomes
        // "相互关注".
        fanRow.findViewById<View>(R.id.status_layout).performClick()
        val status = { fans.findViewById<RecyclerView>(R.id.recyclerView).row(0).findViewById<TextView>(R.id.text_status).text.toString() }
        TestServer.waitFor { status() == "相互关注" }
        assertTrue(rows("follow").any { it.get("uid").asInt == me.id && it.get("to_uid").asInt == wang.id })
        fans.findViewById<RecyclerView>(R.id.recyclerView).row(0).findViewById<View>(R.id.status_layout).performClick()
        // The second click does ask for confirmation. After it the viewer has no follow rows at
        // all, since the follow of li was removed earlier.
        click(dialog<TipsDialog>(), R.id.tv_confirm)
        TestServer.waitFor { status() == "关注" }
        assertFalse(rows("follow").any { it.get("uid").asInt == me.id })

        val blacklist = Robolectric.buildActivity(UserBlacklistAct::class.java, screens[2]).setup().get()
        val blackRow = blacklist.findViewById<RecyclerView>(R.id.recyclerView).row(0)
        assertEquals("赵叔", blackRow.findViewById<TextView>(R.id.text_userName).text.toString())
        // Releasing from the blacklist needs no confirmation and empties both the table and the
        // list.
        blackRow.findViewById<View>(R.id.text_relieve).performClick()
        TestServer.waitFor { rows("blacklist").isEmpty() }
        TestServer.waitFor { blacklist.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 0 }
    }

    @Test
    fun fansBeyondTheFirstTwentyLoadWhenTheListIsPulledUp() {
        val me = user("13900000001", "张老师")
        (1..21).forEach { user("139000001%02d".format(it), "老友$it").post("/api/member/follow", "to_uid" to me.id, "type" to 1) }
        // Called again so that the viewer is once more the last user created before the screen
        // opens.
        user("13900000001", "张老师")
        val fans = Robolectric.buildActivity(UserFansAct::class.java).setup().get()
        val list = fans.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds 20 fans, one fewer than exist.
        TestServer.waitFor { list.adapter!!.itemCount == 20 }
        list.scrollToPosition(19)
        list.row(19)
        // Scrolls to and lays out the last loaded row, then drags the refresh layout through 32
        // points from y 400 down to y 90, an upward pull that loads the next page.
        TestServer.drag(fans.findViewById(R.id.refreshLayout), *FloatArray(32) { 400f - it * 10 })
        TestServer.waitFor { list.adapter!!.itemCount == 21 }
        assertEquals("21", fans.findViewById<TextView>(R.id.text_count).text.toString())
    }

    @Test
    fun ownProfileHasNoActionsAndARefusedFollowOrCancelledConfirmsChangeNothing() {
        val li = user("13900000002", "李阿姨")
        val me = user("13900000001", "张老师")
        // On the viewer's own profile the action bar at the bottom is hidden.
        assertEquals(View.GONE, profile(me).findViewById<View>(R.id.bottom_layout).visibility)
        // Type 2 from li to the viewer stores a blacklist row owned by li, which is why the follow
        // below is refused.
        li.post("/api/member/follow", "to_uid" to me.id, "type" to 2)
        val act = profile(li)
        act.findViewById<View>(R.id.remark_layout).performClick()
        dialog<NickNameDialog>().findViewById<EditText>(R.id.edit_nickname).setText("老李")
        // Cancelling the dialogs must send nothing. No remark or follow row appears, and the
        // blacklist holds only li's row.
        click(dialog<NickNameDialog>(), R.id.tv_cancel)
        act.findViewById<View>(R.id.text_add_blacklist).performClick()
        click(dialog<TipsDialog>(), R.id.tv_cancel)
        act.findViewById<View>(R.id.btn_follow).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "对方已将你加入黑名单，无法关注" }
        assertEquals("关注TA", act.text(R.id.btn_follow))
        assertEquals("李阿姨", act.text(R.id.text_nickname))
        assertTrue(rows("follow").isEmpty() && rows("remark").isEmpty())
        assertEquals(listOf(li.id), rows("blacklist").map { it.get("uid").asInt })
    }

    @Test
    fun reportKeepsTheChosenTypeWhenThePickerIsReopenedAndNeedsAReason() {
        val li = user("13900000002", "李阿姨")
        user("13900000001", "张老师")
        val act = profile(li)
        act.findViewById<View>(R.id.text_report).performClick()
        TestServer.waitFor { ShadowDialog.getShownDialogs().any { it is ReportDialog } }
        val report = dialog<ReportDialog>()
        // Opening and committing the picker twice must keep the same type, and not reset it or
        // move to another entry.
        repeat(2) {
            click(report, R.id.type_layout)
            click(dialog<ListDialog>(), R.id.commit)
        }
        assertEquals("色情低俗", report.findViewById<TextView>(R.id.text_type).text.toString())
        // Submitting without a reason only shows a toast. The report row appears only after a
        // reason is typed, stored with type 1.
        click(report, R.id.btn_commit)
        assertEquals("请填写举报原因", ShadowToast.getTextOfLatestToast())
        report.findViewById<EditText>(R.id.edit_reason).setText("发广告")
        click(report, R.id.btn_commit)
        TestServer.waitFor { rows("report").isNotEmpty() }
        assertEquals(1, rows("report").single().get("type").asInt)
    }
}
