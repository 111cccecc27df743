/*
 * Drives the check-in, points task, lucky-draw and points-exchange screens under Robolectric
 * against TestServer, with one user logged in before each test. State is seeded straight into the
 * store (sign rows through signed, points through Shared.addScore), the screens are then operated,
 * and the results are checked in both the widgets and the sign, score and receive_record data. The
 * app finishes some screens after a delay, so waitLong idles the main looper while it polls. rows
 * lays out a whole list at once, and sendAddress fills the address form that both prizes and
 * exchanges go through.
 */
package com.wt.friends

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wt.friends.http.HttpUrls
import com.wt.friends.ui.circle.act.DynamicReleaseAct
import com.wt.friends.ui.home.act.ExchangeAddressAct
import com.wt.friends.ui.home.act.SignAct
import com.wt.friends.ui.home.act.SignLuckDrawAct
import com.wt.friends.ui.home.act.SignTaskAct
import com.wt.friends.ui.user.act.UserInfoAct
import com.wt.friends.ui.user.act.UserIntegralAct
import com.wt.friends.ui.user.act.UserRewardRecordAct
import com.wt.friends.utils.InsScriptLocal
import com.wt.friends.utils.dialog.SignFullDialog
import com.wt.friends.utils.dialog.SignSuccessDialog
import com.wt.friends.utils.dialog.TipsDialog
import friendserver.Api
import friendserver.Shared
import friendserver.Table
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/** Daily check-in, points tasks, the lucky draw and redeeming points. */
@RunWith(RobolectricTestRunner::class)
class PointsTest {

    /**
     * Read again on each access, so it always names the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read again on each access, so it refers to the server set up by TestServer.fresh() in setUp.
     */
    private val store get() = TestServer.server.store()
    /**
     * Set by the login in setUp; signed and the score checks key their rows by it.
     */
    private var uid = 0

    @Before
    fun setUp() {
        TestServer.fresh()
        uid = TestServer.login("13900000007", "李阿姨")
    }

    /**
     * Consumes the oldest activity start the app has queued.
     */
    private fun nextIntent(): Intent = shadowOf(app).nextStartedActivity
    private fun <T : Activity> open(kind: Class<T>, intent: Intent = Intent(app, kind)): T =
        Robolectric.buildActivity(kind, intent).setup().get()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()
    /**
     * Every shown dialog of type T, in the order shown.
     */
    private inline fun <reified T> dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<T>()

    /** Waits, letting the app's delayed steps (toast, then finish after 500 ms) run. */
    private fun waitLong(condition: () -> Boolean) =
        TestServer.waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition() }

    /** Check-in rows of earlier days (offsets from today), numbered on from day 1 as a streak. */
    private fun signed(offsets: IntRange) = offsets.forEachIndexed { i, d ->
        val date = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + d * 86400000L))
        // Each offset d becomes the date d days from today (86400000 ms per day), and day counts
        // from 1 by position in the range: signed(-4..-2) writes days 1 to 3, four to two days
        // ago, and leaves yesterday empty.
        store.table("sign").insert(Api.obj("uid", uid, "date", date, "day", i + 1, "create_time", "$date 08:00:00"))
    }

    /** The rows a list shows, laid out. */
    private fun rows(list: RecyclerView, count: Int): List<View> {
        // Waits for the exact item count, so a list that is still loading is not read.
        TestServer.waitFor { list.adapter!!.itemCount == count }
        // Exact 1080 by 6000 specs give room for every row, so each one becomes a child; children
        // come back in layout order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Fills ExchangeAddressAct as the user does (city from the picker) and confirms. */
    private fun sendAddress(form: ExchangeAddressAct) {
        // The city picker is built from the province data, so the form must wait until that data
        // has loaded.
        TestServer.waitFor { form.provinceItems.isNotEmpty() }
        form.findViewById<EditText>(R.id.edit_name).setText("王大妈")
        form.findViewById<EditText>(R.id.edit_mobile).setText("13800000000")
        form.findViewById<EditText>(R.id.edit_address).setText("幸福路1号")
        click(form.window.decorView, R.id.text_city)
        // Confirming the picker without scrolling takes the first province, city and district, as
        // the next line checks.
        form.pvCityPickerView!!.dialog.findViewById<View>(R.id.pickerview_bottom_right_tv).performClick()
        assertEquals("北京市 北京市 东城区", text(form.window.decorView, R.id.text_city))
        click(form.window.decorView, R.id.text_confirm)
    }

    @Test
    fun checkInAddsPointsAndTheStreakOnceADay() {
        val sign = open(SignAct::class.java)
        val other = open(SignAct::class.java)
        val view = sign.window.decorView
        // Both screens must load before the first check-in, so the second one still offers the
        // button.
        TestServer.waitFor { text(view, R.id.text_user_name) == "Hi！李阿姨" && text(other.window.decorView, R.id.text_user_name) == "Hi！李阿姨" }
        assertEquals("0", text(view, R.id.text_day_num))
        click(view, R.id.text_sign)
        TestServer.waitFor { text(view, R.id.text_sign) == "已签到" }
        assertEquals("1", text(view, R.id.text_day_num))
        // One check-in moves the streak from 0 to 1 and the points to 10.
        assertEquals("当前积分：10", text(view, R.id.text_now_score))
        click(dialogs<SignSuccessDialog>().single().window!!.decorView, R.id.image_change)
        val points = nextIntent()
        assertEquals(UserIntegralAct::class.java.name, points.component!!.className)
        // The success dialog opens the points screen with position 2.
        assertEquals(2, points.getIntExtra("position", 0))

        // the other screen still offers the check-in: the server refuses a second one today
        click(other.window.decorView, R.id.text_sign)
        // The refusal shows a toast; no second success dialog appears, and points and sign rows
        // stay at one check-in.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "今日已签到" }
        assertEquals(1, dialogs<SignSuccessDialog>().size)
        assertEquals(10, Shared.score(store, uid))
        assertEquals(1, store.table("sign").count { true })
    }

    @Test
    fun aMissedDayStartsTheStreakAgain() {
        // Yesterday is missing, so the three earlier days do not count toward the streak.
        signed(-4..-2)
        val sign = open(SignAct::class.java)
        TestServer.waitFor { text(sign.window.decorView, R.id.text_user_name) == "Hi！李阿姨" }
        assertEquals("0", text(sign.window.decorView, R.id.text_day_num))
        click(sign.window.decorView, R.id.text_sign)
        TestServer.waitFor { text(sign.window.decorView, R.id.text_sign) == "已签到" }
        assertEquals("1", text(sign.window.decorView, R.id.text_day_num))
        // A streak of 1 shows no full-streak dialog.
        assertTrue(dialogs<SignFullDialog>().isEmpty())
    }

    @Test
    fun tasksShowRewardAndDoneStateAndGoOpensTheirScreen() {
        // A sign row for today makes the daily check-in task done.
        signed(0..0)
        val tasks = open(SignTaskAct::class.java)
        TestServer.waitFor { text(tasks.window.decorView, R.id.text_balance) == "当前积分：10" }
        var rows = rows(tasks.findViewById(R.id.recyclerView), 3)
        // Row 0 is the daily check-in, with its reward and done label.
        assertEquals(listOf("每日签到", "积分+10", "已完成"), listOf(R.id.text_title, R.id.text_profit, R.id.text_go_finash).map { text(rows[0], it) })
        assertEquals("去发布", text(rows[1], R.id.text_go_finash))
        click(rows[1], R.id.text_go_finash)
        // The second task's go button opens the post-publishing screen.
        assertEquals(DynamicReleaseAct::class.java.name, nextIntent().component!!.className)

        tasks.findViewById<RecyclerView>(R.id.rvTab).getChildAt(1).findViewById<View>(R.id.layoutTab).performClick()
        // Gives the tab switch one turn before the list is read again.
        TestServer.waitFor { true }
        rows = rows(tasks.findViewById(R.id.recyclerView), 4)
        assertEquals(listOf("上传头像", "积分+50", "去完成"), listOf(R.id.text_title, R.id.text_profit, R.id.text_go_finash).map { text(rows[0], it) })
        click(rows[0], R.id.text_go_finash)
        assertEquals(UserInfoAct::class.java.name, nextIntent().component!!.className)
    }

    @Test
    fun theTaskListComesBackWhenTheSystemRecreatesTheScreen() {
        val tasks = Robolectric.buildActivity(SignTaskAct::class.java).setup()
        rows(tasks.get().findViewById(R.id.recyclerView), 3)
        // recreate destroys the activity and builds a new one, so the rows must load again in the
        // new list.
        tasks.recreate()
        rows(tasks.get().findViewById(R.id.recyclerView), 3)
    }

    @Test
    fun theSeventhDayOpensTheLuckyDrawWhosePhysicalPrizeIsClaimedWithAnAddress() {
        // Six straight days end yesterday, so today's check-in makes day 7.
        signed(-6..-1)
        val sign = open(SignAct::class.java)
        TestServer.waitFor { text(sign.window.decorView, R.id.text_day_num) == "6" }
        click(sign.window.decorView, R.id.text_sign)
        TestServer.waitFor { text(sign.window.decorView, R.id.text_day_num) == "7" }
        // Only on day 7 does the full-streak dialog appear; its button starts the lucky-draw
        // screen.
        click(dialogs<SignFullDialog>().single().window!!.decorView, R.id.image_open)
        val draw = open(SignLuckDrawAct::class.java, nextIntent())
        val web = draw.findViewById<WebView>(R.id.webView)
        assertEquals(HttpUrls.SIGN_LUCK_DRAW_URL, shadowOf(web).lastLoadedUrl)
        // The served page must contain the call into the App bridge that this test then makes
        // directly.
        assertTrue(URL(HttpUrls.SIGN_LUCK_DRAW_URL).readText().contains("App.onCallback(JSON.stringify(o))"))

        // the page's 立即领取 on a physical prize
        (shadowOf(web).getJavascriptInterface("App") as InsScriptLocal).onCallback("""{"type":1,"obj":{"type":1,"id":4}}""")
        // The app starts the address form for a result; waitFor with a constant true gives it one
        // turn first.
        TestServer.waitFor { true }
        val started = shadowOf(draw).nextStartedActivityForResult
        assertEquals(ExchangeAddressAct::class.java.name, started.intent.component!!.className)
        val form = open(ExchangeAddressAct::class.java, started.intent)
        sendAddress(form)
        waitLong { form.isFinishing }
        assertEquals("领取成功，奖品将尽快寄出", ShadowToast.getTextOfLatestToast())
        val row = store.table("receive_record").all().single()
        // The stored record carries the prize title and the name and address typed into the form.
        assertEquals(listOf("精美茶具一套", "王大妈", "幸福路1号"), listOf("title", "name", "address").map { Table.s(row, it) })
        // The form's result code goes back to the draw screen by hand, and the draw screen then
        // finishes.
        shadowOf(draw).receiveResult(started.intent, shadowOf(form).resultCode, null)
        waitLong { draw.isFinishing }
    }

    @Test
    fun aPointsPrizeIsCreditedAtOnceAndOnlyOncePerSevenDays() {
        // Seven straight days end yesterday, which gives one draw without checking in today.
        signed(-7..-1)
        val intent = Intent(app, SignLuckDrawAct::class.java).putExtra("loadContent", HttpUrls.SIGN_LUCK_DRAW_URL)
        val bridge = { a: Activity -> shadowOf(a.findViewById<WebView>(R.id.webView)).getJavascriptInterface("App") as InsScriptLocal }
        val draw = open(SignLuckDrawAct::class.java, intent)
        // In obj, type 2 is the points prize; this one credits 30 points at once and closes the
        // screen.
        bridge(draw).onCallback("""{"type":1,"obj":{"type":2,"id":2}}""")
        waitLong { draw.isFinishing }
        assertEquals("领取成功，积分+30", ShadowToast.getTextOfLatestToast())
        assertEquals(30, Shared.score(store, uid))

        val again = open(SignLuckDrawAct::class.java, intent)
        // A second draw in the same seven days is refused: the toast shows, the points stay at 30
        // and the screen stays open.
        bridge(again).onCallback("""{"type":1,"obj":{"type":2,"id":5}}""")
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "暂无抽奖机会，连续签到7天即可抽奖" }
        assertEquals(30, Shared.score(store, uid))
        assertFalse(again.isFinishing)
        // A callback of type 2 closes the draw screen.
        bridge(again).onCallback("""{"type":2}""")
        TestServer.waitFor { again.isFinishing }
    }

    @Test
    fun pointsBuyGoodsSentToAnAddressAndTheRecordShows() {
        Shared.addScore(store, uid, 250)
        val points = open(UserIntegralAct::class.java, Intent(app, UserIntegralAct::class.java).putExtra("position", 2))
        TestServer.waitFor { text(points.window.decorView, R.id.text_balance) == "250" }
        val rows = rows(points.findViewById(R.id.recyclerView), 4)
        // With 250 points, the first two goods can be exchanged and the last two cannot.
        assertEquals(listOf("立即兑换", "立即兑换", "积分不足", "积分不足"), rows.map { text(it, R.id.btn_exchange) })
        click(rows[1], R.id.btn_exchange)
        click(dialogs<TipsDialog>().single().window!!.decorView, R.id.tv_confirm)
        val form = open(ExchangeAddressAct::class.java, nextIntent())
        sendAddress(form)
        waitLong { form.isFinishing }
        assertEquals("兑换成功，已扣除200积分", ShadowToast.getTextOfLatestToast())
        // The exchange took 200 points: 250 − 200 = 50.
        assertEquals(50, Shared.score(store, uid))
        assertEquals("王大妈", Table.s(store.table("receive_record").all().single(), "name"))

        click(points.window.decorView, R.id.text_record)
        val record = open(UserRewardRecordAct::class.java, nextIntent())
        // The record screen lists the exchanged goods by title.
        assertEquals("保温杯 500ml", text(rows(record.findViewById(R.id.recyclerView), 1)[0], R.id.text_item_title))
    }

    @Test
    fun anExchangeBeyondThePointsIsRefused() {
        Shared.addScore(store, uid, 150)
        val form = open(ExchangeAddressAct::class.java, Intent(app, ExchangeAddressAct::class.java).putExtra("goodsId", "2"))
        sendAddress(form)
        // With 150 points the server refuses this goods: the form stays open, the points are
        // unchanged and no record is stored.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "积分不足" }
        assertFalse(form.isFinishing)
        assertEquals(150, Shared.score(store, uid))
        assertEquals(0, store.table("receive_record").count { true })
    }
}
