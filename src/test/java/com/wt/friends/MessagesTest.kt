/*
 * Drives the app's message screens under Robolectric against the in-process TestServer: each test
 * seeds users and records through user handles and their post calls, clicks through real
 * activities, then checks both the widgets and the server's store tables. Replies arrive
 * asynchronously, so the helpers next(), row() and dialog() poll with TestServer.waitFor and pick
 * up activities the app starts from the shadow application's queue. Phones feeds a fixed contact
 * book through a static field that a test sets before registering the provider. Msg wraps the tab
 * screen opened on its message tab and switches between its three sub-tabs.
 */
package com.wt.friends

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hjq.permissions.PermissionRequestFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.TestServer.user
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.mall.act.MallOrderDetailsAct
import com.wt.friends.ui.message.MsgFragment
import com.wt.friends.ui.home.act.SearchUserAct
import com.wt.friends.ui.message.act.ChatAct
import com.wt.friends.ui.message.act.ContactsAct
import com.wt.friends.ui.message.act.DynamicCircleAct
import com.wt.friends.ui.message.act.FriendsAddAct
import com.wt.friends.ui.message.act.FriendsApplyAct
import com.wt.friends.ui.message.act.SystemActivityAct
import com.wt.friends.ui.message.act.SystemCommentAct
import com.wt.friends.ui.message.act.SystemFollowAct
import com.wt.friends.ui.message.act.SystemMsgAct
import com.wt.friends.ui.message.act.SystemOrderAct
import com.wt.friends.ui.message.act.SystemQuanAct
import com.wt.friends.ui.message.act.SystemZanAct
import com.wt.friends.ui.message.act.SystemZhuanAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.dialog.AddFriendsDialog
import com.wt.friends.utils.dialog.ShareFriendsDialog
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.wxapi.WXEntryActivity
import friendserver.Seed
import friendserver.Shared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Messages: friends and requests, phone contacts, invites, private chat and notifications. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    /**
     * Read again on each access, so every use sees the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read again on each access, so it always refers to the current server's store after setUp has
     * called TestServer.fresh().
     */
    private val store get() = TestServer.server.store()

    /**
     * Every row of the named store table, used to assert what the server recorded.
     */
    private fun rows(table: String) = store.table(table).all()
    /**
     * Null when no toast has been shown yet.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The phone's contacts, as Android's contacts provider gives them. */
    class Phones : ContentProvider() {
        // Returning true reports the provider as ready once Robolectric registers it.
        override fun onCreate() = true
        // Ignores the uri, projection, selection, arguments and sort order: every query returns
        // all of book, with name and number filled and the four photo columns null.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, "photo_id", "photo_file_id", "photo_uri", "photo_thumb_uri"))
                .apply { book.forEach { addRow(arrayOf(it.first, it.second, null, null, null, null)) } }
        override fun getType(uri: Uri): String? = null
        // Writes have no effect: insert gives null, and delete and update report zero rows.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        // Shared by all instances and kept between tests, because setUp never resets it; a test
        // must assign it before calling setupContentProvider.
        companion object { var book = listOf<Pair<String, String>>() }
    }

    @Before
    fun setUp() {
        // Runs before every test, so each test starts from the server state that
        // TestServer.fresh() sets up.
        TestServer.fresh()
    }

    /**
     * Takes the most recently shown dialog of type D; last() throws NoSuchElementException when no
     * such dialog has been shown.
     */
    private inline fun <reified D> dialog(): D = ShadowDialog.getShownDialogs().filterIsInstance<D>().last()
    private fun android.app.Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The text of a TextView under this view, as a plain String for comparisons.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits until the app starts the screen T, then builds it with the app's intent. */
    private inline fun <reified T : Activity> next(): T {
        // peekNextStartedActivity leaves the intent queued, so the wait can poll repeatedly; the
        // next line then consumes it, and the screen is built with the app's own intent and
        // extras.
        TestServer.waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == T::class.java.name }
        // setup() takes the activity through create, start and resume, so its first requests to
        // the server are already sent.
        return Robolectric.buildActivity(T::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun RecyclerView.row(position: Int): View {
        // Rows arrive after the server replies; the wait ends only once the adapter holds more
        // items than position.
        TestServer.waitFor { adapter!!.itemCount > position }
        // A measure spec of 0 means UNSPECIFIED with size 0; the layout that follows, in a 1080 by
        // 5000 box, creates view holders for every row that fits, so
        // findViewHolderForAdapterPosition finds the row instead of returning null.
        measure(0, 0)
        layout(0, 0, 1080, 5000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The newest message is the final object of the son_list array inside the adapter's last data
     * entry.
     */
    private fun ChatAct.last() = mAdapter!!.data.last().getJSONArray("son_list").let { it.getJSONObject(it.length() - 1) }
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    /** The main screen on its message tab, showing the sub-tab (0 chats, 1 notices, 2 friends). */
    private class Msg(val screen: ActivityController<TabAct>) {
        // Read through the controller on each access, so it returns the activity the controller
        // currently holds.
        val tab get() = screen.get()
        // The cast fails unless the fragment registered under that tag has already been added.
        val fragment get() = tab.supportFragmentManager.findFragmentByTag("消息") as MsgFragment
        val list: RecyclerView get() = fragment.requireView().findViewById(R.id.recyclerView)
        // Sub-tab index 0, 1 or 2 picks the view to click; any other index throws.
        fun show(sub: Int) = tab.findViewById<View>(listOf(R.id.relative_friends, R.id.relative_system, R.id.relative_friends_list)[sub]).performClick()
    }

    private fun messages(sub: Int = 0): Msg {
        val screen = Robolectric.buildActivity(TabAct::class.java).setup()
        // Child 3 of the bottom bar is the message tab.
        screen.get().findViewById<LinearLayout>(R.id.tab_bar).getChildAt(3).performClick()
        // Waits until the app's cached profile has a non-empty number, so the profile load has
        // finished before any list is read.
        TestServer.waitFor { Apps.getInstance().userInfoObj.optString("number").isNotEmpty() }
        return Msg(screen).apply { show(sub) }
    }

    private fun sendRequest(text: String) {
        // An empty text still confirms, which sends a request whose content is empty.
        dialog<AddFriendsDialog>().apply { findViewById<EditText>(R.id.edit_content).setText(text); click(R.id.text_sure) }
    }

    @Test
    fun aSearchedUserGetsTheRequestAcceptsItAndTheFriendsListShowsIt() {
        // The third user's name also contains the keyword searched at the end of the test, but
        // they never become a friend.
        user("13900000003", "张三丰")
        val li = user("13900000002", "李阿姨")
        val me = user("13900000001", "张老师")
        messages(2).tab.click(R.id.image_share)
        val add = next<FriendsAddAct>()
        add.findViewById<EditText>(R.id.edit_name).setText("李")
        add.click(R.id.text_search)
        // Row 0 is the only match for the search, and its add button opens the AddFriendsDialog
        // that sendRequest fills in.
        add.list().row(0).findViewById<View>(R.id.text_add_friends).performClick()
        sendRequest("我是老张")
        TestServer.waitFor { toast() == "好友申请已发送" }
        // single() also checks that exactly one request row exists.
        assertEquals("我是老张", rows("friend_apply").single().get("content").asString)

        // From here the screens run as li, the receiver of the request.
        TestServer.login("13900000002")
        val hers = messages()
        val header = hers.fragment.headerView
        // The header joins the sender's nickname and the request text with a full-width colon.
        TestServer.waitFor { header.text(R.id.text_content) == "张老师：我是老张" }
        assertEquals("1", header.text(R.id.text_list_num))
        header.findViewById<View>(R.id.itemLayout).performClick()
        val apply = next<FriendsApplyAct>()
        apply.list().row(0).findViewById<View>(R.id.text_agree).performClick()
        // Agreeing replaces the row's buttons with a status text, so the test waits for that text
        // to become visible before reading it.
        TestServer.waitFor { apply.list().row(0).findViewById<View>(R.id.text_status_msg).visibility == View.VISIBLE }
        assertEquals("已同意", apply.list().row(0).text(R.id.text_status_msg))
        // Friendship is checked in both directions.
        assertTrue(Shared.isFriend(store, li.id, me.id) && Shared.isFriend(store, me.id, li.id))
        // The pending count is hidden with INVISIBLE, not GONE, once no request is left.
        TestServer.waitFor { header.findViewById<View>(R.id.text_list_num).visibility == View.INVISIBLE }
        hers.show(2)
        TestServer.waitFor { hers.list.adapter!!.itemCount == 1 && hers.list.row(0).text(R.id.text_nickname) == "张老师" }
        hers.list.row(0).findViewById<View>(R.id.container_layout).performClick()
        // The profile screen receives the friend's id as a String extra.
        assertEquals(me.id.toString(), next<CircleFriendInfoAct>().intent.getStringExtra("friendId"))
        hers.tab.click(R.id.image_share)
        val search = next<FriendsAddAct>()
        search.findViewById<EditText>(R.id.edit_name).setText("张老")
        search.click(R.id.text_search)
        // Because the found user is already a friend, the add button shows the view-info label
        // instead of an add label.
        TestServer.waitFor { search.list().row(0).text(R.id.text_add_friends) == "查看信息" }
        // The row body and the button must both open the same profile.
        for (id in listOf(R.id.container_layout, R.id.text_add_friends)) {
            search.list().row(0).findViewById<View>(id).performClick()
            assertEquals(me.id.toString(), next<CircleFriendInfoAct>().intent.getStringExtra("friendId"))
        }

        hers.fragment.requireView().findViewById<EditText>(R.id.edit_keyword).setText("张")
        hers.fragment.requireView().findViewById<View>(R.id.text_search).performClick()
        val found = next<SearchUserAct>().list()
        TestServer.waitFor { found.adapter!!.itemCount > 0 }
        // Only the friend is expected, even though the third user's name also contains the
        // keyword.
        assertEquals(listOf("张老师"), (0 until found.adapter!!.itemCount).map { found.row(it).text(R.id.text_user_name) })
    }

    @Test
    fun anIgnoredRequestMakesNoFriendAndContactsWhoAreFriendsAreLeftOutOfAddAll() {
        val li = user("13900000002", "李阿姨")
        val wang = user("13900000003", "王大爷")
        val me = user("13900000001", "张老师")
        me.post("/api/Account/set_friend", "user_id" to li.id)
        // Type 1 accepts the request, so li is already a friend when the contacts list shows her
        // later.
        li.post("/api/Message/set_friend_id", "mid" to rows("friend_apply").last().get("id").asInt, "type" to 1)
        // wang's request to me stays pending; it is row 0 of the apply list built next.
        wang.post("/api/Account/set_friend", "user_id" to me.id, "content" to "我是老王")
        val apply = Robolectric.buildActivity(FriendsApplyAct::class.java).setup().get()
        apply.list().row(0).findViewById<View>(R.id.text_ignore).performClick()
        TestServer.waitFor { apply.list().row(0).findViewById<View>(R.id.text_status_msg).visibility == View.VISIBLE }
        assertEquals("已忽略", apply.list().row(0).text(R.id.text_status_msg))
        // Ignoring stores status 2 on the request row, and no friendship is created.
        assertEquals(2, rows("friend_apply").last().get("status").asInt)
        assertTrue(!Shared.isFriend(store, me.id, wang.id) && !Shared.isFriend(store, wang.id, me.id))

        Phones.book = listOf("李姐" to "13900000002", "老王" to "13900000003")
        // Registers Phones under the contacts authority, so the app's contact queries reach it.
        Robolectric.setupContentProvider(Phones::class.java, ContactsContract.AUTHORITY)
        val refused = Robolectric.buildActivity(ContactsAct::class.java).setup().get()
        val ask = refused.supportFragmentManager.fragments.single { it is PermissionRequestFragment }
        // The permission library adds PermissionRequestFragment; passing it a denied result with
        // this request code simulates the user refusing the permission.
        ask.onRequestPermissionsResult(0x4850, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        TestServer.waitFor { ShadowDialog.getShownDialogs().any { it is TipsDialog } }
        dialog<TipsDialog>().click(R.id.tv_confirm)
        // Confirming the TipsDialog opens the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // A new screen is built because the refused one already handled its permission result.
        val list = Robolectric.buildActivity(ContactsAct::class.java).setup().get().list()
        // Three items: a header row at 0 holding the add-all control, then the two matched
        // contacts.
        TestServer.waitFor { list.adapter!!.itemCount == 3 }
        // Row 1 is the friend (view-info label); row 2 is wang (add label).
        assertEquals(listOf("查看信息", "+加好友"), (1..2).map { list.row(it).text(R.id.text_add) })
        list.row(1).findViewById<View>(R.id.text_add).performClick()
        assertEquals(li.id.toString(), next<CircleFriendInfoAct>().intent.getStringExtra("friendId"))
        list.row(0).findViewById<View>(R.id.add_all_layout).performClick()
        sendRequest("")
        TestServer.waitFor { toast() == "已向1位用户发送好友申请" }
        // The only pending request (status 0) is me to wang: add-all skipped the friend, wang's
        // ignored request stays at status 2, and li's accepted one does not count.
        assertEquals(listOf(me.id to wang.id), rows("friend_apply").filter { it.get("status").asInt == 0 }.map { it.get("uid").asInt to it.get("to_uid").asInt })
    }

    @Test
    fun phoneContactsMatchUsersWhoAreAddedOneOrAllAndInvitesRunTheirSharePaths() {
        val li = user("13900000002", "李阿姨")
        val wang = user("13900000003", "王大爷")
        user("13900000001", "张老师")
        // Spaces, a country prefix and dashes must still match the users' numbers; the third
        // number matches no user, so it adds no row.
        Phones.book = listOf("李姐" to "139 0000 0002", "老王" to "+86 139-0000-0003", "送水" to "13812345678")
        Robolectric.setupContentProvider(Phones::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        messages(2).tab.click(R.id.image_share)
        val add = next<FriendsAddAct>()
        add.click(R.id.contacts_layout)
        val contacts = next<ContactsAct>()
        val list = contacts.list()
        TestServer.waitFor { list.adapter!!.itemCount == 3 }
        // Rows show the server nicknames, not the names stored in the phone book.
        assertEquals(listOf("李阿姨", "王大爷"), (1..2).map { list.row(it).text(R.id.nickNameView) })
        list.row(1).findViewById<View>(R.id.text_add).performClick()
        sendRequest("老同学")
        TestServer.waitFor { toast() == "好友申请已发送" }
        list.row(0).findViewById<View>(R.id.add_all_layout).performClick()
        sendRequest("一起晨练")
        TestServer.waitFor { toast() == "已向2位用户发送好友申请" }
        // The full list has exactly two rows, so the second request to li replaced the text of her
        // first one instead of adding a new row.
        assertEquals(listOf(li.id to "一起晨练", wang.id to "一起晨练"),
            rows("friend_apply").map { it.get("to_uid").asInt to it.get("content").asString }.sortedBy { it.first })

        // The invite link is the share URL followed by the user's number from the cached profile.
        val link = HttpUrls.SHARE_INVITE_URL + Apps.getInstance().userInfoObj.optString("number")
        // Each invite reopens the share dialog from the add screen and taps one of its ways.
        fun invite(way: Int) = add.click(R.id.linear_share).also { dialog<ShareFriendsDialog>().click(way) }
        invite(R.id.linear_mobile)
        val sms = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The SMS text must end with the invite link.
        assertTrue(sms.getStringExtra("sms_body")!!.endsWith(link))
        invite(R.id.linear_wei)
        next<WXEntryActivity>()
        invite(R.id.linear_qq)
        // waitFor with a constant true gives queued work one turn before the check that no
        // activity was started.
        TestServer.waitFor { true }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aChatShowsItsHistoryPagesBackAndSendsTextImageAndCircleCards() {
        val li = user("13900000002", "李阿姨")
        val me = user("13900000001", "张老师")
        // The circle id comes from the data object of the reply; me joins it next, so it appears
        // in the circle picker used at the end.
        val circle = li.post("/api/circle/edit", "img" to "/a.png", "title" to "晨练圈", "content" to "早上好",
            "province_id" to 110000, "city_id" to 110100).getJSONObject("data").getInt("id")
        me.post("/api/circle/join_circle", "circle_id" to circle)
        // 21 messages is one more than the 20 the chat screen loads first, which lets the test
        // check paging.
        for (n in 1..21) li.post("/api/Chat/set_chat", "from" to li.id, "to" to me.id, "type" to 0, "content" to "消息$n")
        val msg = messages()
        // Re-read on each call, because rebinding can replace the row view; row 0 is a header, so
        // the conversation is at 1.
        val row = { msg.list.row(1) }
        // The preview shows the newest message, and the unread count is 21.
        TestServer.waitFor { row().text(R.id.text_content) == "消息21" && row().text(R.id.text_number) == "21" }
        row().findViewById<View>(R.id.container_layout).performClick()
        val chat = next<ChatAct>()
        assertEquals("李阿姨", TestServer.barTitle(chat))
        // The first page holds 20 items; the pull-to-refresh loads the 21st, older one.
        TestServer.waitFor { chat.mAdapter!!.getChatItemCount() == 20 }
        chat.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        // Each poll advances the main looper clock by 300 ms, so delayed refresh work can finish.
        TestServer.waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); chat.mAdapter!!.getChatItemCount() == 21 }

        chat.click(R.id.text_send)
        // An empty send is rejected on the device, with no server round trip, so no wait is
        // needed.
        assertEquals("请输入发送内容", toast())
        chat.click(R.id.emoji_layout_click)
        chat.findViewById<RecyclerView>(R.id.rvEmoji).row(0).findViewById<View>(R.id.text_emoji).performClick()
        chat.findViewById<EditText>(R.id.edit_content).append("早")
        chat.click(R.id.text_send)
        // The sent text is the first emoji's text followed by the appended character, both in the
        // list and in the stored chat row.
        TestServer.waitFor { chat.last().optString("content") == "\uD83D\uDE01早" }
        assertEquals("\uD83D\uDE01早", rows("chat").last().get("content").asString)

        val album = File(app.cacheDir, "album").apply { mkdirs() }
        // Writes one 8 by 8 PNG into a cache folder; the next line publishes that folder's path
        // under the friends.device.album property before the image button is tapped.
        File(album, "tea.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("friends.device.album", album.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        chat.click(R.id.linear_image)
        val pick = shadowOf(chat).nextStartedActivityForResult
        TestServer.pickOnePhoto(chat, pick)
        // Type 1 is expected for the image message, whose stored content ends in .png.
        TestServer.waitFor { rows("chat").last().get("type").asInt == 1 }
        assertTrue(rows("chat").last().get("content").asString.endsWith(".png"))

        chat.click(R.id.linear_quan)
        val choose = shadowOf(chat).nextStartedActivityForResult
        // The circle picker is built from the intent the chat screen started for a result; row 0
        // is the circle me joined.
        val circles = Robolectric.buildActivity(DynamicCircleAct::class.java, choose.intent).setup().get()
        circles.list().row(0).findViewById<View>(R.id.check_layout).performClick()
        circles.click(R.id.text_confirm)
        // The picker's result code and intent are delivered back to the chat by hand.
        shadowOf(chat).receiveResult(choose.intent, shadowOf(circles).resultCode, shadowOf(circles).resultIntent)
        TestServer.waitFor { rows("chat").last().get("type").asInt == 2 }
        assertEquals(circle, rows("chat").last().get("link_id").asInt)
        // Type 2 links the circle id; the three messages to li are the text, the image and the
        // circle card.
        assertTrue(rows("chat").filter { it.get("to_uid").asInt == li.id }.size == 3)

        // The preview switches to the circle-invite label, and the unread badge is GONE because me
        // has read everything.
        TestServer.waitFor { row().text(R.id.text_content) == "[圈子邀请]" && row().findViewById<View>(R.id.text_number).visibility == View.GONE }
        row().findViewById<View>(R.id.del_btn).performClick()
        TestServer.waitFor { msg.list.adapter!!.itemCount == 1 }
        // Deleting leaves only the header row, and the server keeps no conversation row for me.
        assertTrue(rows("chat_conv").none { it.get("uid").asInt == me.id })
    }

    @Test
    fun aBlockedSenderIsRefusedAndADeletedConversationComesBackWithTheNextMessage() {
        val li = user("13900000002", "李阿姨")
        val me = user("13900000001", "张老师")
        li.post("/api/Chat/set_chat", "from" to li.id, "to" to me.id, "type" to 0, "content" to "在吗")
        // Type 2 on follow is what the test expects to block me's messages to li.
        li.post("/api/member/follow", "to_uid" to me.id, "type" to 2)
        val msg = messages()
        msg.list.row(1).findViewById<View>(R.id.del_btn).performClick()
        TestServer.waitFor { msg.list.adapter!!.itemCount == 1 }
        li.post("/api/Chat/set_chat", "from" to li.id, "to" to me.id, "type" to 0, "content" to "怎么不回")
        msg.show(0)
        // show(0) selects the chats sub-tab again, so the list reloads and the new message brings
        // the conversation back.
        TestServer.waitFor { msg.list.adapter!!.itemCount == 2 && msg.list.row(1).text(R.id.text_content) == "怎么不回" }
        msg.list.row(1).findViewById<View>(R.id.container_layout).performClick()
        val chat = next<ChatAct>()
        // Deleting the conversation kept the history: both messages from li are loaded.
        TestServer.waitFor { chat.mAdapter!!.getChatItemCount() == 2 }
        chat.findViewById<EditText>(R.id.edit_content).setText("刚看到")
        chat.click(R.id.text_send)
        TestServer.waitFor { toast() == "对方已将你加入黑名单，无法发送消息" }
        assertEquals("刚看到", chat.findViewById<EditText>(R.id.edit_content).text.toString())
        // A refused send keeps the typed text in the input box and stores no chat row.
        assertEquals(2, rows("chat").size)
    }

    @Test
    fun noticesShowByCategoryOpenTheirTargetAndAreMarkedReadOneOrAll() {
        val li = user("13900000002", "李阿姨")
        val wang = user("13900000003", "王大爷")
        val me = user("13900000001", "张老师")
        val circle = me.post("/api/circle/edit", "img" to "/a.png", "title" to "晨练圈", "content" to "早上好",
            "province_id" to 110000, "city_id" to 110100).getJSONObject("data").getInt("id")
        val dynamic = me.post("/api/circle/edit_dynamic", "circle_list" to circle, "content" to "今天打太极")
            .getJSONObject("data").getInt("id")
        val address = me.post("/api/hypermarket/shippingAddressRenew", "name" to "张老师", "mobile" to "13900000001",
            "province" to 110000, "city" to 110100, "area" to 110101, "address" to "长安街1号").getJSONObject("data").getInt("id")
        // Each of the two users produces one notice in every category: follow, like, comment,
        // circle join, repost and circle invite; me also places one order per pass, so two orders.
        for ((n, u) in listOf(li, wang).withIndex()) {
            u.post("/api/member/follow", "to_uid" to me.id, "type" to 1)
            u.post("/api/common/collection", "type" to 3, "mark" to 1, "other_id" to dynamic)
            u.post("/api/common/comment", "type" to 1, "other_id" to dynamic, "content" to "打得好")
            u.post("/api/circle/join_circle", "circle_id" to circle)
            u.post("/api/circle/edit_dynamic", "circle_list" to circle, "content" to "转发", "dynamic_id" to dynamic)
            u.post("/api/circle/edit", "img" to "/b.png", "title" to "广场舞$n", "content" to "来跳舞",
                "province_id" to 110000, "city_id" to 110100, "user_list" to me.id)
            me.post("/api/order/placeProduct", "product_id" to 1, "product_specs_id" to 1, "shipping_address_id" to address)
        }
        val msg = messages(1)
        // Eight category rows; the wait ends when the order row at position 7 shows 2.
        TestServer.waitFor { msg.list.adapter!!.itemCount == 8 && msg.list.row(7).text(R.id.text_number) == "2" }
        // Row 0 shows 3 and row 1 shows 0; every other row counts one notice per user, 2 each.
        assertEquals(listOf("3", "0", "2", "2", "2", "2", "2", "2"), (0..7).map { msg.list.row(it).text(R.id.text_number) })
        assertEquals("王大爷转发了你的动态", msg.list.row(6).text(R.id.text_content))
        // The tab badge is the sum: 3 + 0 + 6 × 2 = 15.
        TestServer.waitFor { msg.tab.findViewById<TextView>(R.id.text_system_num).text == "15" }

        msg.list.row(1).findViewById<View>(R.id.container_layout).performClick()
        assertEquals(7, Robolectric.buildActivity(SystemActivityAct::class.java, shadowOf(app).nextStartedActivity).setup().get().list().adapter!!.itemCount)
        // Each triple is a list position, the screen it opens and the view to tap on that screen's
        // newest row.
        val screens = listOf(Triple(2, SystemFollowAct::class.java, R.id.check_layout),
            Triple(3, SystemZanAct::class.java, R.id.content_layout), Triple(4, SystemCommentAct::class.java, R.id.content_layout),
            Triple(5, SystemQuanAct::class.java, R.id.item_main_layout), Triple(6, SystemZhuanAct::class.java, R.id.content_layout),
            Triple(7, SystemOrderAct::class.java, R.id.item_main_layout))
        // Matched by index to screens; null means tapping a follow notice starts no screen.
        val targets = listOf(null, DynamicDetailsAct::class.java, DynamicDetailsAct::class.java, CircleDetailsAct::class.java,
            DynamicDetailsAct::class.java, MallOrderDetailsAct::class.java)
        for ((i, s) in screens.withIndex()) {
            val (position, screen, tap) = s
            msg.list.row(position).findViewById<View>(R.id.container_layout).performClick()
            TestServer.waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == screen.name }
            val act = Robolectric.buildActivity(screen, shadowOf(app).nextStartedActivity).setup().get()
            val newest = act.list().row(0)
            // The category number of the notice row, read from the adapter.
            val category = msg.fragment.mMsgAdapter!!.getItem(position).type
            // Category 9 counts unread rows in order_notice without a category filter; every other
            // category counts unread notice rows of that category for me.
            val unread = { rows(if (category == 9) "order_notice" else "notice").filter { it.get("uid").asInt == me.id
                && it.get("is_see").asInt == 0 && (category == 9 || it.get("category").asInt == category) } }
            newest.findViewById<View>(tap).performClick()
            // Tapping the newest row marks it read: unread drops from 2 to 1, and its dot,
            // view_red or v_point depending on the row layout, is hidden.
            TestServer.waitFor { unread().size == 1 && act.list().row(0).let { it.findViewById(R.id.view_red) ?: it.findViewById<View>(R.id.v_point) }.visibility != View.VISIBLE }
            // On the circle-notice screen a second tap on the same row is needed before the target
            // screen starts.
            if (position == 5) act.list().row(0).findViewById<View>(tap).performClick()
            assertEquals(targets[i]?.name, shadowOf(app).nextStartedActivity?.component?.className)
            // The toolbar's right button marks every notice on that screen read.
            act.toolbarRight.performClick()
            TestServer.waitFor { unread().isEmpty() }
        }
        // 15 − 6 × 2 = 3: only the row 0 notices, never opened here, stay unread.
        assertEquals(3, me.post("/api/Message/unread_count").getJSONObject("data").getInt("message"))
    }

    @Test
    fun theOperatorsSystemNoticesReachEveryUserAndEachReadsThemForThemselves() {
        val li = user("13900000002", "李阿姨")
        user("13900000001", "张老师")
        val msg = messages(1)
        // A new user already sees all eight categories and a badge of 3 from the seeded system
        // notices.
        TestServer.waitFor { msg.list.adapter!!.itemCount == 8 && msg.tab.findViewById<TextView>(R.id.text_system_num).text == "3" }
        val seeded = Seed.json("system_notices.json").asJsonArray.map { it.asJsonObject.get("content").asString }
        // Row 0 previews the last seeded notice and counts all three.
        assertEquals(listOf(seeded.last(), "3"), listOf(msg.list.row(0).text(R.id.text_content), msg.list.row(0).text(R.id.text_number)))
        msg.list.row(0).findViewById<View>(R.id.container_layout).performClick()
        // Pausing the tab screen lets the later resume trigger the refresh checked at the end.
        msg.screen.pause()
        val system = next<SystemMsgAct>()
        val dots = { (0..2).map { system.list().row(it).findViewById<View>(R.id.view_red).visibility == View.VISIBLE } }
        TestServer.waitFor { system.list().adapter!!.itemCount == 3 }
        // The screen lists the seeded notices in reverse order.
        assertEquals(seeded.reversed(), (0..2).map { system.list().row(it).text(R.id.text_content) })
        assertEquals(listOf(true, true, true), dots())
        system.list().row(1).findViewById<View>(R.id.check_layout).performClick()
        // Tapping the middle row marks only that one read.
        TestServer.waitFor { dots() == listOf(true, false, true) }
        system.toolbarRight.performClick()
        TestServer.waitFor { dots() == listOf(false, false, false) }
        msg.screen.resume()
        // After resuming, the tab badge is hidden and row 0 counts 0.
        TestServer.waitFor { msg.tab.findViewById<View>(R.id.text_system_num).visibility == View.INVISIBLE && msg.list.row(0).text(R.id.text_number) == "0" }

        TestServer.login("13900000002", "李阿姨")
        val theirs = Robolectric.buildActivity(SystemMsgAct::class.java).setup().get()
        TestServer.waitFor { theirs.list().adapter!!.itemCount == 3 }
        // The reads were stored per user: li still has all three dots and an unread count of 3.
        assertTrue((0..2).all { theirs.list().row(it).findViewById<View>(R.id.view_red).visibility == View.VISIBLE })
        assertEquals(3, li.post("/api/Message/unread_count").getJSONObject("data").getInt("message"))
    }
}
