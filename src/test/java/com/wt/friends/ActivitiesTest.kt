/*
 * Drives the activities screens under Robolectric against the test server. It covers the
 * activities tab with its filters and paging, an activity's detail page, adding a work with a
 * picked photo, work sorting, votes, likes and follows, the works list search, and the comment
 * sheet. Each test resets the server in `setUp`, logs users in, and often seeds works or comments
 * through `TestServer.post` or direct store inserts. Assertions read both the rendered rows and
 * the store. `row` has to lay a list out before a view holder can be read, so rows are fetched
 * again after every change instead of being kept.
 */
package com.wt.friends

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity
import com.valtavia.library.utils.SPUtils
import com.wt.friends.config.Configs
import com.wt.friends.ui.activities.ActivityFragment
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.activities.act.AddWorksAct
import com.wt.friends.ui.activities.act.WorksAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import com.wt.friends.utils.dialog.ActivityCommentDialog
import com.wt.friends.utils.dialog.CommentInputDailog
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.dialog.TipsDialog
import com.google.gson.JsonArray
import friendserver.ActivityApi
import friendserver.Api
import friendserver.Shared
import friendserver.Table
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Activities: the tab, an activity's page, submitting a work, the works, their comments and the participants. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {

    /**
     * Gives each test a fresh folder that serves as the device album for the photo picker test.
     */
    @get:Rule
    val album = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TestServer.server.store()

    @Before
    fun setUp() {
        TestServer.fresh()
    }

    @After
    fun tearDown() {
        // Clears the album property after each test, so a later test never sees a deleted folder
        // as the album.
        System.clearProperty("friends.device.album")
    }

    /** Lays the list out and gives its row at position i. */
    private fun row(list: RecyclerView, i: Int): View {
        // Measures and lays the list out at a fixed 1080×6000 px, so rows exist for adapter
        // positions within that height. For a position that was not laid out, the holder is null
        // and `!!` throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun token() = SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String

    /** Logs a user in and submits a work for them as AddWorksAct sends it (an uploaded picture's url). */
    private fun submit(mobile: String, name: String, activity: Int, content: String): Int {
        // Sends the same request shape `AddWorksAct` sends: an already uploaded image path, the
        // activity id and the caption. It returns the uid so callers can assert on the author.
        val uid = TestServer.login(mobile, name)
        TestServer.post("/api/activity/add_works", "uid" to uid, "token" to token(), "img" to "/uploads/work.png",
            "activity_id" to activity, "content" to content)
        return uid
    }

    private fun detail(id: Int): ActivitysDetailAct {
        val intent = Intent(app, ActivitysDetailAct::class.java).putExtra("id", id)
        val act = Robolectric.buildActivity(ActivitysDetailAct::class.java, intent).setup().get()
        // Waits until the refresh layout becomes visible, which in these tests means the detail
        // has loaded.
        TestServer.waitFor { act.findViewById<View>(R.id.refreshLayout).visibility == View.VISIBLE }
        return act
    }

    private fun works(act: Activity) = act.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun theTabListsAllOrJoinedActivitiesFiltersThemAndLikesAndCollects() {
        // One work in activity 2 makes this user a participant, and the "joined" filter below
        // relies on that.
        submit("13900000011", "刘大姐", 2, "晚霞")
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        tab.findViewById<LinearLayout>(R.id.tab_bar).getChildAt(2).performClick()
        TestServer.waitFor { tab.supportFragmentManager.fragments.any { it is ActivityFragment && it.isVisible } }
        val fragment = tab.supportFragmentManager.fragments.filterIsInstance<ActivityFragment>().single()
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        fun titles() = (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.text_title) }
        // Five seeded activities are expected. The title order asserted next is the order the tab
        // shows them in.
        TestServer.waitFor { list.adapter!!.itemCount == 5 }
        assertEquals(listOf("我的书法作品展", "晒晒我的拿手菜", "夕阳红摄影大赛", "广场舞风采秀", "春日踏青随手拍"), titles())

        view.findViewById<View>(R.id.text_join).performClick()
        TestServer.waitFor { titles() == listOf("夕阳红摄影大赛") }
        view.findViewById<View>(R.id.text_all).performClick()
        TestServer.waitFor { list.adapter!!.itemCount == 5 }
        view.findViewById<View>(R.id.text_screen).performClick()
        // The type popup is reached through the fragment's fields. Choosing "ended" leaves two
        // activities and changes the filter label to "已结束".
        fragment.mTypePopup!!.mView!!.findViewById<View>(R.id.text_over).performClick()
        TestServer.waitFor { titles() == listOf("广场舞风采秀", "春日踏青随手拍") }
        assertEquals("已结束", text(view, R.id.text_screen))
        view.findViewById<View>(R.id.text_screen).performClick()
        fragment.mTypePopup!!.mView!!.findViewById<View>(R.id.text_ing).performClick()
        TestServer.waitFor { titles() == listOf("我的书法作品展", "晒晒我的拿手菜", "夕阳红摄影大赛") }

        // Liking, collecting and then liking again toggles the like back to 0 while the collect
        // stays at 1. The `Shared.marks` reads confirm the same counts in the store.
        row(list, 0).findViewById<View>(R.id.linear_zan).performClick()
        TestServer.waitFor { text(row(list, 0), R.id.text_zan_count) == "1" }
        row(list, 0).findViewById<View>(R.id.linear_cang).performClick()
        TestServer.waitFor { text(row(list, 0), R.id.text_cang_count) == "1" }
        row(list, 0).findViewById<View>(R.id.linear_zan).performClick()
        TestServer.waitFor { text(row(list, 0), R.id.text_zan_count) == "0" }
        assertEquals(0, Shared.marks(store, 1, 1, 3))
        assertEquals(1, Shared.marks(store, 1, 2, 3))

        row(list, 0).findViewById<View>(R.id.textShare).performClick()
        val share = ShadowDialog.getLatestDialog() as ListDialog2
        assertEquals("分享给微信好友", text(row(share.findViewById(R.id.recyclerView), 0), R.id.tvContent))

        row(list, 0).findViewById<View>(R.id.text_apply).performClick()
        // After the "ongoing" filter, row 0 opens the detail page with id 3 in the intent.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ActivitysDetailAct::class.java.name, next.component!!.className)
        assertEquals(3, next.getIntExtra("id", 0))
    }

    @Test
    fun theTabPagesAllAndJoinedActivitiesTwentyAtATime() {
        // Inserts 20 more activities. Each one started k minutes ago and ends a day from now, so
        // all of them count as ongoing.
        val activities = ActivityApi.activities(TestServer.server)
        val now = System.currentTimeMillis()
        for (k in 1..20) activities.insert(Api.obj("title", "活动$k", "content", "", "imgs", JsonArray(), "circle_ids", "",
            "start_ms", now - k * 60_000L, "end_ms", now + 86_400_000L, "start_time", Shared.time(now), "end_time", Shared.time(now),
            "create_time", Shared.time(now), "update_time", (now / 1000).toInt()))
        // Submits one work to every ongoing activity among ids 1 to 25, so this user joins each of
        // those.
        for (id in 1..25) if (ActivityApi.ongoing(activities.get(id))) submit("13900000011", "刘大姐", id, "作品$id")
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        tab.findViewById<LinearLayout>(R.id.tab_bar).getChildAt(2).performClick()
        TestServer.waitFor { tab.supportFragmentManager.fragments.any { it is ActivityFragment && it.isVisible } }
        val view = tab.supportFragmentManager.fragments.filterIsInstance<ActivityFragment>().single().requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        fun last(): View {
            // Scrolls to the end first, because `row` only finds holders that get laid out.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            return row(list, list.adapter!!.itemCount - 1)
        }
        fun pullUp() {
            last()
            // Drags through 32 points from y=400 down to y=90 (400 − 31×10), 310 px in all, over
            // the refresh layout to trigger loading the next page.
            TestServer.drag(view.findViewById(R.id.refreshLayout), *FloatArray(32) { 400f - it * 10 })
        }
        // The first page holds 20 items, and one pull-up brings in the remaining 5 of the 25.
        TestServer.waitFor { list.adapter!!.itemCount == 20 }
        pullUp()
        TestServer.waitFor { list.adapter!!.itemCount == 25 }
        assertEquals("春日踏青随手拍", text(last(), R.id.text_title))

        view.findViewById<View>(R.id.text_join).performClick()
        TestServer.waitFor { list.adapter!!.itemCount == 20 }
        // Lets the joined list's first page settle before the drag, so the pull-up is not absorbed
        // by the load that is still running.
        TestServer.settle(1000)
        pullUp()
        TestServer.waitFor { list.adapter!!.itemCount == 23 }
    }

    @Test
    fun anOngoingActivityTakesOneWorkWithAPhotoAndACaption() {
        TestServer.login("13900000012", "李阿姨")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Points the picker at the temporary folder, which holds a single 40×30 PNG written on the
        // next line.
        System.setProperty("friends.device.album", album.root.path)
        album.newFile("IMG_1.png").outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val act = detail(1)
        assertEquals("晒晒我的拿手菜", text(act, R.id.text_title))
        assertEquals("活动进行中", text(act, R.id.text_activity_status))
        assertEquals("立即投稿", text(act, R.id.text_tougao))

        act.findViewById<View>(R.id.text_tougao).performClick()
        val toAdd = shadowOf(act).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddWorksAct::class.java, toAdd.intent).setup().get()
        // Validation goes in this order: an empty caption is refused first, and with a caption but
        // no image the image is asked for.
        add.findViewById<View>(R.id.text_tougao).performClick()
        assertEquals("请输入投稿话语", ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.edit_content).setText("红烧肉")
        add.findViewById<View>(R.id.text_tougao).performClick()
        assertEquals("请选择作品图片", ShadowToast.getTextOfLatestToast())

        add.findViewById<View>(R.id.add_img).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_photo).performClick()
        val toPicker = shadowOf(add).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(BGAPhotoPickerActivity::class.java, toPicker.intent).setup().get()
        val root = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Taps the first photo in the picker's grid. Then the second child of the picker's top
        // container is clicked to end the pick and set the result.
        row(root.getChildAt(1) as RecyclerView, 0).performClick()
        (root.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // The picker's result is fed back by hand, because Robolectric does not pass results
        // between separately built activities.
        shadowOf(add).receiveResult(toPicker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        add.findViewById<View>(R.id.text_tougao).performClick()
        TestServer.waitFor { add.isFinishing }
        assertEquals("投稿成功", ShadowToast.getTextOfLatestToast())
        val work = store.table("work").all().single()
        assertEquals("红烧肉", Table.s(work, "content"))
        assertTrue(Table.s(work, "img").startsWith("/uploads/"))

        // Returns `AddWorksAct`'s result code to the detail page. The page then reloads, disables
        // its submit button and lists the new work.
        shadowOf(act).receiveResult(toAdd.intent, shadowOf(add).resultCode, null)
        TestServer.waitFor { text(act, R.id.text_tougao) == "已投稿" && works(act).adapter!!.itemCount == 1 }
        assertFalse(act.findViewById<View>(R.id.text_tougao).isEnabled)
        assertEquals("红烧肉", text(row(works(act), 0), R.id.text_content))
        assertEquals("李阿姨", text(row(works(act), 0), R.id.text_nickname))
    }

    @Test
    fun worksSortByTimeOrVotesAndTakeVotesLikesAndFollows() {
        val wang = submit("13900000013", "王大爷", 1, "老宅")
        // The 5 ms pause gives the second work a later timestamp, so the time order shown below is
        // deterministic.
        Thread.sleep(5)
        submit("13900000014", "赵奶奶", 1, "小院")
        // A second user marks the first work, so it starts with one vote. Sorting by votes then
        // puts it first, and this user's vote brings it to 2.
        TestServer.post("/api/common/collection", "uid" to TestServer.login("13900000014"), "token" to token(), "type" to 2, "mark" to 3,
            "other_id" to store.table("work").all().first().get("id").asInt)
        val me = TestServer.login("13900000015", "孙叔")
        val act = detail(1)
        fun contents() = (0 until works(act).adapter!!.itemCount).map { text(row(works(act), it), R.id.text_content) }
        // The default order is newest first. `text_order` switches to vote order, which moves 老宅
        // to the top.
        TestServer.waitFor { contents() == listOf("小院", "老宅") }
        act.findViewById<View>(R.id.text_order).performClick()
        TestServer.waitFor { contents() == listOf("老宅", "小院") }
        val old = store.table("work").all().first().get("id").asInt
        fun tap(id: Int) = row(works(act), 0).findViewById<View>(id).performClick()
        tap(R.id.text_ticket_status)
        TestServer.waitFor { text(row(works(act), 0), R.id.text_ticket_status) == "已投票" }
        assertEquals("获得：2票", text(row(works(act), 0), R.id.text_ticket_num))
        assertEquals(2, Shared.marks(store, 2, 3, old))
        // Tapping vote again withdraws the vote, and the store count drops back to 1.
        tap(R.id.text_ticket_status)
        TestServer.waitFor { text(row(works(act), 0), R.id.text_ticket_status) == "立即投票" }
        assertEquals(1, Shared.marks(store, 2, 3, old))
        tap(R.id.linear_zan)
        TestServer.waitFor { text(row(works(act), 0), R.id.text_zan_count) == "1" }
        assertTrue(Shared.marked(store, me, 2, 1, old))
        tap(R.id.text_follow)
        TestServer.waitFor { text(row(works(act), 0), R.id.text_follow) == "已关注" }
        assertTrue(Shared.isFollow(store, me, wang))
        tap(R.id.image_icon2)
        // The avatar opens a screen with the author's uid as `friendId`.
        assertEquals(wang.toString(), shadowOf(app).nextStartedActivity.getStringExtra("friendId"))
        tap(R.id.image_icon)
        val preview = Robolectric.buildActivity(BGAPhotoPreviewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The preview receives exactly one photo, and its url ends in the path the work was
        // submitted with.
        assertTrue(preview.intent.getStringArrayListExtra("EXTRA_PREVIEW_PHOTOS")!!.single().endsWith("/uploads/work.png"))

        act.findViewById<View>(R.id.text_works).performClick()
        val names = Robolectric.buildActivity(WorksAct::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val list = works(names)
        fun shown() = (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.name) }
        TestServer.waitFor { shown() == listOf("王大爷", "赵奶奶") }
        names.findViewById<EditText>(R.id.edit_name).setText("赵")
        names.findViewById<View>(R.id.text_search).performClick()
        // Searching "赵" narrows the works list to the single matching author.
        TestServer.waitFor { shown() == listOf("赵奶奶") }
    }

    @Test
    fun theWorksCommentSheetTakesCommentsAndRepliesAndDeletesMyOwn() {
        val wang = submit("13900000016", "王大爷", 1, "老宅")
        val work = store.table("work").all().single().get("id").asInt
        // Wang's comment is the sheet's only row at first. `row` index 1 later refers to it once a
        // newer comment is added.
        TestServer.post("/api/common/comment", "uid" to wang, "token" to token(), "type" to 3, "other_id" to work, "content" to "欢迎投票")
        TestServer.login("13900000017", "孙叔")
        val act = detail(1)
        TestServer.waitFor { works(act).adapter!!.itemCount == 1 }
        row(works(act), 0).findViewById<View>(R.id.linear_reply).performClick()
        val sheet = ShadowDialog.getShownDialogs().filterIsInstance<ActivityCommentDialog>().single()
        val comments = sheet.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { comments.adapter!!.itemCount == 1 }
        assertEquals("1条评论", sheet.findViewById<TextView>(R.id.text_count).text.toString())
        row(comments, 0).findViewById<View>(R.id.layoutFabulous).performClick()
        TestServer.waitFor { text(row(comments, 0), R.id.text_fabulous_count) == "1" }
        // The like on the comment is checked in the store against the comment's own id.
        assertEquals(1, Shared.marks(store, 4, 1, store.table("comment").all().single().get("id").asInt))
        fun send(words: String) {
            val input = ShadowDialog.getLatestDialog() as CommentInputDailog
            input.findViewById<EditText>(R.id.editText).setText(words)
            input.findViewById<View>(R.id.btn_send).performClick()
        }

        row(comments, 0).findViewById<View>(R.id.linear_reply).performClick()
        send("一定投")
        // A reply goes into the row's nested list and is shown with the replied-to author's name
        // in front.
        TestServer.waitFor { (row(comments, 0).findViewById<RecyclerView>(R.id.recycler).adapter?.itemCount ?: 0) == 1 }
        assertEquals("回复 王大爷：一定投", text(row(row(comments, 0).findViewById(R.id.recycler), 0), R.id.text_content))
        sheet.findViewById<View>(R.id.text_reply).performClick()
        send("拍得真好")
        TestServer.waitFor { comments.adapter!!.itemCount == 2 }
        assertEquals("拍得真好", text(row(comments, 0), R.id.text_content))
        // The delete control is invisible on wang's comment, because it is not this user's.
        assertEquals(View.INVISIBLE, row(comments, 1).findViewById<View>(R.id.text_delete).visibility)

        row(comments, 0).findViewById<View>(R.id.text_delete).performClick()
        (ShadowDialog.getLatestDialog() as TipsDialog).findViewById<View>(R.id.tv_confirm).performClick()
        TestServer.waitFor { comments.adapter!!.itemCount == 1 }
        // The count rises to 3 with the reply and the new comment, and deleting one leaves 2. Both
        // the sheet header and the work row show that.
        assertEquals("2条评论", sheet.findViewById<TextView>(R.id.text_count).text.toString())
        assertEquals("2", text(row(works(act), 0), R.id.text_comment_count))
        assertEquals(2, store.table("comment").count { Table.i(it, "other_id") == work && Table.i(it, "type") == 2 })
    }

    @Test
    fun aReplyInTheWorksCommentSheetTakesItsOwnLikeAndItsAuthorDeletesIt() {
        val wang = submit("13900000016", "王大爷", 1, "老宅")
        val work = store.table("work").all().single().get("id").asInt
        TestServer.post("/api/common/comment", "uid" to wang, "token" to token(), "type" to 3, "other_id" to work, "content" to "欢迎投票")
        val top = store.table("comment").all().single().get("id").asInt
        val sun = TestServer.login("13900000017", "孙叔")
        TestServer.post("/api/common/comment", "uid" to sun, "token" to token(), "type" to 3, "other_id" to work, "content" to "一定投", "pid" to top)
        // The reply is the one comment whose `pid` points at the top comment.
        val reply = store.table("comment").all().single { Table.i(it, "pid") == top }.get("id").asInt
        val act = detail(1)
        TestServer.waitFor { works(act).adapter!!.itemCount == 1 }
        row(works(act), 0).findViewById<View>(R.id.linear_reply).performClick()
        val comments = ShadowDialog.getShownDialogs().filterIsInstance<ActivityCommentDialog>().single().findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { comments.adapter!!.itemCount == 1 }
        fun replyRow() = row(row(comments, 0).findViewById(R.id.recycler), 0)

        replyRow().findViewById<View>(R.id.layoutFabulous).performClick()
        TestServer.waitFor { text(replyRow(), R.id.text_fabulous_count) == "1" }
        // The like lands only on the reply. The parent comment's count stays 0.
        assertEquals(1, Shared.marks(store, 4, 1, reply))
        assertEquals(0, Shared.marks(store, 4, 1, top))
        replyRow().findViewById<View>(R.id.text_delete).performClick()
        (ShadowDialog.getLatestDialog() as TipsDialog).findViewById<View>(R.id.tv_confirm).performClick()
        // Deleting the only reply hides the nested list. Only the top comment remains in the
        // store.
        TestServer.waitFor { row(comments, 0).findViewById<View>(R.id.recycler).visibility == View.GONE }
        assertEquals(listOf(top), store.table("comment").all().map { it.get("id").asInt })
    }

    @Test
    fun endedActivitiesTakeNoWorksOrVotesAndEachUserSubmitsOnce() {
        val wang = submit("13900000018", "王大爷", 1, "老宅")
        val again = TestServer.post("/api/activity/add_works", "uid" to wang, "token" to token(), "img" to "/uploads/b.png", "activity_id" to 1, "content" to "再投")
        // A second work from the same user is refused with code 0 and a message, and so is a work
        // for the ended activity 4.
        assertEquals(0 to "您已投稿，每个活动只能投稿一次", again.optInt("code") to again.optString("msg"))
        val late = TestServer.post("/api/activity/add_works", "uid" to wang, "token" to token(), "img" to "/uploads/b.png", "activity_id" to 4, "content" to "迟到")
        assertEquals(0 to "活动已结束，不能再投稿", late.optInt("code") to late.optString("msg"))
        // a work sent in before the activity ended
        val old = store.table("work").insert(Api.obj("activity_id", 4, "uid", wang, "img", "/uploads/a.png", "content", "舞姿",
            "create_time", Shared.now(), "create_ms", 0L)).get("id").asInt

        TestServer.login("13900000019", "孙叔")
        val act = detail(4)
        assertEquals("活动已结束", text(act, R.id.text_activity_status))
        // On an ended activity the submit button is gone, and each work row shows the ended status
        // instead of a vote button.
        assertEquals(View.GONE, act.findViewById<View>(R.id.text_tougao).visibility)
        TestServer.waitFor { works(act).adapter!!.itemCount == 1 }
        assertEquals("活动已结束", text(row(works(act), 0), R.id.text_ticket_status))
        row(works(act), 0).findViewById<View>(R.id.text_ticket_status).performClick()
        // Voting on an ended activity only shows a toast. Neither the shown count nor the store's
        // count changes.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "活动已结束，不能投票" }
        assertEquals("获得：0票", text(row(works(act), 0), R.id.text_ticket_num))
        assertEquals(0, Shared.marks(store, 2, 3, old))
    }
}
