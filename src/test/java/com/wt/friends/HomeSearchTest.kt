/*
 * Robolectric tests that drive the home tab, the weather screen, the help videos and the search
 * screens against TestServer, which setUp resets before every test. Helpers log users in and
 * create circles and posts through TestServer.post. Activities are then built with Robolectric,
 * and their views are checked against fresh server replies or rows in the server's store tables.
 * Each user() call replaces the stored session, so the last user() before an activity is built
 * decides who that screen acts for. RecyclerView rows exist only after row() lays the list out.
 */
package com.wt.friends

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.contrarywind.view.WheelView
import com.valtavia.library.utils.SPUtils
import com.wt.friends.config.Configs
import com.wt.friends.ui.VideoAct
import com.wt.friends.ui.activities.act.ActivitysDetailAct
import com.wt.friends.ui.circle.act.CircleDetailsAct
import com.wt.friends.ui.circle.act.DynamicDetailsAct
import com.wt.friends.ui.home.HomeFragment
import com.wt.friends.ui.home.act.HelpListAct
import com.wt.friends.ui.home.act.HelpVideoAct
import com.wt.friends.ui.home.act.MainSearchAct
import com.wt.friends.ui.home.act.SearchAct
import com.wt.friends.ui.home.act.SearchActivityAct
import com.wt.friends.ui.home.act.SearchDynamicAct
import com.wt.friends.ui.home.act.SearchQuanAct
import com.wt.friends.ui.home.act.SearchUserAct
import com.wt.friends.ui.home.act.WeatherAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.dialog.ListDialog2
import com.wt.friends.utils.dialog.TipsDialog
import com.yc.video.player.VideoPlayer
import friendserver.Seed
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The home feed, the weather, the help videos and the search. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.fresh()
        // Location permissions are granted up front, so neither the home header nor WeatherAct
        // stops at a permission request before showing the located city that the asserts expect.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Takes the next queued started-activity intent off the shadow application, so each call
     * consumes one intent. It returns null when nothing was started, which is what the check after
     * the empty search relies on.
     */
    private fun nextIntent(): Intent? = shadowOf(app).nextStartedActivity

    /** Logs a user in and gives its uid and token. */
    private fun user(mobile: String, nickname: String): Pair<Int, String> =
        TestServer.login(mobile, nickname) to SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String

    /**
     * Creates a circle owned by the given user and returns the id from the reply's data object.
     * The region and type values are fixed for every circle made here.
     */
    private fun circle(who: Pair<Int, String>, title: String): Int = TestServer.post("/api/circle/edit",
        "uid" to who.first, "token" to who.second, "img" to "/uploads/c.png", "title" to title, "content" to "公告",
        "province_id" to 330000, "city_id" to 330100, "type" to 1).getJSONObject("data").getInt("id")

    /**
     * Returns the whole reply rather than an id; the search test reads data.id from it itself.
     */
    private fun publish(who: Pair<Int, String>, circleId: Int, title: String, content: String) =
        TestServer.post("/api/circle/edit_dynamic", "uid" to who.first, "token" to who.second,
            "circle_list" to circleId, "title" to title, "content" to content)

    /**
     * Asks the server for the same weather data the app shows, so the asserts compare against that
     * reply instead of hard-coded readings.
     */
    private fun weather(city: String) = TestServer.post("/api/index/weather", "city" to city).getJSONObject("data")

    /** The row view at a position, laid out. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Counts status rows for one uid and one mark. The tests show mark 1 following a like and mark
     * 2 following a collect.
     */
    private fun marks(uid: Int, mark: Int) = TestServer.server.store().table("status")
        .count { it.get("uid").asInt == uid && it.get("mark").asInt == mark }

    @Test
    fun homeShowsTheWeatherAndTheFeedPageByPageWithLikeCollectAndShare() {
        val author = user("13900000002", "李阿姨")
        val cid = circle(author, "书法圈")
        for (k in 1..12) publish(author, cid, "话题$k", "第${k}条动态")
        val me = user("13900000001", "张老师")
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        val home = tab.supportFragmentManager.fragments.single() as HomeFragment
        val list = home.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // 11 = 1 weather header + 10 posts of the first page.
        TestServer.waitFor { list.adapter!!.itemCount == 11 }
        val header = row(list, 0)
        val today = weather("深圳").getJSONObject("realtime")
        assertEquals(today.getString("temperature") + "°", text(header, R.id.text_weatherAllValue))
        assertEquals(today.getString("info"), text(header, R.id.text_weatherSmallValue))
        // The greeting carries the nickname of the last user() call and is waited for separately,
        // since the header can show before it.
        TestServer.waitFor { text(row(list, 0), R.id.text_titleHint) == "Hi！张老师" }
        assertEquals("话题12", text(row(list, 1), R.id.text_dynamicTitle))

        // The 32 y-values run from 400 down to 90 in steps of 10, an upward drag on the refresh
        // layout that pulls the next page.
        TestServer.drag(home.requireView().findViewById(R.id.refreshLayout), *FloatArray(32) { 400f - it * 10 })
        // Each poll advances the main looper by 100 ms so the refresh layout's delayed work can
        // run; 13 = header + all 12 posts.
        TestServer.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 13 }
        assertEquals("话题1", text(row(list, 12), R.id.text_dynamicTitle))

        // A like and then a collect on the same post each raise a count to "1" and leave one
        // status row for the viewer: mark 1 and mark 2.
        row(list, 1).findViewById<View>(R.id.linear_zan).performClick()
        TestServer.waitFor { text(row(list, 1), R.id.text_zan_count) == "1" }
        row(list, 1).findViewById<View>(R.id.linear_collection).performClick()
        TestServer.waitFor { text(row(list, 1), R.id.text_cang_count) == "1" }
        assertEquals(1, marks(me.first, 1))
        assertEquals(1, marks(me.first, 2))

        // The share button opens a ListDialog2. Tapping its second choice writes exactly one
        // share_record row for the viewer.
        row(list, 1).findViewById<View>(R.id.shareLayout).performClick()
        val share = ShadowDialog.getLatestDialog() as ListDialog2
        val choices = share.findViewById<RecyclerView>(R.id.recyclerView)
        row(choices, 1).findViewById<View>(R.id.tv_name).performClick()
        TestServer.waitFor { TestServer.server.store().table("share_record").count { it.get("uid").asInt == me.first } == 1 }
    }

    @Test
    fun weatherShowsTheLocatedCityAndThenThePickedOne() {
        // Without a pick, the screen shows the located city. The test expects 5 forecast rows and
        // 4 living-advice rows, with forecast row 1 and advice row 0 taken from the same server
        // reply.
        val act = Robolectric.buildActivity(WeatherAct::class.java).setup().get()
        val city = act.findViewById<TextView>(R.id.text_city)
        val forecast = act.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { forecast.adapter!!.itemCount == 5 }
        assertEquals("深圳", city.text.toString())
        val shenzhen = weather("深圳")
        assertEquals(shenzhen.getJSONObject("realtime").getString("temperature") + "°", act.findViewById<TextView>(R.id.text_temperature).text.toString())
        assertEquals(shenzhen.getJSONArray("future").getJSONObject(1).getString("weather"), text(row(forecast, 1), R.id.text_weather))
        val life = act.findViewById<RecyclerView>(R.id.rvLife)
        assertEquals(4, life.adapter!!.itemCount)
        assertEquals(shenzhen.getJSONObject("life").getJSONObject("chuanyi").getString("des"), text(row(life, 0), R.id.text_des))

        // The address row opens the city picker. The test expects index 3 of its first wheel to
        // resolve to the city the later reply is fetched for.
        act.findViewById<View>(R.id.linear_address).performClick()
        val picker = act.pvCityPickerView!!
        picker.dialog.findViewById<WheelView>(R.id.options1).setCurrentItem(3)
        picker.dialog.findViewById<View>(R.id.tv_ok).performClick()
        val hangzhou = weather("杭州").getJSONObject("realtime")
        // Both temperature and condition must show the new city's values before the city label is
        // checked.
        TestServer.waitFor {
            act.findViewById<TextView>(R.id.text_temperature).text.toString() == hangzhou.getString("temperature") + "°" &&
                act.findViewById<TextView>(R.id.text_weather).text.toString() == hangzhou.getString("info")
        }
        assertEquals("杭州", city.text.toString())
    }

    @Test
    fun helpVideosListAndPlayWithNextPreviousAndMute() {
        // The guide icon on the main screen leads to HelpListAct, which lists one row per entry of
        // the help_videos seed. url(4) needs at least five entries.
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        val icon = tab.findViewById<View>(R.id.image_guide)
        assertEquals(View.VISIBLE, icon.visibility)
        icon.performClick()
        val list = Robolectric.buildActivity(HelpListAct::class.java, nextIntent()).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        val seed = Seed.json("help_videos.json").asJsonArray
        TestServer.waitFor { rows.adapter!!.itemCount == seed.size() }
        assertEquals(seed[1].asJsonObject.get("title").asString, text(row(rows, 1), R.id.text_title))
        // Tapping row 1 opens HelpVideoAct already playing video 1. Next moves to index 2, and two
        // taps of last move down to index 0, where last is disabled. Mute sets the player's mute
        // flag and changes the label.
        row(rows, 1).findViewById<View>(R.id.item_layout).performClick()
        val intent = nextIntent()!!
        assertEquals(HelpVideoAct::class.java.name, intent.component!!.className)
        val video = Robolectric.buildActivity(HelpVideoAct::class.java, intent).setup().get()
        val player = video.findViewById<VideoPlayer<*>>(R.id.videoView)
        fun url(k: Int) = seed[k].asJsonObject.get("url").asString
        assertEquals(url(1), player.url)
        assertTrue(player.isPlaying)
        video.findViewById<View>(R.id.text_next).performClick()
        assertEquals(url(2), player.url)
        video.findViewById<View>(R.id.text_last).performClick()
        video.findViewById<View>(R.id.text_last).performClick()
        assertEquals(url(0), player.url)
        assertFalse(video.findViewById<View>(R.id.text_last).isEnabled)
        video.findViewById<View>(R.id.mute_layout).performClick()
        assertTrue(player.isMute)
        assertEquals("开启声音", video.findViewById<TextView>(R.id.text_mute).text.toString())

        // VideoAct is opened directly with the "videoUrl" extra and plays that one URL. Its mute
        // button behaves like the one in HelpVideoAct.
        val one = Robolectric.buildActivity(VideoAct::class.java, Intent(app, VideoAct::class.java).putExtra("videoUrl", url(4))).setup().get()
        val onePlayer = one.findViewById<VideoPlayer<*>>(R.id.videoView)
        assertEquals(url(4), onePlayer.url)
        assertTrue(onePlayer.isPlaying)
        one.findViewById<View>(R.id.mute_layout).performClick()
        assertTrue(onePlayer.isMute)
    }

    @Test
    fun searchRecordsHistoryFindsEachKindJoinsACircleAndClears() {
        val other = user("13900000003", "王书法")
        val cid = circle(other, "书法爱好者")
        val post = publish(other, cid, "练字", "今天写了一幅书法").getJSONObject("data").getInt("id")
        val me = user("13900000001", "张老师")
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        tab.findViewById<View>(R.id.linear_search).performClick()
        val searchIntent = nextIntent()!!
        val search = Robolectric.buildActivity(SearchAct::class.java, searchIntent).setup().get()
        search.findViewById<View>(R.id.text_search).performClick()
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast())
        assertNull(nextIntent())

        search.findViewById<EditText>(R.id.edit_keyword).setText("书法")
        search.findViewById<View>(R.id.text_search).performClick()
        val resultIntent = nextIntent()!!
        assertEquals(MainSearchAct::class.java.name, resultIntent.component!!.className)
        val result = Robolectric.buildActivity(MainSearchAct::class.java, resultIntent).setup().get()
        val users = result.findViewById<RecyclerView>(R.id.recyclerUser)
        val circles = result.findViewById<RecyclerView>(R.id.recyclerQuan)
        val dynamics = result.findViewById<RecyclerView>(R.id.recyclerDynamic)
        val activities = result.findViewById<RecyclerView>(R.id.recyclerActivity)
        // Only the activities list is waited for; the other three lists are read straight after
        // it.
        TestServer.waitFor { (activities.adapter?.itemCount ?: 0) > 0 }
        assertEquals("王书法", text(row(users, 0), R.id.text_user_name))
        assertEquals("书法爱好者", text(row(circles, 0), R.id.text_quan_name))
        assertEquals(1, dynamics.adapter!!.itemCount)
        // The test creates no activity, so this row is expected from what TestServer.fresh()
        // leaves on the server.
        assertEquals("我的书法作品展", text(row(activities, 0), R.id.text_activityName))

        // The dynamic row passes the post id as a String extra "id", and the user name passes the
        // author's uid as "friendId".
        row(dynamics, 0).performClick()
        val read = nextIntent()!!
        assertEquals(DynamicDetailsAct::class.java.name, read.component!!.className)
        assertEquals(post.toString(), read.getStringExtra("id"))

        row(users, 0).findViewById<View>(R.id.text_user_name).performClick()
        assertEquals(other.first.toString(), nextIntent()!!.getStringExtra("friendId"))
        row(activities, 0).findViewById<View>(R.id.btn).performClick()
        assertEquals(ActivitysDetailAct::class.java.name, nextIntent()!!.component!!.className)

        // Joining turns the button into "进入圈子", and the server's circle detail then reports
        // is_join 1 for the viewer.
        row(circles, 0).findViewById<View>(R.id.text_to_join).performClick()
        TestServer.waitFor { text(row(circles, 0), R.id.text_to_join) == "进入圈子" }
        val joined = TestServer.post("/api/circle/detail", "uid" to me.first, "token" to me.second, "id" to cid)
        assertEquals(1, joined.getJSONObject("data").getInt("is_join"))

        // Each "more" link opens the matching single-kind search screen, which finds exactly one
        // match for the keyword. Only the dynamics screen also has its share dialog checked.
        val typed = listOf(R.id.text_more_user to SearchUserAct::class.java, R.id.text_more_quan to SearchQuanAct::class.java,
            R.id.text_more_dynamic to SearchDynamicAct::class.java, R.id.text_more_activity to SearchActivityAct::class.java)
        for ((more, screen) in typed) {
            result.findViewById<View>(more).performClick()
            val found = Robolectric.buildActivity(screen, nextIntent()).setup().get().findViewById<RecyclerView>(R.id.recyclerView)
            TestServer.waitFor { found.adapter!!.itemCount == 1 }
            if (screen == SearchDynamicAct::class.java) {
                row(found, 0).findViewById<View>(R.id.shareLayout).performClick()
                assertTrue(ShadowDialog.getLatestDialog() is ListDialog2)
            }
        }

        // Rebuilt from the first search intent, SearchAct shows one history chip: the keyword
        // searched once. The empty attempt left no entry.
        val again = Robolectric.buildActivity(SearchAct::class.java, searchIntent).setup().get()
        val history = again.findViewById<FlexboxLayout>(R.id.hisSearch)
        TestServer.waitFor { history.childCount == 1 }
        assertEquals("书法", text(history.getChildAt(0), R.id.text_search_name))
        // Clearing asks for confirmation in a TipsDialog. The history then empties both on screen
        // and in the server's search_list.
        again.findViewById<View>(R.id.text_clear).performClick()
        (ShadowDialog.getLatestDialog() as TipsDialog).findViewById<View>(R.id.tv_confirm).performClick()
        TestServer.waitFor { history.childCount == 0 }
        val stored = TestServer.post("/api/index/search_list", "uid" to me.first, "token" to me.second)
        assertEquals(0, stored.getJSONArray("data").length())
    }

    @Test
    fun aLikeTogglesBackAndAGuestIsAskedToLogInFirst() {
        val author = user("13900000002", "李阿姨")
        publish(author, circle(author, "书法圈"), "话题", "一条动态")
        SPUtils.clear()
        val guest = Robolectric.buildActivity(TabAct::class.java).setup().get()
        var list = guest.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { list.adapter!!.itemCount == 2 }
        row(list, 1).findViewById<View>(R.id.linear_zan).performClick()
        assertEquals("您还未登录，是否前往登录？", (ShadowDialog.getLatestDialog() as TipsDialog).findViewById<TextView>(R.id.tv_tips).text.toString())
        assertEquals(0, TestServer.server.store().table("status").count { true })

        val me = user("13900000001", "张老师")
        // A fresh TabAct is built so the feed loads under the new session. Two likes give counts
        // "1" then "0", and no mark-1 row is left, so the second like removes the first.
        list = Robolectric.buildActivity(TabAct::class.java).setup().get().findViewById(R.id.recyclerView)
        TestServer.waitFor { list.adapter!!.itemCount == 2 }
        for (expected in listOf("1", "0")) {
            row(list, 1).findViewById<View>(R.id.linear_zan).performClick()
            TestServer.waitFor { text(row(list, 1), R.id.text_zan_count) == expected }
        }
        assertEquals(0, marks(me.first, 1))
    }

    @Test
    fun searchWithoutMatchesShowsTheEmptyTextsAndAJoinedCircleOpensInsteadOfJoining() {
        val me = user("13900000001", "张老师")
        val cid = circle(me, "书法爱好者")
        val search = { keyword: String -> Robolectric.buildActivity(MainSearchAct::class.java,
            Intent(app, MainSearchAct::class.java).putExtra("keyWords", keyword)).setup().get() }
        val none = search("象棋")
        // With no match, each of the four lists shows its own empty text. Only the activities one
        // is waited for before the other three are checked.
        TestServer.waitFor { none.findViewById<View>(R.id.text_no_activity).visibility == View.VISIBLE }
        for (id in listOf(R.id.text_no_user, R.id.text_no_quan, R.id.text_no_dynamic)) {
            assertEquals(View.VISIBLE, none.findViewById<View>(id).visibility)
        }

        // The circle was created by the viewer, so it already reads "进入圈子". Tapping it opens
        // CircleDetailsAct with the id as the "circleId" extra instead of joining.
        val circles = search("书法").findViewById<RecyclerView>(R.id.recyclerQuan)
        TestServer.waitFor { (circles.adapter?.itemCount ?: 0) == 1 }
        assertEquals("进入圈子", text(row(circles, 0), R.id.text_to_join))
        row(circles, 0).findViewById<View>(R.id.text_to_join).performClick()
        val opened = nextIntent()!!
        assertEquals(CircleDetailsAct::class.java.name, opened.component!!.className)
        assertEquals(cid.toString(), opened.getStringExtra("circleId"))
    }
}
