/*
 * Drives the dynamic screens under Robolectric against the in-process TestServer, clicking real
 * views and then checking both what the screens show and the rows left in the server's store.
 * Before each test the server is reset, a fresh album directory is handed to the app through a
 * system property, and location permissions are granted. Helpers either set up data straight
 * through server posts (circles, dynamics, comments) or walk the UI (opening activities, choosing
 * circles, typing into dialogs). Order matters: every user() call logs in again, so the last user
 * logged in is the one the UI acts as. Screen updates arrive asynchronously, so assertions follow
 * a TestServer.waitFor on the visible result.
 */
package com.wt.friends

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valtavia.library.utils.SPUtils
import com.wt.friends.config.Configs
import com.wt.friends.ui.circle.act.CircleFriendInfoAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.circle.act.DynamicReleaseAct
import com.wt.friends.ui.circle.act.DynamicReleaseCircleAct
import com.wt.friends.ui.circle.act.UserDynamicListAct
import com.wt.friends.ui.user.act.UserCollectionAct
import com.wt.friends.ui.user.act.UserDynamicAct
import com.wt.friends.utils.dialog.CommentInputDailog
import com.wt.friends.utils.dialog.DynamicCommentDialog
import com.wt.friends.utils.dialog.ReportDialog
import com.wt.friends.utils.bga.DynimicBGASortableNinePhotoLayout
import friendserver.Table
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.util.Base64

/** Dynamics: publishing, forwarding, reading (likes, comments, follow, report, delete), my dynamics and collection. */
@RunWith(RobolectricTestRunner::class)
class DynamicTest {

    /**
     * A getter, so the application is fetched again on each access rather than captured once.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter, so each read reaches the server's store as it stands after this test's
     * fresh().
     */
    private val store get() = TestServer.server.store()
    /**
     * Set per test in setUp; picture() and the video test write their files here for the app's
     * picker to find.
     */
    private lateinit var album: File

    @Before
    fun setUp() {
        // The tests count store rows from zero (dynamics().single(), isEmpty()), so they depend on
        // the state this call leaves before anything else runs.
        TestServer.fresh()
        album = Files.createTempDirectory("album").toFile()
        // The app reads the album path from this property, so files written to album become what
        // its photo picker offers.
        System.setProperty("friends.device.album", album.path)
        // Granted before any activity opens, so the release screen can resolve its address without
        // a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Reads the token the last login saved, defaulting to an empty string; the cast throws if
     * another type was stored under the key.
     */
    private fun token() = SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String

    /** Logs in (the app then acts as this user) and gives uid and token. */
    private fun user(mobile: String, name: String) = TestServer.login(mobile, name) to token()

    /**
     * Creates a circle owned by u with fixed image, notice text, province and city, and returns
     * the new circle id from data.id.
     */
    private fun circle(u: Pair<Int, String>, title: String) = TestServer.post("/api/circle/edit", "uid" to u.first,
        "token" to u.second, "img" to "/uploads/c.png", "title" to title, "content" to "公告", "province_id" to 110000,
        "city_id" to 110100).getJSONObject("data").getInt("id")

    /**
     * Every dynamic row in store order; the forward test relies on this order to take index 1 as
     * the dynamic made second.
     */
    private fun dynamics(): List<JsonObject> = store.table("dynamic").where { true }

    /**
     * Extras are strings only, so ids are passed as "$id"; setup() runs the activity through
     * create, start and resume before it is returned.
     */
    private inline fun <reified T : Activity> open(vararg extras: Pair<String, String>): T {
        val intent = Intent(app, T::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** The rows a RecyclerView shows, laid out. */
    private fun rows(list: RecyclerView): List<View> {
        // Exactly 1080 wide and at most 100000 high, so a short list lays out a child for every
        // adapter item and indexes into the result match adapter positions; a list too long to fit
        // would break that.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Null until some toast is shown; waitFor conditions compare it against the expected message.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Throws if the view has no TextView with this id, since the lookup result is used without a
     * null check.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The most recently shown dialog of type T; throws NoSuchElementException if none of that type
     * was shown.
     */
    private inline fun <reified T : android.app.Dialog> dialog(): T = ShadowDialog.getShownDialogs().filterIsInstance<T>().last()

    /**
     * Writes the same fixed Base64-decoded bytes into the album under the given name, so each call
     * adds one more file for the picker.
     */
    private fun picture(name: String) = File(album, name).apply {
        writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
    }

    /** Chooses the circles with these titles on DynamicReleaseCircleAct, opened from the release screen. */
    private fun chooseCircles(release: DynamicReleaseAct, vararg titles: String) {
        release.findViewById<View>(R.id.text_choose_circle).performClick()
        // The click only asks for a result; Robolectric records the intent instead of launching
        // the chooser.
        val asked = shadowOf(release).nextStartedActivityForResult
        // The chooser is built by hand from the recorded intent, so it gets the same extras the
        // release screen sent.
        val chooser = Robolectric.buildActivity(DynamicReleaseCircleAct::class.java, asked.intent).setup().get()
        val list = chooser.findViewById<RecyclerView>(R.id.recyclerView)
        // Circles load asynchronously; matching rows before any arrive would select nothing.
        TestServer.waitFor { list.adapter!!.itemCount > 0 }
        // Rows are matched by their shown title, and a title with no row is silently skipped.
        rows(list).filter { it.text(R.id.text_name) in titles }
            .forEach { it.findViewById<View>(R.id.check_layout).performClick() }
        chooser.findViewById<View>(R.id.text_confirm).performClick()
        // Hands the chooser's result code and data back to the release screen, standing in for the
        // round trip the framework would make.
        shadowOf(release).receiveResult(asked.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
    }

    /**
     * Publishes through the server with a fixed title into a single circle and returns the new
     * dynamic's id, without touching the UI.
     */
    private fun publish(u: Pair<Int, String>, circleId: Int, content: String) = TestServer.post("/api/circle/edit_dynamic",
        "uid" to u.first, "token" to u.second, "circle_list" to circleId, "title" to "晨练", "content" to content)
        .getJSONObject("data").getInt("id")

    /**
     * Type 1 with other_id attaches the comment to a dynamic; pid 0 makes it top-level, and
     * passing a comment id makes it a reply to that comment.
     */
    private fun comment(u: Pair<Int, String>, dynamicId: Int, content: String, pid: Int = 0) = TestServer.post(
        "/api/common/comment", "uid" to u.first, "token" to u.second, "type" to 1, "other_id" to dynamicId,
        "content" to content, "pid" to pid).getJSONObject("data").getInt("id")

    /**
     * Across these tests type 3 goes with dynamics, 4 with comments and 5 with goods, while mark 1
     * follows a like and mark 2 a collection.
     */
    private fun marked(uid: Int, type: Int, mark: Int, id: Int) = friendserver.Shared.marked(store, uid, type, mark, id)

    /** Types into the comment input the screen opened and sends it. */
    private fun send(text: String) {
        // Assumes the latest dialog is the input the previous click opened; any dialog shown in
        // between would be typed into instead.
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.editText).setText(text)
        input.findViewById<View>(R.id.btn_send).performClick()
    }

    /**
     * The confirm button of the latest dialog, used to accept the delete prompts.
     */
    private fun confirm(): View = ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm)

    private fun openDetails(id: Int): DynamicDetailsAct {
        val details = open<DynamicDetailsAct>("id" to "$id")
        // parent_layout turns visible once the dynamic has loaded, so callers can read rows
        // straight away.
        TestServer.waitFor { details.findViewById<View>(R.id.parent_layout).visibility == View.VISIBLE }
        return details
    }

    @Test
    fun publishPhotosIntoChosenCirclesShowsThemInTheCirclesTheFeedAndMyDynamics() {
        val me = user("13900000001", "张老师")
        val morning = circle(me, "晨练圈")
        val paint = circle(me, "书画圈")
        circle(me, "棋牌圈")
        picture("a.png")
        picture("b.png")
        val release = open<DynamicReleaseAct>()
        val topics = release.findViewById<FlexboxLayout>(R.id.flexbox)
        // Topics and the address load separately, and the address is read through the decor view;
        // both must be present before the first topic is tapped.
        TestServer.waitFor { topics.childCount > 0 && release.window.decorView.text(R.id.text_address) == "深圳市南山区" }
        // Tapping the first topic fills in the title, as the next assertion checks.
        topics.getChildAt(0).performClick()
        assertEquals("晨练打卡", release.findViewById<EditText>(R.id.edit_title).text.toString())
        release.findViewById<EditText>(R.id.edit_content).setText("今天公园里走了一万步")
        val photos = release.findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos)
        // The last cell of the grid is the add cell; picking from the album brings in both
        // pictures, giving itemCount 2.
        photos.getChildAt(photos.childCount - 1).performClick()
        TestServer.waitFor { photos.itemCount == 2 }
        chooseCircles(release, "晨练圈", "书画圈")
        // Both chosen circles come back into the release screen's own list, and the third circle
        // is left out.
        assertEquals(2, release.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        release.findViewById<View>(R.id.btn_ralease).performClick()
        TestServer.waitFor { toast() == "发布成功" }
        // single() also proves exactly one dynamic was stored by the publish click.
        val d = dynamics().single()
        assertEquals("晨练打卡", Table.s(d, "title"))
        assertEquals("深圳市南山区", Table.s(d, "address"))
        assertEquals(setOf(morning, paint), d.getAsJsonArray("circle_ids").map { it.asInt }.toSet())
        assertEquals(2, d.getAsJsonArray("imgs").size())

        val id = Table.i(d, "id")
        // The new dynamic must head the content list of each chosen circle, not just one of them.
        for (cid in listOf(morning, paint)) {
            val content = TestServer.post("/api/circle/content", "uid" to me.first, "token" to me.second, "id" to cid)
            assertEquals(id, content.getJSONArray("data").getJSONObject(0).getInt("id"))
        }
        val feed = TestServer.post("/api/index/recommend", "uid" to me.first, "token" to me.second)
        assertEquals("今天公园里走了一万步", feed.getJSONArray("data").getJSONObject(0).getString("content"))
        val mine = open<UserDynamicAct>()
        val list = mine.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals("今天公园里走了一万步", rows(list)[0].text(R.id.text_content))
    }

    @Test
    fun publishAVideoWithItsFirstFrameAsCoverAndNoLocation() {
        val me = user("13900000001", "张老师")
        circle(me, "晨练圈")
        // Only the .mp4 name and a short header are written; frame and duration come from the
        // shadow retriever below.
        val video = File(album, "walk.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray()) }
        // the device's decoder for this file: its first frame and duration
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // 65000 ms is 65 seconds, which the screen shows as "01:05" (one minute, five seconds).
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        // Marked as mounted before the release screen opens, ahead of the video pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val release = open<DynamicReleaseAct>()
        // The check box is tapped only after it becomes enabled; the empty stored address asserted
        // below is what this publish is expected to produce.
        TestServer.waitFor { release.findViewById<CheckBox>(R.id.checkBox).isEnabled }
        release.findViewById<CheckBox>(R.id.checkBox).performClick()
        release.findViewById<EditText>(R.id.edit_title).setText("晨练")
        release.findViewById<EditText>(R.id.edit_content).setText("太极拳")
        // With nothing picked yet, the first child of the grid is the add cell, and the album
        // holds only the video.
        release.findViewById<ViewGroup>(R.id.snpl_photos).getChildAt(0).performClick()
        TestServer.waitFor { release.findViewById<View>(R.id.video_layout).visibility == View.VISIBLE }
        assertEquals("01:05", release.window.decorView.text(R.id.text_video_duration))
        chooseCircles(release, "晨练圈")
        release.findViewById<View>(R.id.btn_ralease).performClick()
        TestServer.waitFor { toast() == "发布成功" }
        val d = dynamics().single()
        assertEquals(1, Table.i(d, "is_video"))
        assertEquals("", Table.s(d, "address"))
        // The single media entry is the video itself, while icon holds the .jpg cover taken from
        // the registered frame.
        assertTrue(Table.s(d.getAsJsonArray("imgs")[0].asJsonObject, "imgurl").endsWith(".mp4"))
        assertTrue(Table.s(d, "icon").endsWith(".jpg"))

        val details = openDetails(Table.i(d, "id"))
        rows(details.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.video_lay).performClick()
        // The player activity is built from the intent the tap recorded, because Robolectric does
        // not launch it.
        val play = Robolectric.buildActivity(com.wt.friends.ui.VideoAct::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The stored path is relative; server.abs gives the full URL the player is expected to
        // receive.
        assertEquals(TestServer.server.abs(Table.s(d.getAsJsonArray("imgs")[0].asJsonObject, "imgurl")),
            play.findViewById<com.yc.video.player.VideoPlayer<*>>(R.id.videoView).url)
    }

    @Test
    fun theReleaseScreenRefusesWhatIsMissingInOrder() {
        val me = user("13900000001", "张老师")
        circle(me, "晨练圈")
        val release = open<DynamicReleaseAct>()
        val send = release.findViewById<View>(R.id.btn_ralease)
        // Each click adds one field and expects the next message, so the checks run in a fixed
        // order: title, content, circle, then media.
        send.performClick()
        assertEquals("请输入标题", toast())
        release.findViewById<EditText>(R.id.edit_title).setText("晨练")
        send.performClick()
        assertEquals("请输入内容", toast())
        release.findViewById<EditText>(R.id.edit_content).setText("太极拳")
        send.performClick()
        assertEquals("请选择圈子", toast())
        chooseCircles(release, "晨练圈")
        send.performClick()
        assertEquals("请添加图片/视频", toast())
        // None of the refused attempts may reach the server.
        assertTrue(dynamics().isEmpty())
    }

    @Test
    fun thePhotoGridTakesAtMostNinePictures() {
        (1..10).forEach { picture("p$it.png") }
        val release = open<DynamicReleaseAct>()
        val photos = release.findViewById<DynimicBGASortableNinePhotoLayout>(R.id.snpl_photos)
        photos.getChildAt(0).performClick()
        // At nine the add cell is gone, so childCount equals itemCount.
        TestServer.waitFor { photos.itemCount == 9 }
        assertEquals(9, photos.childCount)
        (photos.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertEquals(listOf(8, 9), listOf(photos.itemCount, photos.childCount))
        // Child 8 is now the add cell; picking again fills the grid back up to nine.
        photos.getChildAt(8).performClick()
        TestServer.waitFor { photos.itemCount == 9 }
        assertEquals(9, photos.childCount)
    }

    @Test
    fun forwardADynamicFromItsDetailIntoAnotherCircle() {
        val author = user("13900000002", "李阿姨")
        val dance = circle(author, "广场舞圈")
        val id = publish(author, dance, "今晚八点见")
        val me = user("13900000001", "张老师")
        // Joining puts the author's circle among this user's circles, so the chooser below is
        // expected to list it next to the user's own circle.
        TestServer.post("/api/circle/join_circle", "uid" to me.first, "token" to me.second, "circle_id" to dance)
        circle(me, "晨练圈")
        // circleId travels with the forward and comes back as forward_circle_id on the stored row.
        val details = open<DynamicDetailsAct>("id" to "$id", "circleId" to "$dance")
        TestServer.waitFor { details.findViewById<View>(R.id.parent_layout).visibility == View.VISIBLE }
        details.findViewById<View>(R.id.forward_layout).performClick()
        val ways = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // The first entry in the share dialog is the forward option, which opens the release
        // screen.
        rows(ways)[0].findViewById<View>(R.id.tv_name).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(DynamicReleaseAct::class.java.name, next.component!!.className)
        val release = Robolectric.buildActivity(DynamicReleaseAct::class.java, next).setup().get()
        // The release screen is prefilled with the forwarded dynamic's content before circles are
        // chosen.
        TestServer.waitFor { release.findViewById<EditText>(R.id.edit_content).text.toString() == "今晚八点见" }
        chooseCircles(release, "晨练圈", "广场舞圈")
        release.findViewById<View>(R.id.btn_ralease).performClick()
        TestServer.waitFor { toast() == "发布成功" }
        // Index 0 is the original and index 1 the forward, following store order.
        val forward = dynamics()[1]
        assertEquals(id, Table.i(forward, "forward_dynamic_id"))
        assertEquals(author.first, Table.i(forward, "forward_uid"))
        assertEquals(dance, Table.i(forward, "forward_circle_id"))
        // Exactly one notice of category 8 must go to the author, no matter how many circles the
        // forward went to.
        assertEquals(1, store.table("notice").count { Table.i(it, "uid") == author.first && Table.i(it, "category") == 8 })
    }

    @Test
    fun readADynamicLikeItCommentReplyLikeACommentFollowTheAuthorAndReportIt() {
        val author = user("13900000002", "李阿姨")
        val id = publish(author, circle(author, "广场舞圈"), "今晚八点见")
        val theirs = comment(author, id, "欢迎大家")
        val me = user("13900000001", "张老师")
        val details = openDetails(id)
        val list = details.findViewById<RecyclerView>(R.id.recyclerView)
        // Two rows: the dynamic header at 0 and the author's comment at 1.
        TestServer.waitFor { list.adapter!!.itemCount == 2 }
        assertEquals("今晚八点见", rows(list)[0].text(R.id.text_content_info))

        details.findViewById<View>(R.id.fabulous_layout).performClick()
        TestServer.waitFor { rows(list)[0].text(R.id.text_fabulous_count) == "赞 1" }
        // The like is checked on the server as well as in the header count.
        assertTrue(marked(me.first, 3, 1, id))
        details.findViewById<View>(R.id.comment_layout).performClick()
        send("写得真好")
        // The new comment shows at position 1, pushing the author's older comment to 2.
        TestServer.waitFor { list.adapter!!.itemCount == 3 }
        assertEquals("写得真好", rows(list)[1].text(R.id.text_content_info))
        rows(list)[2].findViewById<View>(R.id.comment_layout).performClick()
        // The reply goes to row 2, so its pid must be the author's comment id, as checked below.
        send("我也去")
        TestServer.waitFor { rows(list)[2].text(R.id.text_comment_title) == "张老师 等人 共1条回复>" }
        assertEquals(theirs, store.table("comment").where { Table.s(it, "content") == "我也去" }.single().let { Table.i(it, "pid") })
        // The avatar on a comment row opens that commenter's profile, with the uid passed as a
        // string extra.
        rows(list)[2].findViewById<View>(R.id.icon_info).performClick()
        val profile = shadowOf(app).nextStartedActivity
        assertEquals(listOf(CircleFriendInfoAct::class.java.name, "${author.first}"), listOf(profile.component!!.className, profile.getStringExtra("friendId")))

        rows(list)[2].findViewById<View>(R.id.text_comment_title).performClick()
        // The reply title opens a sheet listing the parent comment and its one reply, hence 2
        // items.
        val sheet = dialog<DynamicCommentDialog>().findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { sheet.adapter!!.itemCount == 2 }
        // Lets pending loads finish first, so the sheet is not redrawn under the click.
        TestServer.settle()
        // Row 0 of the sheet is the parent comment; liking it marks type 4 for the author's
        // comment.
        rows(sheet)[0].findViewById<View>(R.id.btn_fabulous).performClick()
        TestServer.waitFor { marked(me.first, 4, 1, theirs) }
        TestServer.waitFor { rows(sheet)[0].text(R.id.text_fabulous_count) == "1" }
        dialog<DynamicCommentDialog>().dismiss()

        rows(list)[0].findViewById<View>(R.id.text_follow).performClick()
        TestServer.waitFor { rows(list)[0].text(R.id.text_follow) == "已关注" }
        assertTrue(friendserver.Shared.isFollow(store, me.first, author.first))

        details.findViewById<View>(R.id.report_layout).performClick()
        TestServer.waitFor { ShadowDialog.getLatestDialog() is ReportDialog }
        val report = ShadowDialog.getLatestDialog()
        report.findViewById<View>(R.id.btn_commit).performClick()
        assertEquals("请选择举报类型", toast())
        // Tapping type_layout opens a picker whose commit chooses a type; without it the first
        // submit is refused.
        report.findViewById<View>(R.id.type_layout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.commit).performClick()
        report.findViewById<EditText>(R.id.edit_reason).setText("内容不实")
        report.findViewById<View>(R.id.btn_commit).performClick()
        TestServer.waitFor { toast() == "举报成功，我们会尽快核实处理" }
        val stored = store.table("report").first { true }
        // The stored report points at the dynamic with mark 2 and the chosen type 1, and keeps the
        // typed reason.
        assertEquals(listOf(id, 2, 1, "内容不实"), listOf(Table.i(stored, "other_id"), Table.i(stored, "mark"),
            Table.i(stored, "type"), Table.s(stored, "content")))
        // Excluding category 3, the author ends with two notices of category 4 and two of category
        // 5 from the actions above.
        assertEquals(listOf(4, 4, 5, 5), store.table("notice").where { Table.i(it, "uid") == author.first && Table.i(it, "category") != 3 }
            .map { Table.i(it, "category") }.sorted())
    }

    @Test
    fun deleteMyOwnCommentAndMyOwnDynamicAfterTheConfirm() {
        val friend = user("13900000002", "李阿姨")
        val me = user("13900000001", "张老师")
        val id = publish(me, circle(me, "晨练圈"), "今天走了一万步")
        val mine = comment(me, id, "补充一句")
        // The friend replies to this user's comment, so the details list shows one top-level
        // comment with a reply title.
        comment(friend, id, "厉害", mine)
        val details = openDetails(id)
        val list = details.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { list.adapter!!.itemCount == 2 }
        rows(list)[1].findViewById<View>(R.id.text_comment_title).performClick()
        val sheet = dialog<DynamicCommentDialog>().findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { sheet.adapter!!.itemCount == 2 }
        // Row 1 of the sheet is the friend's reply; replying to it makes three comments in the
        // sheet.
        rows(sheet)[1].findViewById<View>(R.id.text_comment_title).performClick()
        send("谢谢")
        TestServer.waitFor { sheet.adapter!!.itemCount == 3 }
        TestServer.settle()
        rows(sheet)[0].findViewById<View>(R.id.btn_delete).performClick()
        // Cancelling the prompt must leave all three comments on the server.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick()
        TestServer.settle(300)
        assertEquals(3, store.table("comment").count { true })
        rows(sheet)[0].findViewById<View>(R.id.btn_delete).performClick()
        // Deleting the parent comment also removes its replies: the table ends empty and the list
        // keeps only the header.
        confirm().performClick()
        TestServer.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(0, store.table("comment").count { true })

        // The delete entry is shown because the logged-in user wrote this dynamic.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.del_layout).visibility)
        details.findViewById<View>(R.id.del_layout).performClick()
        confirm().performClick()
        // the screen closes a second after the answer
        TestServer.waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); details.isFinishing }
        assertTrue(dynamics().isEmpty())
    }

    @Test
    fun aRefreshThatFindsTheDynamicDeletedKeepsItsRowsAndTheCommentButton() {
        val author = user("13900000002", "李阿姨")
        val id = publish(author, circle(author, "晨练圈"), "今天走了一万步")
        user("13900000001", "张老师")
        val details = openDetails(id)
        val list = details.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { list.adapter!!.itemCount == 1 }
        // The dynamic is deleted on the server behind the open screen.
        TestServer.post("/api/circle/del_dynamic", "uid" to author.first, "token" to author.second, "dynamic_id" to id)
        val idle = { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)) }
        // a refresh is asked for until one runs: the end of the first load's comment page may still cancel one
        val refresh = details.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        TestServer.waitFor { idle(); toast() == "动态不存在或已删除" || run { refresh.autoRefresh(); false } }
        // After the not-found answer the header row stays in place instead of being cleared.
        assertEquals(1, list.adapter!!.itemCount)
        details.findViewById<View>(R.id.comment_layout).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is CommentInputDailog)
    }

    @Test
    fun theHeadersCommentCountGoesUpWithEachCommentAddedAndDownWithOneDeleted() {
        val friend = user("13900000002", "李阿姨")
        val me = user("13900000001", "张老师")
        val id = publish(me, circle(me, "晨练圈"), "今天走了一万步")
        val details = openDetails(id)
        val list = details.findViewById<RecyclerView>(R.id.recyclerView)
        // Reads the comment count from the header row each time it is called.
        val count = { rows(list)[0].text(R.id.text_comment_count) }
        TestServer.waitFor { list.adapter!!.itemCount == 1 && count() == "评论 0" }
        details.findViewById<View>(R.id.comment_layout).performClick()
        send("第一条")
        TestServer.waitFor { list.adapter!!.itemCount == 2 }
        // The friend's reply is added through the server, so the screen only learns of it on the
        // next load.
        comment(friend, id, "说得好", store.table("comment").all().single().let { Table.i(it, "id") })
        details.findViewById<View>(R.id.comment_layout).performClick()
        send("第二条")
        // Waits for row 2 to show its reply title, a sign the list has reloaded with the friend's
        // reply.
        TestServer.waitFor { list.adapter!!.itemCount == 3 && rows(list)[2].findViewById<View>(R.id.text_comment_title).visibility == View.VISIBLE }
        // The count stays 2 here even though the comment table now holds three rows.
        assertEquals("评论 2", count())
        rows(list)[2].findViewById<View>(R.id.text_comment_title).performClick()
        val sheet = dialog<DynamicCommentDialog>().findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { sheet.adapter!!.itemCount == 2 }
        // Deleting the parent in the sheet drops one top-level comment, taking the count from 2 to
        // 1.
        rows(sheet)[0].findViewById<View>(R.id.btn_delete).performClick()
        confirm().performClick()
        TestServer.waitFor { list.adapter!!.itemCount == 2 }
        assertEquals("评论 1", count())
    }

    @Test
    fun anotherUsersDynamicsAndMyDynamicsKeepLikeAndCollectInStepWithTheServer() {
        val author = user("13900000002", "李阿姨")
        val theirs = publish(author, circle(author, "广场舞圈"), "今晚八点见")
        val me = user("13900000001", "张老师")
        publish(me, circle(me, "晨练圈"), "今天走了一万步")
        val others = open<UserDynamicListAct>("friendId" to "${author.first}")
        val list = others.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { list.adapter!!.itemCount == 1 }
        // Like and collect update the row's counts and the server marks together.
        rows(list)[0].findViewById<View>(R.id.img_zan).performClick()
        TestServer.waitFor { rows(list)[0].text(R.id.text_zan_count) == "1" }
        rows(list)[0].findViewById<View>(R.id.img_cang).performClick()
        TestServer.waitFor { rows(list)[0].text(R.id.text_cang_count) == "1" }
        assertTrue(marked(me.first, 3, 1, theirs) && marked(me.first, 3, 2, theirs))

        val my = open<UserDynamicAct>()
        val mine = my.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { mine.adapter!!.itemCount == 1 }
        assertEquals("今天走了一万步", rows(mine)[0].text(R.id.text_content))
        // The second tab lists the other user's dynamic that was just liked and collected.
        rows(my.findViewById(R.id.rvTab))[1].findViewById<View>(R.id.layoutTab).performClick()
        TestServer.waitFor { rows(mine)[0].text(R.id.text_content) == "今晚八点见" }
        // Tapping again on this list toggles each mark off, bringing both counts to 0.
        rows(mine)[0].findViewById<View>(R.id.img_zan).performClick()
        TestServer.waitFor { rows(mine)[0].text(R.id.text_zan_count) == "0" }
        assertTrue(!marked(me.first, 3, 1, theirs))
        rows(mine)[0].findViewById<View>(R.id.img_cang).performClick()
        TestServer.waitFor { rows(mine)[0].text(R.id.text_cang_count) == "0" }
        assertTrue(!marked(me.first, 3, 2, theirs))
    }

    @Test
    fun myCollectionShowsDynamicsAndGoodsSortsAndRemovesFromTheServersList() {
        val author = user("13900000002", "李阿姨")
        val dance = circle(author, "广场舞圈")
        val first = publish(author, dance, "第一条")
        val second = publish(author, dance, "第二条")
        val me = user("13900000001", "张老师")
        val goods = TestServer.post("/api/hypermarket/productList", "uid" to me.first, "token" to me.second)
            .getJSONObject("data").getJSONArray("lists").getJSONObject(0)
        // Two dynamics (type 3) and one goods item (type 5) are collected with mark 2, all through
        // the server.
        for ((type, target) in listOf(3 to first, 3 to second, 5 to goods.getInt("id"))) {
            TestServer.post("/api/common/collection", "uid" to me.first, "token" to me.second, "type" to type, "mark" to 2,
                "other_id" to target)
        }
        val act = open<UserCollectionAct>()
        val list = act.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 0 is skipped because it is not a dynamic row; it holds text_count.
        fun contents() = rows(list).drop(1).map { it.text(R.id.text_content) }
        TestServer.waitFor { list.adapter!!.itemCount == 3 }
        // Newest first by default; each sort tap flips the order.
        assertEquals(listOf("第二条", "第一条"), contents())
        act.findViewById<View>(R.id.sort_layout).performClick()
        TestServer.waitFor { contents() == listOf("第一条", "第二条") }
        act.findViewById<View>(R.id.sort_layout).performClick()
        TestServer.waitFor { contents() == listOf("第二条", "第一条") }

        // Un-collecting the newest dynamic removes it from the list and on the server, leaving a
        // count of 1.
        rows(list)[1].findViewById<View>(R.id.img_cang).performClick()
        TestServer.waitFor { contents() == listOf("第一条") }
        assertTrue(!marked(me.first, 3, 2, second))
        assertEquals("1", rows(list)[0].text(R.id.text_count))

        rows(act.findViewById(R.id.rvTab))[1].findViewById<View>(R.id.layoutTab).performClick()
        // The goods tab shows row 0 plus one goods row, waited on until that row's title view
        // exists.
        TestServer.waitFor { rows(list).size == 2 && rows(list)[1].findViewById<View>(R.id.textGoodsTitle) != null }
        assertEquals(goods.getString("title"), rows(list)[1].text(R.id.textGoodsTitle))
        rows(list)[1].findViewById<View>(R.id.imgDel).performClick()
        // Removing the only goods item empties the list, so the empty layout shows.
        TestServer.waitFor { act.findViewById<View>(R.id.base_empty_layout).visibility == View.VISIBLE }
        assertTrue(!marked(me.first, 5, 2, goods.getInt("id")))
    }
}
