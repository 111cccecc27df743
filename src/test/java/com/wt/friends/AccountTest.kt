/*
 * Drives the account screens end to end under Robolectric against the in-process test server,
 * checking both what the app shows and what the server's store ends up holding. Each test starts
 * from `TestServer.fresh()`, so no user, code or session carries over between tests. The helpers
 * read SMS codes straight from the store, read the session from `SPUtils`, and follow screen
 * changes. `next` waits for the app to start a given screen and then builds it from that same
 * intent. Screens therefore have to be taken in the order the app starts them.
 */
package com.wt.friends

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cmic.gen.sdk.view.GenLoginAuthActivity
import com.valtavia.library.utils.SPUtils
import com.wt.friends.app.Apps
import com.wt.friends.config.Configs
import com.wt.friends.ui.EmptyAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.ui.user.act.LoginCodeAct
import com.wt.friends.ui.user.act.LoginPhoneAct
import com.wt.friends.ui.user.act.LoginWeChatBindMoblieAct
import com.wt.friends.ui.user.act.RegisterAct
import com.wt.friends.ui.user.act.RegisterCircleAct
import com.wt.friends.ui.user.act.UserAccountSecurityAct
import com.wt.friends.ui.user.act.UserMoblieCodeAct
import com.wt.friends.ui.user.act.UserMoblieNewAct
import com.wt.friends.ui.user.act.UserPrivacyAct
import com.wt.friends.wxapi.WXEntryActivity
import friendserver.UserApi
import org.json.JSONObject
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

/** The account: SMS code login, registration, one-tap and WeChat login, account security, log out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * A getter rather than a stored value, so each read sees the application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through the getter on every use, so it always points at the store that `fresh()` set up
     * for the current test.
     */
    private val store get() = TestServer.server.store()

    @Before
    fun setUp() {
        // Resets the server and its store before every test, which the fixed phone numbers below
        // depend on.
        TestServer.fresh()
    }

    /**
     * The code the server last issued for this number, or null while none has been sent yet. Tests
     * poll it with `waitFor` because sending happens off the test thread.
     */
    private fun code(mobile: String) = UserApi.lastCode(store, mobile)
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * Returns the saved UID only while the `isLogin` flag is true, and "" otherwise. A stale UID
     * left behind after a logout therefore still reads as logged out.
     */
    private fun loggedInAs(): String = if (SPUtils.get(Configs.BaseKey.isLogin(), false) as Boolean) SPUtils.get(Configs.BaseKey.getUID(), "") as String else ""
    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The checkbox has to be ticked before the login buttons act, so every login path calls this
     * first.
     */
    private fun Activity.tick() { findViewById<CheckBox>(R.id.checkbox).isChecked = true }
    /**
     * Clicks a view inside the most recently shown dialog. It assumes that dialog is the one the
     * previous click opened.
     */
    private fun dialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /** A user the server knows, with no session kept in the app. */
    private fun registered(mobile: String): Int = TestServer.login(mobile).also { SPUtils.clear() }

    /** Waits until the app starts the screen T, then builds it with the app's intent. */
    private inline fun <reified T : Activity> next(): T {
        // `peek` does not consume the intent, so polling cannot lose it. The `nextStartedActivity`
        // below does consume it, so the following `next` call looks at the screen started after
        // this one.
        TestServer.waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == T::class.java.name }
        return Robolectric.buildActivity(T::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * Opens the code-entry screen directly, with `showType` 1 and the number as extras. It waits
     * until the server has issued a code for that number, so callers can read it right away.
     */
    private fun codeScreen(mobile: String): EmptyAct {
        val screen = Robolectric.buildActivity(EmptyAct::class.java,
            Intent(app, EmptyAct::class.java).putExtra("showType", 1).putExtra("phoneNumber", mobile)).setup().get()
        TestServer.waitFor { code(mobile) != null }
        screen.tick()
        return screen
    }

    /**
     * Child 4 of the tab bar is the fifth tab. The wait ends only once the user info holds a
     * mobile, which means the profile has loaded and the screens reached from this tab have data.
     */
    private fun mineTab(): TabAct {
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        tab.findViewById<LinearLayout>(R.id.tab_bar).getChildAt(4).performClick()
        TestServer.waitFor { Apps.getInstance().userInfoObj.optString("mobile").isNotEmpty() }
        return tab
    }

    @Test
    fun aKnownNumberLogsInWithItsSmsCode() {
        // `registered` leaves the user known to the server but clears the app's prefs, so this
        // login starts from a signed-out app.
        val uid = registered("13900000001")
        val login = Robolectric.buildActivity(LoginCodeAct::class.java).setup().get()
        login.tick()
        login.click(R.id.btn_login)
        // Both checks are synchronous: an empty number and a 7-digit number are refused with a
        // toast, and no screen is started.
        assertEquals("请输入手机号", toast())
        login.type(R.id.edit_phone, "1390000")
        login.click(R.id.btn_login)
        assertEquals("请输入正确的手机号", toast())
        assertNull(shadowOf(app).peekNextStartedActivity())

        login.type(R.id.edit_phone, "13900000001")
        login.click(R.id.btn_login)
        val screen = next<EmptyAct>()
        TestServer.waitFor { code("13900000001") != null }
        val right = code("13900000001")!!
        screen.tick()
        // Picks a code sure to differ from the real one: "111111" if the real code is "000000",
        // and "000000" in every other case.
        screen.type(R.id.input_code, if (right == "000000") "111111" else "000000")
        screen.click(R.id.btn_login)
        TestServer.waitFor { toast() == "验证码错误" }
        // A wrong code must leave the user on this screen, so nothing may be queued to start.
        assertNull(shadowOf(app).peekNextStartedActivity())
        screen.type(R.id.input_code, right)
        screen.click(R.id.btn_login)
        next<TabAct>()
        assertEquals(uid.toString(), loggedInAs())
        // Checks that the token saved on the device maps, on the server, back to the same user. A
        // non-empty token alone would not prove that.
        assertEquals(uid, store.uidFor(SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String))
    }

    @Test
    fun anUnknownNumberRegistersAndJoinsTheChosenCircles() {
        // Another user creates two circles so the registration flow has circles to offer. The
        // session is cleared afterwards so the new number starts signed out.
        val owner = TestServer.login("13900000009")
        val token = SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String
        SPUtils.clear()
        for (title in listOf("晨练圈", "书法圈")) {
            TestServer.post("/api/circle/edit", "uid" to owner, "token" to token, "img" to "c.png", "title" to title,
                "content" to "欢迎", "province_id" to 110000, "city_id" to 110100)
        }
        val screen = codeScreen("13900000002")
        screen.type(R.id.input_code, code("13900000002")!!)
        screen.click(R.id.btn_login)
        val register = next<RegisterAct>()
        register.type(R.id.edit_nickname, "李阿姨")
        // Opening the birthday picker and confirming straight away accepts its default date. The
        // assertion below reads that date back from the text field.
        register.click(R.id.text_birthday)
        dialogClick(R.id.tv_confirm)
        register.click(R.id.btn_next)
        // Without a gender choice, "next" is refused with a toast and the screen stays put.
        assertEquals("请选择您的性别", toast())
        register.click(R.id.woman_layout)
        register.click(R.id.btn_next)

        val circles = next<RegisterCircleAct>()
        val user = store.userByMobile("13900000002")!!
        // After the woman option is chosen, the store holds sex "2", together with the nickname
        // and the exact birthday text shown on screen.
        assertEquals(listOf("李阿姨", "2", register.findViewById<TextView>(R.id.text_birthday).text.toString()),
            listOf(user.get("nickname"), user.get("sex"), user.get("birthday")))
        val list = circles.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { list.childCount == 2 }
        // Only the second row is chosen. The circle is then found by the title shown in that row,
        // so the check does not depend on list order.
        val row = list.getChildAt(1)
        row.findViewById<View>(R.id.img_choose).performClick()
        circles.click(R.id.text_confirm)
        next<TabAct>()
        assertEquals(user.id.toString(), loggedInAs())
        val joined = store.table("circle_member").where { it.get("uid").asInt == user.id }.map { it.get("circle_id").asInt }
        val chosen = store.table("circle").first { it.get("title").asString == row.findViewById<TextView>(R.id.text_title).text.toString() }
        // Exactly one membership is expected: the chosen circle and no other.
        assertEquals(listOf(chosen.get("id").asInt), joined)
    }

    @Test
    fun oneTapLogsInTheNumberOfThisPhone() {
        val uid = registered("13800138000")
        Robolectric.buildActivity(LoginPhoneAct::class.java).setup()
        // Starting `LoginPhoneAct` hands off to the carrier's auth page. The test finds its one
        // button with the one-tap text and presses it.
        val page = next<GenLoginAuthActivity>()
        val views = ArrayList<View>()
        page.window.decorView.findViewsWithText(views, "本机号码一键登录/注册", View.FIND_VIEWS_WITH_TEXT)
        views.filterIsInstance<Button>().single().performClick()
        next<TabAct>()
        assertEquals(uid.toString(), loggedInAs())
    }

    /** A new WeChat user's login: WeChat answers, the number is entered and verified with its code. */
    private fun bindWeChatTo(mobile: String) {
        // Shared by two tests. It walks through the WeChat entry, then the bind-number screen,
        // then code verification in that order, and leaves it to the caller to check where the
        // flow ends.
        val login = Robolectric.buildActivity(LoginCodeAct::class.java).setup().get()
        login.tick()
        login.click(R.id.img_login_wx)
        next<WXEntryActivity>()
        val bind = next<LoginWeChatBindMoblieAct>()
        bind.type(R.id.edit_mobile, mobile)
        bind.click(R.id.btn_confirm)
        val verify = next<UserMoblieCodeAct>()
        verify.type(R.id.input_code, code(mobile)!!)
        verify.click(R.id.btn_confirm)
    }

    @Test
    fun aNewWeChatUserBindsANumberAndThenLogsInWithWeChatAlone() {
        // The number is registered first, so binding WeChat to it attaches to the existing uid
        // rather than creating a new user.
        val uid = registered("13900000003")
        bindWeChatTo("13900000003")
        next<TabAct>()
        assertEquals(uid.toString(), loggedInAs())
        assertTrue(store.user(uid).get("unionid").isNotEmpty())

        // With the session cleared, a second WeChat login goes from the entry screen straight to
        // the tab. No bind screen appears, because the unionid is now stored.
        SPUtils.clear()
        val again = Robolectric.buildActivity(LoginCodeAct::class.java).setup().get()
        again.tick()
        again.click(R.id.img_login_wx)
        next<WXEntryActivity>()
        next<TabAct>()
        assertEquals(uid.toString(), loggedInAs())
    }

    @Test
    fun theBoundNumberChangesOnceTheOldAndTheNewNumberAreVerified() {
        // This number is taken first so that the later attempt to move onto it is refused as
        // already registered.
        registered("13900000008")
        val uid = TestServer.login("13900000004")
        mineTab().click(R.id.account_security_layout)
        val security = next<UserAccountSecurityAct>()
        // The security screen masks the middle four digits: "13900000004" shows as "139****0004".
        TestServer.waitFor { security.findViewById<TextView>(R.id.text_mobile).text.toString() == "139****0004" }
        security.click(R.id.change_mobile_layout)
        val old = next<UserMoblieCodeAct>()
        TestServer.waitFor { code("13900000004") != null }
        old.type(R.id.input_code, code("13900000004")!!)
        old.click(R.id.btn_confirm)
        val fresh = next<UserMoblieNewAct>()
        fresh.type(R.id.edit_mobile, "13900000008")
        fresh.click(R.id.btn_confirm)
        TestServer.waitFor { toast() == "该手机号已被注册" }
        // After the refusal no verification screen is queued. Only the free number `13900000005`
        // goes on to verification.
        assertNull(shadowOf(app).peekNextStartedActivity())
        fresh.type(R.id.edit_mobile, "13900000005")
        fresh.click(R.id.btn_confirm)
        val verify = next<UserMoblieCodeAct>()
        verify.type(R.id.input_code, code("13900000005")!!)
        verify.click(R.id.btn_confirm)
        TestServer.waitFor { toast() == "手机号更换成功" }
        assertEquals("13900000005", store.user(uid).mobile)
    }

    @Test
    fun weChatIsBoundAndUnboundPrivacyIsKeptAndTheUserLogsOut() {
        val uid = TestServer.login("13900000006")
        mineTab().click(R.id.account_security_layout)
        val security = next<UserAccountSecurityAct>()
        val status = security.findViewById<TextView>(R.id.text_wx_bind_status)
        TestServer.waitFor { security.findViewById<TextView>(R.id.text_mobile).text.toString() == "139****0006" }
        assertEquals("未绑定", status.text.toString())
        status.performClick()
        next<WXEntryActivity>()
        TestServer.waitFor { status.text.toString() == "已绑定" }
        assertTrue(store.user(uid).get("unionid").isNotEmpty())
        security.click(R.id.unbind_wx_layout)
        dialogClick(R.id.tv_confirm)
        TestServer.waitFor { status.text.toString() == "未绑定" }
        assertEquals("", store.user(uid).get("unionid"))

        security.click(R.id.privacy_layout)
        val privacy = next<UserPrivacyAct>()
        privacy.click(R.id.add_friends_layout)
        // The option clicked in the add-friends dialog leaves `is_prohibit_adding` as "1" in the
        // store, as the wait below checks.
        dialogClick(R.id.text_photo)
        privacy.click(R.id.query_home_layout)
        dialogClick(R.id.text_camera)
        TestServer.waitFor { store.user(uid).get("is_prohibit_adding") == "1" && store.user(uid).get("is_see") == "0" }
        // Emptying the cached user info makes `mineTab` wait for a fresh load. The reopened
        // privacy screen then shows values the server returned, not ones the app kept in memory.
        Apps.getInstance().userInfoObj = JSONObject()
        mineTab()
        val reopened = Robolectric.buildActivity(UserPrivacyAct::class.java).setup().get()
        assertEquals(listOf("开启", "否"), listOf(R.id.text_is_add_friends, R.id.text_is_query_home).map {
            reopened.findViewById<TextView>(it).text.toString() })

        // Logout runs from the security screen opened earlier. It must clear both the login flag
        // and the token.
        security.click(R.id.btn_logout)
        dialogClick(R.id.tv_confirm)
        next<LoginCodeAct>()
        assertEquals("", loggedInAs())
        assertEquals("", SPUtils.get(Configs.BaseKey.getTOKEN(), ""))
    }

    @Test
    fun anEndedSessionAndAGuestAreSentToTheLoginScreen() {
        val uid = TestServer.login("13900000007")
        // Ends the user's sessions on the server only. The app still holds its token until a
        // request reveals that the session is gone.
        store.logoutAll(uid)
        Robolectric.buildActivity(UserAccountSecurityAct::class.java).setup()
        TestServer.waitFor { SPUtils.get(Configs.BaseKey.getTOKEN(), "") == "" }
        // Advances the main looper by 500 ms so that work the app posted with a delay, after
        // clearing the token, runs before the login screen is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        next<LoginCodeAct>()
        assertEquals("", loggedInAs())

        // With no session at all, the fifth tab's live-list entry opens a confirm dialog.
        // Confirming it leads to the login screen.
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        tab.findViewById<LinearLayout>(R.id.tab_bar).getChildAt(4).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tab.click(R.id.liveListLayout)
        dialogClick(R.id.tv_confirm)
        next<LoginCodeAct>()
    }

    @Test
    fun aShortCodeIsRefusedAtOnceAndFiveWrongCodesBurnTheCode() {
        registered("13900000010")
        val screen = codeScreen("13900000010")
        val right = code("13900000010")!!
        screen.type(R.id.input_code, "123")
        screen.click(R.id.btn_login)
        // A 3-digit code is refused locally and synchronously, so no `waitFor` is needed.
        assertEquals("请输入正确的验证码", toast())
        val wrong = if (right == "000000") "111111" else "000000"
        // Each round resets the toast and waits for a new one, so five separate server answers are
        // counted. After the fifth, the too-many-attempts message shows.
        repeat(5) {
            ShadowToast.reset()
            screen.type(R.id.input_code, wrong)
            screen.click(R.id.btn_login)
            TestServer.waitFor { toast() != null }
        }
        assertEquals("验证码错误次数过多，请重新获取", toast())
        screen.type(R.id.input_code, right)
        screen.click(R.id.btn_login)
        // Even the right code now gets the get-a-code-first message, because the server has
        // dropped the code after five failures.
        TestServer.waitFor { toast() == "请先获取验证码" }
        assertEquals("", loggedInAs())
    }

    @Test
    fun aNumberBoundToAnotherWeChatIsRefused() {
        val other = registered("13900000011")
        // Gives the number a different unionid beforehand, so binding this WeChat to it is refused
        // and no screen is started.
        store.user(other).profile.addProperty("unionid", "u-another-wechat")
        bindWeChatTo("13900000011")
        TestServer.waitFor { toast() == "该手机号已绑定其他微信" }
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertEquals("", loggedInAs())
    }
}
