/*
 * Robolectric tests for the Mine tab, the profile editor, real-name verification, the settings
 * screen and the app update, each run against the in-process TestServer. Every test starts from
 * TestServer.fresh() in setUp. It then logs a user in or seeds the store, builds an activity,
 * clicks its views and polls with TestServer.waitFor until the asynchronous server round trip
 * shows up. Results are checked in both places: the screen's text, the intents it started and the
 * dialogs it showed, and the user's fields and table rows in the server store. Small helpers pop
 * the next started intent, find the last showing dialog of a type, fling a wheel to its end and
 * read the model Glide was given for an image view.
 */
package com.wt.friends

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.bingoogolapple.badgeview.BGABadgeTextView
import com.valtavia.library.utils.SPUtils
import com.valtavia.wxl.updatemodule.dialog.ProgressDialog
import com.valtavia.wxl.updatemodule.dialog.VisionTipsDialog
import com.wt.friends.config.Configs
import com.wt.friends.ui.WebViewAct
import com.wt.friends.ui.live.act.LiveListAct
import com.wt.friends.ui.live.act.LiveMineAct
import com.wt.friends.ui.mall.act.MallOrderAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.ui.user.MineFragment
import com.wt.friends.ui.user.act.*
import com.wt.friends.utils.UtilBlueEye
import com.wt.friends.utils.dialog.EditCardIdDialog
import com.wt.friends.utils.dialog.EditDialog
import com.wt.friends.utils.dialog.ListDialog
import com.wt.friends.utils.dialog.NickNameDialog
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog
import friendserver.Api
import friendserver.Shared
import friendserver.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The Mine tab, the profile, real-name verification, the settings and the app update. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {

    /**
     * A getter, not a stored value, so every access asks Robolectric for the application of the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter: each access goes through TestServer.server, so the store is looked up again
     * every time it is used.
     */
    private val store: Store get() = TestServer.server.store()

    @Before
    fun setUp() {
        // Runs before every test, so each test sees only the users and rows it creates itself.
        TestServer.fresh()
    }

    @After
    fun tearDown() {
        // Only the profile-editing test sets this property. @After runs even when a test fails, so
        // the property never leaks into the next test.
        System.clearProperty("friends.device.album")
    }

    /**
     * Robolectric removes the intent it returns. Each call therefore yields the next unconsumed
     * start, or null once none are left.
     */
    private fun nextScreen(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Filters to dialogs that are still showing and takes the newest. `last {}` throws
     * NoSuchElementException when none is showing, which fails the test at once.
     */
    private inline fun <reified T : Dialog> shown(): T = ShadowDialog.getShownDialogs().filterIsInstance<T>().last { it.isShowing }

    /**
     * Reads a TextView's current text as a plain String so it can be compared with assertEquals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    /** Drags a wheel far up, as a user does to reach its last entry. */
    private fun spinToEnd(wheel: View) {
        // The down, move and up events share one timestamp. They form a single gesture that drags
        // 10000 pixels upward from y 0, far enough to fling past any entry count.
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -10000f, MotionEvent.ACTION_UP to -10000f)) {
            val e = MotionEvent.obtain(t, t, action, 10f, y, 0)
            // Each event is dispatched to the wheel and then recycled, because MotionEvent.obtain
            // takes it from a shared pool.
            wheel.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    /** The URL the app asked Glide to show in an image view. */
    private fun shownImage(view: ImageView) = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()

    @Test
    fun mineTabShowsTheUserAndEachEntryOpensItsScreen() {
        // login returns the new user's id, and the nickname given here is the one the Mine tab
        // must later show.
        val uid = TestServer.login("13900000002", "李阿姨")
        store.user(uid).profile.addProperty("introduce", "喜欢书法")
        store.user(uid).profile.addProperty("head_icon", "/uploads/li.png")
        // Two rows have to_uid equal to uid and one has uid as its source. These are the rows
        // behind the "2" and "1" counts asserted below.
        for ((from, to) in listOf(1 to uid, 2 to uid, uid to 1)) store.table("follow").insert(Api.obj("uid", from, "to_uid", to))
        // The 30 points added here are the "30" expected in text_integral.
        Shared.addScore(store, uid, 30)
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        // Clicks the fifth child of the tab bar; the wait below shows that this tab hosts
        // MineFragment.
        tab.findViewById<LinearLayout>(R.id.tab_bar).getChildAt(4).performClick()
        TestServer.waitFor { tab.supportFragmentManager.fragments.any { it is MineFragment } }
        val mine = tab.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single().requireView()
        fun shows(id: Int) = mine.findViewById<TextView>(id).text.toString()
        // The nickname is awaited first because it arrives from the server. Once it is shown, the
        // other labels are read without further polling.
        TestServer.waitFor { shows(R.id.text_nickname) == "李阿姨" }
        assertEquals(listOf("喜欢书法", "2", "1", "30"), listOf(R.id.text_signature, R.id.text_fans, R.id.text_collect, R.id.text_integral).map(::shows))
        assertTrue(shownImage(mine.findViewById(R.id.img_header)).contains("/uploads/li.png"))

        val entries = mapOf(R.id.user_info_layout to UserInfoAct::class, R.id.btn_edit to UserInfoAct::class,
            R.id.liveListLayout to LiveListAct::class, R.id.myLiveLayout to LiveMineAct::class, R.id.orderLayout to MallOrderAct::class,
            R.id.dynamic_layout to UserDynamicAct::class, R.id.authentication_layout to AuthenticationAct::class,
            R.id.integral_self_layout to UserIntegralAct::class, R.id.integral_layout to UserIntegralAct::class,
            R.id.collection_layout to UserCollectionAct::class, R.id.address_layout to UserAddressAct::class,
            R.id.fans_layout2 to UserFansAct::class, R.id.fans_layout to UserFansAct::class, R.id.follow_layout2 to UserFollowAct::class,
            R.id.follow_layout to UserFollowAct::class, R.id.blacklist_layout to UserBlacklistAct::class,
            R.id.account_security_layout to UserAccountSecurityAct::class, R.id.setting_layout to SettingAct::class)
        // nextScreen consumes each intent. A click that starts nothing yields null and fails,
        // instead of matching the intent left over from an earlier entry.
        for ((id, screen) in entries) {
            mine.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, nextScreen()?.component?.className)
        }
        // The service row asks for CALL_PHONE before dialing. Robolectric records that request as
        // a started REQUEST_PERMISSIONS intent, which the next assertions consume.
        mine.findViewById<View>(R.id.relative_service).performClick()
        val asked = shadowOf(tab).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextScreen()?.action)
        // The permission is granted before the result is fed in by hand. A check inside the
        // callback then also sees it as granted, and the dial intent with the tel URI follows.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        tab.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(Uri.parse("tel:400-800-6688"), nextScreen()?.data)
    }

    /**
     * Waits until the age list, the province items and the nickname are all loaded, because the
     * age and city pickers opened later read these lists.
     */
    private fun openProfile(): UserInfoAct {
        val act = Robolectric.buildActivity(UserInfoAct::class.java).setup().get()
        TestServer.waitFor { act.ageList.isNotEmpty() && act.provinceItems.isNotEmpty() && act.nickname.isNotEmpty() }
        return act
    }

    @Test
    fun editedProfileIsStoredAndShownAfterReopening() {
        val user = store.user(TestServer.login("13900000003", "王大爷"))
        val album = File(app.cacheDir, "album").apply { mkdirs() }
        // Writes a real 8x8 PNG into a cache folder; the property set next names that folder, and
        // tearDown clears the property again.
        File(album, "me.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("friends.device.album", album.path)
        // The permissions are granted up front, so the header click goes straight to PhotoDialog.
        // The denied case is covered in aDeniedCameraPermissionOffersTheSettings.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val act = openProfile()

        act.findViewById<View>(R.id.img_header).performClick()
        shown<PhotoDialog>().click(R.id.text_photo)
        val pick = shadowOf(act).nextStartedActivityForResult
        // Completes the pick request the activity started. Success is seen in the store, once
        // head_icon ends with ".png".
        TestServer.pickOnePhoto(act, pick)
        TestServer.waitFor { user.get("head_icon").endsWith(".png") }

        act.findViewById<View>(R.id.text_nickname).performClick()
        // Confirming an empty nickname must keep the shown name unchanged. No server change is
        // awaited for this step.
        shown<NickNameDialog>().apply { type(R.id.edit_nickname, ""); click(R.id.tv_confirm) }
        assertEquals("王大爷", act.text(R.id.text_nickname))
        act.findViewById<View>(R.id.text_nickname).performClick()
        shown<NickNameDialog>().apply { type(R.id.edit_nickname, "王老师"); click(R.id.tv_confirm) }
        TestServer.waitFor { user.get("nickname") == "王老师" }
        act.findViewById<View>(R.id.text_age).performClick()
        // Flinging to the end selects the last age entry. It is stored as age_group "6" and shown
        // as "70岁以上" after reopening.
        shown<ListDialog>().apply { spinToEnd(findViewById(R.id.wheelView)); click(R.id.commit) }
        TestServer.waitFor { user.get("age_group") == "6" }
        act.findViewById<View>(R.id.text_introduce).performClick()
        shown<EditDialog>().apply { type(R.id.edit_content, "退休教师"); click(R.id.tv_confirm) }
        TestServer.waitFor { user.get("introduce") == "退休教师" }
        act.findViewById<View>(R.id.text_city).performClick()
        val city = act.pvCityPickerView!!.dialog
        // All three city wheels go to their last entry. The wait then only requires a nonzero
        // area_id, because the exact region depends on the seeded region data.
        for (wheel in listOf(R.id.options1, R.id.options2, R.id.options3)) spinToEnd(city.findViewById(wheel))
        city.click(R.id.tvFinish)
        TestServer.waitFor { user.get("area_id") != "0" && user.get("area_id").isNotEmpty() }
        act.findViewById<View>(R.id.text_hobby).performClick()
        shown<EditDialog>().apply { type(R.id.edit_content, "太极拳"); click(R.id.tv_confirm) }
        TestServer.waitFor { user.get("hobby") == "太极拳" }

        // A second activity reloads everything from the server, so the assertions check stored
        // values and not what the first screen kept in memory.
        val again = openProfile()
        // The expected place joins the region names of the stored province, city and area ids with
        // no separator.
        val place = Shared.regionName(user.get("province_id").toInt()) + Shared.regionName(user.get("city_id").toInt()) +
            Shared.regionName(user.get("area_id").toInt())
        assertEquals(listOf("王老师", "70岁以上", "退休教师", place, "太极拳"),
            listOf(R.id.text_nickname, R.id.text_age, R.id.text_introduce, R.id.text_city, R.id.text_hobby).map { again.text(it) })
        assertTrue(shownImage(again.findViewById(R.id.img_header)).contains(user.get("head_icon")))
    }

    @Test
    fun aDeniedCameraPermissionOffersTheSettings() {
        TestServer.login("13900000007")
        val act = openProfile()
        act.findViewById<View>(R.id.img_header).performClick()
        TestServer.waitFor { shadowOf(act).lastRequestedPermission != null }
        val asked = shadowOf(act).lastRequestedPermission
        // Answers every requested permission with DENIED, sizing the array to the request. The
        // activity then shows TipsDialog and never opens PhotoDialog.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        TestServer.waitFor { ShadowDialog.getShownDialogs().any { it is TipsDialog && it.isShowing } }
        assertFalse(ShadowDialog.getShownDialogs().any { it is PhotoDialog })
        // Confirming the tips dialog leads to the system's app-details settings screen.
        shown<TipsDialog>().click(R.id.tv_confirm)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextScreen()?.action)
    }

    @Test
    fun realNameIsCheckedStoredAndShownMasked() {
        val user = store.user(TestServer.login("13900000005", "孙先生"))
        val act = Robolectric.buildActivity(AuthenticationAct::class.java).setup().get()
        TestServer.waitFor { act.text(R.id.text_status) == "去认证" }
        act.findViewById<View>(R.id.certified_layout).performClick()
        val dialog = shown<EditCardIdDialog>()
        dialog.type(R.id.edit_name, "孙大明")
        // This number is rejected on the device: the checksum toast appears, the dialog stays open
        // and nothing is sent.
        dialog.type(R.id.edit_card_id, "110105194912310021")
        dialog.click(R.id.tv_confirm)
        assertEquals("身份证校验码错误，不是合法的身份证号码", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // Only the last character differs from the rejected number. This version passes the check,
        // and both the store and the status label must change.
        dialog.type(R.id.edit_card_id, "11010519491231002X")
        dialog.click(R.id.tv_confirm)
        TestServer.waitFor { user.get("id_number") == "11010519491231002X" && act.text(R.id.text_status) == "已认证" }
        assertEquals("孙大明", user.get("name"))

        val again = Robolectric.buildActivity(AuthenticationAct::class.java).setup().get()
        TestServer.waitFor { again.text(R.id.text_status) == "已认证" }
        // After reopening, the name keeps only its first and last characters. The 18-character id
        // keeps its first three and last two characters, with 13 asterisks in between.
        assertEquals(listOf("孙*明", "110*************2X"), listOf(again.text(R.id.text_name), again.text(R.id.text_id_number)))
        // Once the user is verified, clicking the row must not open the edit dialog again.
        again.findViewById<View>(R.id.certified_layout).performClick()
        assertFalse(ShadowDialog.getShownDialogs().filterIsInstance<EditCardIdDialog>().any { it.isShowing })
    }

    @Test
    fun fontSizeEyeCareAndAgreementRows() {
        TestServer.login("13900000006")
        val act = Robolectric.buildActivity(SettingAct::class.java).setup().get()
        // The size is captured before any change, to be compared with the enlarged size at the
        // end.
        val standard = act.findViewById<TextView>(R.id.text_size).textSize
        act.findViewById<View>(R.id.switch_eyes).performClick()
        // Turning eye care on sets the decor view's foreground to UtilBlueEye's filter color and
        // stores the flag.
        assertEquals(UtilBlueEye().calculateFilterColor(), (act.window.decorView.foreground as ColorDrawable).color)
        // The default passed to SPUtils is the opposite of the expected value. The check therefore
        // passes only if a value was actually written, not because the key is missing.
        assertEquals(true, SPUtils.get(Configs.BaseKey.IS_OPEN_EYE, false))
        act.findViewById<View>(R.id.switch_eyes).performClick()
        assertEquals(Color.TRANSPARENT, (act.window.decorView.foreground as ColorDrawable).color)
        assertEquals(false, SPUtils.get(Configs.BaseKey.IS_OPEN_EYE, true))

        // The service row must open WebViewAct with type 1, and the yinsi_layout row with type 2.
        // Any other type falls back to the default 0 and fails.
        for ((row, type) in listOf(R.id.service_layout to 1, R.id.yinsi_layout to 2)) {
            act.findViewById<View>(row).performClick()
            val web = nextScreen()!!
            assertEquals(WebViewAct::class.java.name to type, web.component!!.className to web.getIntExtra("type", 0))
        }

        act.findViewById<View>(R.id.size_layout).performClick()
        // Choosing the last size entry finishes the settings screen and relaunches TabAct with
        // FLAG_ACTIVITY_CLEAR_TASK.
        shown<ListDialog>().apply { spinToEnd(findViewById(R.id.wheelView)); click(R.id.commit) }
        assertTrue(act.isFinishing)
        val restart = nextScreen()!!
        assertEquals(TabAct::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // A TabAct built from the restart intent must run with fontScale 1.2.
        assertEquals(1.2f, Robolectric.buildActivity(TabAct::class.java, restart).setup().get().resources.configuration.fontScale)
        val large = Robolectric.buildActivity(SettingAct::class.java).setup().get().findViewById<TextView>(R.id.text_size)
        assertEquals("大", large.text.toString())
        // The reopened settings screen shows the label "大". Its text must be over 1.1 times the
        // size captured earlier, so the new scale really applies.
        assertTrue(large.textSize > standard * 1.1f)
    }

    @Test
    fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        // No login is needed here, because the version check runs as soon as the settings screen
        // opens.
        val act = Robolectric.buildActivity(SettingAct::class.java).setup().get()
        val badge = act.findViewById<BGABadgeTextView>(R.id.text_update)
        // The badge appears only after the server reports a newer version. Clicking update before
        // that would not show the tips dialog.
        TestServer.waitFor { badge.isShowBadge }
        act.findViewById<View>(R.id.relative_update).performClick()
        TestServer.waitFor { ShadowDialog.getShownDialogs().any { it is VisionTipsDialog && it.isShowing } }
        val tips = shown<VisionTipsDialog>()
        assertEquals("V1.0.3", tips.findViewById<TextView>(R.id.text_vision).text.toString())
        assertTrue(tips.findViewById<TextView>(R.id.text_content).text.contains("修复已知问题"))
        tips.click(R.id.text_update)
        assertTrue(shown<ProgressDialog>().isShowing)
        var install: Intent? = null
        // `install` is assigned inside the polled block because nextScreen pops the intent. The
        // first non-null result must be kept, not fetched again.
        TestServer.waitFor { install = nextScreen(); install != null }
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install!!.action to install!!.type)
        val apk = File(act.getExternalFilesDir("Download"), "update.apk")
        // The downloaded file in the app's external Download folder must match the seed APK byte
        // for byte.
        assertTrue(apk.readBytes().contentEquals(File("stubs/server/seed/laoyoubao-1.0.3.apk").readBytes()))
        // The progress dialog must be closed once the installer intent is sent.
        assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
    }
}
