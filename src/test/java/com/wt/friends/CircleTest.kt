/*
 * Drives the circle screens end to end under Robolectric against the in-process TestServer. Each
 * test seeds users, circles and rows through TestServer.post or direct store inserts, then builds
 * activities, clicks views and asserts on the visible text and on the stored rows. The user logged
 * in last is the app's session, so the order of user() calls decides who is acting on screen.
 * Screens opened by a click are built by next() or forResult(), and every wait goes through
 * until(), which advances the main looper's clock until the screen has caught up.
 */
package com.wt.friends

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.util.BGADeviceAlbum
import com.valtavia.library.utils.SPUtils
import com.wt.friends.config.Configs
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.circle.act.CircleInfoEditAct
import com.wt.friends.ui.circle.act.CircleInviteFriendsAct
import com.wt.friends.ui.circle.act.CircleManageAct
import com.wt.friends.ui.circle.act.CircleMemberAct
import com.wt.friends.ui.circle.act.CircleRecommendAct
import com.wt.friends.ui.circle.act.CircleSelfAct
import com.wt.friends.ui.circle.act.CircleSignAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.circle.act.DynamicReleaseAct
import com.wt.friends.ui.circle.act.UserCircleListAct
import com.wt.friends.ui.circle.act.CircleCreateAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.dialog.CircleDissolutionDialog
import com.wt.friends.utils.dialog.CircleGradeInfoDialog
import com.wt.friends.utils.dialog.CircleLocationDialog
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog
import friendserver.ActivityApi
import friendserver.Api
import friendserver.Table
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

/** Circles: the tab, discovering and joining, creating, managing, checking in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp") // a tall screen: a circle page shows its first dynamics below the header
class CircleTest {

    /**
     * A getter, so each use reads the application of the test that is running at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before each test. The assertions rely on a store holding only what the test itself
        // adds, for example exactly two circle_sign rows in the check-in test.
        TestServer.fresh()
    }

    /** Logs a user in; gives the session fields (the app's session is the last one logged in). */
    private fun user(mobile: String, name: String): Array<Pair<String, Any>> {
        // The token is read from SPUtils right after login, so it is the one this login just
        // saved. The uid goes first because uid() reads index 0.
        val uid = TestServer.login(mobile, name)
        return arrayOf("uid" to uid, "token" to SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String)
    }

    /**
     * Relies on user() putting the uid pair first and storing it as an Int.
     */
    private fun uid(who: Array<Pair<String, Any>>) = who[0].second as Int

    /**
     * Creates a circle with a fixed image, content and place as the given user, and returns
     * data.id from the reply. Type 3 is used in onlyMeCirclesStayOutOfOtherUsersLists for a circle
     * that must not appear in other users' lists.
     */
    private fun circle(who: Array<Pair<String, Any>>, title: String, type: Int = 1): Int =
        TestServer.post("/api/circle/edit", *who, "title" to title, "img" to "/a.png", "content" to "欢迎",
            "province_id" to 440000, "city_id" to 440300, "type" to type).getJSONObject("data").getInt("id")

    /**
     * Joins as the given user by spreading that user's uid and token into the request, whoever the
     * app's session is.
     */
    private fun join(who: Array<Pair<String, Any>>, id: Int) = TestServer.post("/api/circle/join_circle", *who, "circle_id" to id)

    /**
     * A getter, so each lookup reaches the store of the current server.
     */
    private val store get() = TestServer.server.store()

    /**
     * manageACircle expects this to return null once the circle is dissolved.
     */
    private fun stored(id: Int) = store.table("circle").get(id)

    /**
     * Matches on both circle_id and uid, because one user can belong to several circles.
     */
    private fun member(id: Int, who: Array<Pair<String, Any>>) =
        store.table("circle_member").first { Table.i(it, "circle_id") == id && Table.i(it, "uid") == uid(who) }

    /** Runs the main looper, its clock going on, until the condition holds. */
    private fun until(condition: () -> Boolean) = TestServer.waitFor {
        // Each attempt moves the looper's clock on by 50 ms before checking, so delayed posts and
        // replies get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * Null when no toast has been shown.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Walks the tree depth first and skips any subtree that is not shown. EditText and Button are
     * TextViews too, so typed text and button labels count as shown text.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Covers the whole window, so text from every list and header on the screen is included.
     */
    private fun shown(a: Activity) = texts(a.window.decorView)

    /**
     * There are two click overloads because View and Activity each have their own findViewById and
     * share no common type.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sets the text directly, with no key events, which is enough for screens that read the field
     * when a button is pressed.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The list row (of any list on the screen) that shows this text. */
    private fun row(a: Activity, text: String): View {
        // Checks children before their parent, so the deepest match wins. In a list nested inside
        // another list, the inner row is returned rather than the outer one.
        fun find(v: View): View? {
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
                // A row is a ViewGroup whose direct parent is a RecyclerView and whose shown text
                // includes the wanted string.
                if (v.parent is RecyclerView && texts(v).contains(text)) return v
            }
            return null
        }
        // Throws an AssertionError so that a missing row fails the test instead of returning null.
        return find(a.window.decorView) ?: throw AssertionError("no row shows $text")
    }

    /**
     * Takes the most recently shown dialog of that type that is still showing. last throws if
     * there is none.
     */
    private inline fun <reified T : Dialog> dialog(): T =
        ShadowDialog.getShownDialogs().filterIsInstance<T>().last { it.isShowing }

    /** Picks the last entry of the wheel of the open ListDialog (a drag to its end), then confirms. */
    private fun pickLast() {
        val wheel = dialog<ListDialog>().findViewById<View>(R.id.wheelView)
        // Sends down at y 0, then a move and an up at y -9999. This drags the wheel far upward, so
        // it settles on its final entry.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -9999f, MotionEvent.ACTION_UP to -9999f)) {
            wheel.onTouchEvent(MotionEvent.obtain(0, 0, action, 0f, y, 0))
        }
        // The dialog is looked up again rather than reusing the earlier reference.
        dialog<ListDialog>().findViewById<View>(R.id.commit).performClick()
    }

    /** Chooses a place in the open CircleLocationDialog: province and city each by first or last entry. */
    private fun place(lastProvince: Boolean) {
        // Each dialog step below waits for the ListDialog to show before confirming, since it may
        // only appear after the looper runs.
        val location = dialog<CircleLocationDialog>()
        location.findViewById<View>(R.id.text_province).performClick()
        until { ShadowDialog.getShownDialogs().any { it is ListDialog && it.isShowing } }
        // For the first province, the list is confirmed without being touched. With lastProvince
        // true the create test expects "四川省-成都市"; with false the manage test expects "北京市北京市".
        if (lastProvince) pickLast() else dialog<ListDialog>().findViewById<View>(R.id.commit).performClick()
        location.findViewById<View>(R.id.text_city).performClick()
        until { ShadowDialog.getShownDialogs().any { it is ListDialog && it.isShowing } }
        // The city is always confirmed at its first entry.
        dialog<ListDialog>().findViewById<View>(R.id.commit).performClick()
        location.findViewById<View>(R.id.tv_confirm).performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(): T {
        // Takes the next activity started from the application queue and removes it from the
        // queue. Tests that read nextStartedActivity directly therefore use up intents in the same
        // order.
        val intent = shadowOf(app).nextStartedActivity
        // Builds the class named in the intent, passing that same intent, and runs setup, so the
        // screen reads its extras as it would when really launched.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /** Runs the screen `from` started for a result, then hands its result back. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> forResult(from: Activity, use: (T) -> Unit = {}) {
        // Reads the request that `from` made with startActivityForResult, and builds that screen
        // from the same intent.
        val started = shadowOf(from).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<T>, started.intent).setup().get()
        use(screen)
        // Waits until the screen finishes by itself. Then its result code and result intent are
        // handed back through receiveResult, which in turn runs from's result handling.
        until { screen.isFinishing }
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * Used by the tests that open the photo picker from the avatar buttons.
     */
    private fun grantPhotos() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Test
    fun theCircleTabShowsMyCreatedAndJoinedCirclesAndOpensOne() {
        val li = user("13900000002", "李老师")
        val calligraphy = circle(li, "书法圈")
        // 李老师's dynamic is posted to 书法圈 by passing that circle's id as circle_list.
        TestServer.post("/api/circle/edit_dynamic", *li, "circle_list" to calligraphy, "content" to "今天练了楷书")
        // 张老师 logs in last, so he is the session the tab screen shows.
        val me = user("13900000001", "张老师")
        val taiji = circle(me, "太极圈")
        join(me, calligraphy)
        val lesson = TestServer.post("/api/circle/edit_dynamic", *me, "circle_list" to taiji, "content" to "第一课")
        // Links activity 1 to 太极圈 through circle_ids. This is why the details screen is expected
        // to list "晒晒我的拿手菜" and open ActivitysDetailAct with id 1.
        ActivityApi.activities(TestServer.server).get(1).addProperty("circle_ids", taiji.toString())

        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        // Child 1 of the tab bar leads to the screen that lists created and joined circles.
        tab.findViewById<ViewGroup>(R.id.tab_bar).getChildAt(1).performClick()
        until { shown(tab).containsAll(listOf("我创建的圈子", "太极圈", "我加入的圈子", "书法圈")) }
        // A joined circle's dynamics stay hidden until its open_layout is clicked.
        assertFalse(shown(tab).contains("今天练了楷书"))
        row(tab, "书法圈").click(R.id.open_layout)
        until { shown(tab).contains("今天练了楷书") }

        row(tab, "太极圈").click(R.id.btn_join) // 发布动态
        assertEquals(DynamicReleaseAct::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The thumbnail opens CircleDetailsAct, and the circle id is passed as a string extra.
        row(tab, "太极圈").click(R.id.img_thumbs)
        val details = next<CircleDetailsAct>()
        assertEquals(taiji.toString(), details.intent.getStringExtra("circleId"))
        // The owner sees "管理圈子" and a member count of 1, since nobody else has joined 太极圈.
        until { shown(details).containsAll(listOf("太极圈 LV1", "圈友人数：1", "管理圈子", "第一课")) }
        row(details, "第一课").performClick()
        val read = shadowOf(app).nextStartedActivity
        assertEquals(DynamicDetailsAct::class.java.name, read.component!!.className)
        // The dynamic's id is passed as a string, compared with data.id from the edit_dynamic
        // reply.
        assertEquals(lesson.getJSONObject("data").getInt("id").toString(), read.getStringExtra("id"))
        until { shown(details).contains("晒晒我的拿手菜") }
        row(details, "晒晒我的拿手菜").performClick()
        assertEquals(ActivitysDetailAct::class.java.name to 1, shadowOf(app).nextStartedActivity.let { it.component!!.className to it.getIntExtra("id", 0) })
        details.findViewById<View>(R.id.btn_dynamic).performClick()
        assertEquals(DynamicReleaseAct::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun discoverJoinAndLeaveACircle() {
        val li = user("13900000002", "李老师")
        val calligraphy = circle(li, "书法圈")
        // This second circle has a different province and city, so the nearby filter has something
        // to leave out.
        TestServer.post("/api/circle/edit", *li, "title" to "西湖合唱团", "img" to "/a.png", "content" to "欢迎",
            "province_id" to 330000, "city_id" to 330100, "type" to 1)
        val me = user("13900000001", "张老师")
        // Location permission is granted so that the nearby filter can run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        // The header button may not exist until the tab screen has loaded, hence the wait.
        until { tab.findViewById<View>(R.id.linear_recommend) != null }
        tab.click(R.id.linear_recommend) // the home header's 圈子
        val discover = next<CircleRecommendAct>()
        until { shown(discover).containsAll(listOf("书法圈", "西湖合唱团")) }
        discover.click(R.id.text_nearby) // the device is in 深圳
        until { shown(discover).contains("书法圈") && !shown(discover).contains("西湖合唱团") }
        row(discover, "书法圈").click(R.id.image_head_quan)
        assertEquals(calligraphy.toString(), shadowOf(app).nextStartedActivity.getStringExtra("circleId"))
        row(discover, "书法圈").click(R.id.text_to_circle)
        // The same button changes its label from join to "进入圈子" once joining succeeds.
        until { toast() == "加入成功" && row(discover, "书法圈").findViewById<TextView>(R.id.text_to_circle).text == "进入圈子" }
        // Checks on the server side: 书法圈 is first in 张老师's join_list, and its user_num of 2 counts
        // the owner and him.
        val joined = TestServer.post("/api/circle/join_list", *me).getJSONArray("data").getJSONObject(0)
        assertEquals("书法圈", joined.getString("title"))
        assertEquals(2, joined.getInt("user_num"))

        row(discover, "书法圈").click(R.id.text_to_circle)
        val details = next<CircleDetailsAct>()
        until { shown(details).containsAll(listOf("圈友人数：2", "退出圈子")) }
        // For a member who does not own the circle, the btn_manage row reads "退出圈子" and leaves
        // after the TipsDialog is confirmed.
        row(details, "退出圈子").click(R.id.btn_manage)
        dialog<TipsDialog>().findViewById<View>(R.id.tv_confirm).performClick()
        until { shown(details).containsAll(listOf("圈友人数：1", "加入圈子")) }
        assertEquals("已退出圈子", toast())
        // Leaving deletes the circle_member row itself, so member() finds nothing.
        assertNull(member(calligraphy, me))
    }

    @Test
    fun createACircleWithAvatarPlaceVisibilityAndInvitedFriends() {
        val wang = user("13900000003", "王老师")
        val me = user("13900000001", "张老师")
        // The friend rows are inserted in both directions so that 王老师 shows up in 张老师's invite
        // list.
        for ((a, b) in listOf(uid(me) to uid(wang), uid(wang) to uid(me))) {
            store.table("friend").insert(Api.obj("uid", a, "to_uid", b, "create_time", "2024-01-01 08:00"))
        }
        // Puts a photo in the device album, so the picker's grid has an entry to pick.
        BGADeviceAlbum.takePhoto(BGADeviceAlbum.dir(app))
        grantPhotos()
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        tab.findViewById<ViewGroup>(R.id.tab_bar).getChildAt(1).performClick()
        until { shown(tab).contains("我创建的圈子") }
        tab.click(R.id.create_layout)
        val create = next<CircleCreateAct>()

        create.click(R.id.img_header)
        dialog<PhotoDialog>().findViewById<View>(R.id.text_photo).performClick()
        forResult<BGAPhotoPickerActivity>(create) { picker ->
            val grid = views<RecyclerView>(picker.window.decorView).single()
            until { grid.childCount > 0 }
            grid.getChildAt(0).performClick()
            // Matches on the prefix because the confirm label can carry more text after "确定".
            views<TextView>(picker.window.decorView).single { it.text.startsWith("确定") }.performClick()
        }
        until { // the avatar is uploaded; then only the name is missing
            create.click(R.id.btn_release)
            toast() == "请输入圈子名称"
        }
        create.type(R.id.edit_title, "太极圈")
        create.type(R.id.edit_notice, "每天早上练拳")
        create.click(R.id.location_layout)
        place(lastProvince = true)
        assertEquals("四川省-成都市", create.text(R.id.text_location))
        create.click(R.id.so_layout)
        pickLast()
        // The last entry of the visibility wheel reads "全部可见", and it is stored as is_open 1
        // below.
        assertEquals("全部可见", create.text(R.id.text_visit_range))
        create.click(R.id.invite_layout)
        forResult<CircleInviteFriendsAct>(create) { invite ->
            until { shown(invite).contains("王老师") }
            row(invite, "王老师").click(R.id.check_layout)
            invite.click(R.id.btn_confirm)
        }
        assertEquals("王老师", create.text(R.id.text_friend_names))
        create.click(R.id.btn_release)
        until { toast() == "圈子创建成功" && create.isFinishing }

        until { shown(tab).contains("太极圈") }
        val made = store.table("circle").first { Table.s(it, "title") == "太极圈" }
        // Reads uid, province, city and is_open from the saved row in one list, so a single assert
        // covers the owner, the place and the visibility.
        assertEquals(listOf(uid(me), 510000, 510100, 1), listOf("uid", "province", "city", "is_open").map { Table.i(made, it) })
        assertEquals("每天早上练拳", Table.s(made, "notice"))
        // The avatar was uploaded before release, so the stored img path is under /uploads/.
        assertTrue(Table.s(made, "img").startsWith("/uploads/"))
        // The invite reaches 王老师 as a circle message whose name is the new circle's title.
        val invites = TestServer.post("/api/Message/get_circle", *wang).getJSONObject("data").getJSONArray("data")
        assertEquals("太极圈", invites.getJSONObject(0).getString("name"))
    }

    /**
     * Unlike texts(), this includes the root itself and every hidden view.
     */
    private fun all(v: View): List<View> = listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList())

    /**
     * Used to find the picker's own views without knowing their ids.
     */
    private inline fun <reified T : View> views(v: View): List<T> = all(v).filterIsInstance<T>()

    @Test
    fun manageACircle() {
        val li = user("13900000002", "李老师")
        val wang = user("13900000003", "王老师")
        val me = user("13900000001", "张老师")
        val id = circle(me, "太极圈")
        // A second circle, so the keyword search has a circle to filter out.
        circle(me, "书法圈")
        join(li, id)
        join(wang, id)
        grantPhotos()
        val mine = Robolectric.buildActivity(CircleSelfAct::class.java).setup().get()
        until { shown(mine).containsAll(listOf("太极圈", "书法圈")) }
        mine.type(R.id.edit_keyword, "太极")
        mine.click(R.id.text_search)
        until { shown(mine).contains("太极圈") && !shown(mine).contains("书法圈") }
        row(mine, "太极圈").click(R.id.item_container)
        val details = next<CircleDetailsAct>()
        until { shown(details).contains("管理圈子") }
        row(details, "管理圈子").click(R.id.btn_manage)
        val manage = next<CircleManageAct>()
        // The place that circle() stored is expected to read "广东省深圳市" once the screen has loaded.
        until { manage.text(R.id.text_city) == "广东省深圳市" }

        manage.click(R.id.img_edit_header)
        dialog<PhotoDialog>().findViewById<View>(R.id.text_camera).performClick()
        // No action is passed here; the helper only waits for the picker to finish and then
        // returns its result.
        forResult<BGAPhotoPickerActivity>(manage)
        until { Table.s(stored(id), "img").startsWith("/uploads/") }
        manage.click(R.id.text_edit_city)
        place(lastProvince = false)
        // Taking the first province and first city is expected to store city 110100.
        until { Table.i(stored(id), "city") == 110100 && manage.text(R.id.text_city) == "北京市北京市" }
        manage.click(R.id.text_edit_info)
        forResult<CircleInfoEditAct>(manage) { edit ->
            assertTrue(edit.text(R.id.text_tips).endsWith("当前可以修改次数：1次"))
            edit.type(R.id.edit_title, "太极拳圈")
            edit.type(R.id.edit_notice, "周日练拳")
            edit.click(R.id.text_confirm)
        }
        until { manage.text(R.id.text_title) == "太极拳圈" && manage.text(R.id.text_notice) == "周日练拳" }
        manage.click(R.id.text_edit_info)
        assertTrue(next<CircleInfoEditAct>().text(R.id.text_tips).endsWith("当前可以修改次数：0次"))

        manage.click(R.id.text_member_manage)
        val members = next<CircleMemberAct>()
        // The count of 3 is the owner plus the two members who joined.
        until { members.text(R.id.text_count) == "3" && shown(members).contains("李老师") }
        row(members, "李老师").click(R.id.text_set_manage)
        // The same button toggles the role. Its label and is_manage change together: 1 after the
        // first click, 0 after the second.
        until { row(members, "李老师").findViewById<TextView>(R.id.text_set_manage).text == "取消管理" }
        assertEquals(1, Table.i(member(id, li), "is_manage"))
        row(members, "李老师").click(R.id.text_set_manage)
        until { row(members, "李老师").findViewById<TextView>(R.id.text_set_manage).text == "设为管理" }
        assertEquals(0, Table.i(member(id, li), "is_manage"))
        row(members, "王老师").click(R.id.text_kick_out)
        dialog<TipsDialog>().findViewById<View>(R.id.tv_confirm).performClick()
        until { members.text(R.id.text_count) == "2" && !shown(members).contains("王老师") }
        // Kicking a member out deletes their circle_member row.
        assertNull(member(id, wang))
        row(members, "李老师").click(R.id.check_layout)
        assertEquals(uid(li).toString(), next<CircleFriendInfoAct>().intent.getStringExtra("friendId"))

        manage.click(R.id.text_dissolution)
        dialog<TipsDialog>().findViewById<View>(R.id.tv_confirm).performClick()
        // Dissolving asks twice: first a TipsDialog, then a reason dialog that refuses an empty
        // reason with a toast.
        val reason = dialog<CircleDissolutionDialog>()
        reason.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("请填写解散圈子的原因", toast())
        reason.findViewById<EditText>(R.id.edit_reason).setText("大家都搬家了")
        reason.findViewById<View>(R.id.tv_confirm).performClick()
        // Dissolving finishes both the manage screen and the details screen beneath it, and
        // deletes the circle row.
        until { manage.isFinishing && details.isFinishing }
        assertNull(stored(id))
        // Only 书法圈 is left among the circles 张老师 created.
        assertEquals(1, TestServer.post("/api/circle/establish_list", *me).getJSONArray("data").length())
    }

    @Test
    fun checkInOnceADayAndReadTheLevelRights() {
        val me = user("13900000001", "张老师")
        val id = circle(me, "太极圈")
        // A sign row dated yesterday gives a streak of 1 with today still unsigned. Signing today
        // should then make it 2, as the asserts trace.
        store.table("circle_sign").insert(Api.obj("circle_id", id, "uid", uid(me), "date", LocalDate.now().minusDays(1).toString()))
        val details = Robolectric.buildActivity(CircleDetailsAct::class.java,
            Intent(app, CircleDetailsAct::class.java).putExtra("circleId", id.toString())).setup().get()
        until { shown(details).containsAll(listOf("未签到", "已连续签到1天")) }
        row(details, "未签到").click(R.id.sign_layout)
        val sign = next<CircleSignAct>()
        until { sign.text(R.id.text_day_num) == "1" }
        assertEquals("立即签到", sign.text(R.id.text_sign))
        // Pairs such as "1/30" are the counts shown next to their labels; the sign count goes from
        // 1/30 to 2/30 after signing.
        assertTrue(shown(sign).containsAll(listOf("圈子人数", "1/10", "发帖数量", "0/20", "签到数量", "1/30")))

        sign.click(R.id.text_sign)
        until { sign.text(R.id.text_sign) == "已签到" }
        assertEquals("签到成功，已连续签到2天", toast())
        assertEquals("2", sign.text(R.id.text_day_num))
        assertTrue(shown(sign).contains("2/30"))
        // A second tap on the same day is refused with a toast and adds no row, so the count stays
        // at 2: yesterday's row plus today's.
        sign.click(R.id.text_sign)
        assertEquals("今日已签到", toast())
        assertEquals(2, store.table("circle_sign").count { true })
        // The details screen that is still open reflects the new sign-in and the streak of 2.
        until { shown(details).containsAll(listOf("已签到", "已连续签到2天")) }

        sign.click(R.id.textGradeInfo)
        until { ShadowDialog.getShownDialogs().any { it is CircleGradeInfoDialog } }
        // The level text is loaded into the WebView with loadDataWithBaseURL, so the page is read
        // back from the shadow's last load.
        val page = shadowOf(dialog<CircleGradeInfoDialog>().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("圈子等级说明"))
    }

    @Test
    fun onlyMeCirclesStayOutOfOtherUsersLists() {
        val li = user("13900000002", "李老师")
        circle(li, "书法圈")
        // Type 3 is the kind of circle expected to stay hidden from both the discover list and
        // another user's circle list.
        circle(li, "家人圈", type = 3)
        // 张老师 logs in last, so he is the viewer of both lists.
        user("13900000001", "张老师")
        val discover = Robolectric.buildActivity(CircleRecommendAct::class.java).setup().get()
        until { shown(discover).contains("书法圈") }
        assertFalse(shown(discover).contains("家人圈"))
        val theirs = Robolectric.buildActivity(UserCircleListAct::class.java,
            Intent(app, UserCircleListAct::class.java).putExtra("friendId", uid(li).toString())).setup().get()
        until { shown(theirs).contains("书法圈") }
        assertFalse(shown(theirs).contains("家人圈"))
    }

    @Test
    fun theServerRefusesWhatTheCircleRulesForbid() {
        val wang = user("13900000003", "王老师")
        val li = user("13900000002", "李老师")
        val me = user("13900000001", "张老师")
        val id = circle(me, "太极圈")
        circle(wang, "书法圈")
        join(li, id)
        join(wang, id)
        // The owner makes 李老师 a manager through the API, so the refusal below is about not being
        // the owner, not about lacking a role.
        TestServer.post("/api/circle/set_management", *me, "circle_id" to id, "to_uid" to uid(li), "is_manage" to 1)

        val edit = Robolectric.buildActivity(CircleInfoEditAct::class.java, Intent(app, CircleInfoEditAct::class.java)
            .putExtra("circleId", id.toString()).putExtra("circleTitle", "太极圈")
            .putExtra("circleTitleEditCount", 1).putExtra("circleNotice", "欢迎")).setup().get()
        // 书法圈 is already 王老师's title, so the rename is refused and the stored title stays as it
        // was.
        edit.type(R.id.edit_title, "书法圈")
        edit.click(R.id.text_confirm)
        until { toast() == "圈子名称已存在" }
        assertEquals("太极圈", Table.s(stored(id), "title"))

        // Switches the session to 李老师 by logging in with his mobile alone.
        TestServer.login("13900000002")
        val members = Robolectric.buildActivity(CircleMemberAct::class.java,
            Intent(app, CircleMemberAct::class.java).putExtra("circleId", id.toString())).setup().get()
        until { shown(members).contains("王老师") }
        row(members, "王老师").click(R.id.text_set_manage)
        until { toast() == "只有圈主可以设置管理员" }
        assertEquals(0, Table.i(member(id, wang), "is_manage"))

        // The session becomes 王老师, a member of 太极圈 only. 围棋圈 is created with 张老师's own fields, so
        // 王老师 has not joined it.
        TestServer.login("13900000003")
        val other = Robolectric.buildActivity(CircleSignAct::class.java,
            Intent(app, CircleSignAct::class.java).putExtra("circleId", circle(me, "围棋圈").toString())).setup().get()
        until { other.text(R.id.text_sign) == "立即签到" }
        other.click(R.id.text_sign)
        // Signing in to a circle one has not joined is refused on the server, even though the
        // button offered "立即签到".
        until { toast() == "请先加入圈子" }
    }
}
