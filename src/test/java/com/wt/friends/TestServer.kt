package com.wt.friends

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.library.utils.SPUtils
import com.wt.friends.config.Configs
import com.wt.friends.utils.bga.BGAPhotoPickerActivity
import friendserver.FriendServer
import friendserver.UserApi
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * The server replacement for the tests: started once, on a free port of this machine, and the
 * app pointed at it (friends.ip) before HttpUrls is first read.
 */
object TestServer {

    val server: FriendServer by lazy {
        val started = FriendServer.start(0)
        System.setProperty("friends.ip", started.base())
        System.setProperty("friends.wechat.api", started.base())
        started
    }

    /** Starts the server if needed and empties its data. */
    fun fresh(): FriendServer {
        server.store().reset()
        return server
    }

    /**
     * Runs the main looper, its clock going on as time passes, until the condition holds (answers
     * arrive on OkHttp's threads; views lay out on the frames that pass).
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for a while, so that the answers on their way arrive. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** A finger drag through the given heights (a wheel spun far up reaches its last entry; a list pulled up past its end loads the next page). */
    fun drag(view: View, vararg ys: Float) {
        val t = SystemClock.uptimeMillis()
        ys.forEachIndexed { i, y ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == ys.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            val e = MotionEvent.obtain(t, t + i * 16L, action, 10f, y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    /** Picks the album's one picture in the photo picker that the host opened for a result, and hands the answer back. */
    fun pickOnePhoto(host: Activity, pick: ShadowActivity.IntentForResult) {
        val picker = Robolectric.buildActivity(BGAPhotoPickerActivity::class.java, pick.intent).setup().get()
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val grid = views(picker.window.decorView).filterIsInstance<RecyclerView>().single()
        waitFor { grid.childCount == 1 }
        grid.getChildAt(0).performClick()
        views(picker.window.decorView).filterIsInstance<TextView>().single { it.text == "确定(1/1)" }.performClick()
        shadowOf(host).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** Presses back on the screen, which finishes it, and takes it down as the system then does. */
    fun back(screen: ActivityController<out Activity>) {
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
    }

    /** The title that BaseActivity's bar (the first view of its content) shows; null while the bar is hidden. */
    fun barTitle(screen: Activity): String? {
        val bar = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val title = (bar.getChildAt(0) as ViewGroup).getChildAt(1) as TextView
        return if (title.isShown) title.text.toString() else null
    }

    /** Posts a form to the server, as the app does, and gives the answer. */
    fun post(path: String, vararg fields: Pair<String, Any>): JSONObject {
        val body = fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8") }
        val connection = URL(server.base() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** A user of the tests, with their session: posts as them. */
    class User(val id: Int, val token: String) {
        fun post(path: String, vararg f: Pair<String, Any>) = TestServer.post(path, "uid" to id, "token" to token, *f)
    }

    /** Logs a user in (as login does) and gives them with their session. */
    fun user(mobile: String, nickname: String) = User(login(mobile, nickname), SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String)

    /**
     * Logs in (registering first if the number is new) through the server's SMS code endpoints,
     * and keeps the session in the app's settings as the login screens do. Gives the user's id.
     */
    fun login(mobile: String, nickname: String = "老友$mobile"): Int {
        post("/api/Account/yzm", "mobile" to mobile, "type" to 1)
        var answer = post("/api/Account/mobile_login", "mobile" to mobile, "type" to 1,
            "yzm" to UserApi.lastCode(server.store(), mobile))
        if (answer.optInt("code") == 202) {
            answer = post("/api/Account/mobile_login", "mobile" to mobile, "mark" to 1,
                "nickname" to nickname, "birthday" to "1960-01-01", "sex" to 1)
        }
        val data = answer.getJSONObject("data")
        SPUtils.put(Configs.BaseKey.getUID(), data.get("uid").toString())
        SPUtils.put(Configs.BaseKey.getTOKEN(), data.getString("token"))
        SPUtils.put(Configs.BaseKey.isLogin(), true)
        return data.getInt("uid")
    }
}
