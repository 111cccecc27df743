/*
 * Robolectric tests of live rooms, with the anchor and the viewer running in one process against
 * one TestServer and one IM manager. The anchor goes from the Mine tab to LiveMineAct, then
 * LiveSettingAct, then LiveAuthorAct. The viewer goes from the Mine tab to LiveListAct, then
 * LiveAudienceAct. actAs switches the IM login and the stored session, so every call acts for the
 * last user passed to user() or actAs. Results are read from the live_room, live_goods, follow and
 * order tables of the server's store.
 */
package com.wt.friends

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.live2.impl.V2TXLivePlayerImpl
import com.valtavia.library.utils.SPUtils
import com.wt.friends.TestServer.User
import com.wt.friends.TestServer.user
import com.wt.friends.app.Apps
import com.wt.friends.config.Configs
import com.wt.friends.ui.live.act.LiveAudienceAct
import com.wt.friends.ui.live.act.LiveAuthorAct
import com.wt.friends.ui.live.act.LiveListAct
import com.wt.friends.ui.live.act.LiveMineAct
import com.wt.friends.ui.live.act.LiveOrderAct
import com.wt.friends.ui.live.act.LiveSettingAct
import com.wt.friends.ui.mall.act.MallOrderConfirmAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.dialog.GoodsSpecDialog
import com.wt.friends.utils.dialog.InputDialog
import com.wt.friends.utils.dialog.LiveAudienceDialog
import com.wt.friends.utils.dialog.LiveAudienceGoodsDialog
import com.wt.friends.utils.dialog.LiveAuthorGoodsDialog
import com.wt.friends.utils.dialog.NickNameDialog
import com.wt.friends.utils.dialog.PhotoDialog
import com.wt.friends.utils.dialog.TipsDialog
import friendserver.MallApi
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.File
import java.time.Duration

/** Live rooms: the anchor's centre, shelf and live controls; watching from the hall; the room's orders. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = TestServer.server.store()
    private val im get() = V2TIMManager.getInstance()

    @Before
    fun setUp() {
        // The three maps are found by field name through reflection, so renaming those fields in
        // V2TIMManager makes setUp fail with NoSuchFieldException.
        TestServer.fresh()
        // The IM stand-in keeps rooms and listeners in this process: each test starts with none.
        for (kept in listOf("groups", "msgListeners", "groupListeners")) {
            (V2TIMManager::class.java.getDeclaredField(kept).apply { isAccessible = true }.get(im) as MutableMap<*, *>).clear()
        }
    }

    @After
    fun tearDown() {
        // The album path set by the cover test is a JVM-wide property, so it is cleared after
        // every test.
        System.clearProperty("friends.device.album")
    }

    /**
     * Finds the first live_room row whose user_id matches, and throws NoSuchElementException if
     * the user has no room.
     */
    private fun room(of: User) = store.table("live_room").first { it.get("user_id").asInt == of.id }
    private fun shelf() = store.table("live_goods").all()

    /**
     * Consumes the next started intent and asserts its target class, using the intent's text as
     * the failure message. It then builds that activity with the same intent, so the screen
     * receives the extras it was sent.
     */
    private fun <A : Activity> open(cls: Class<A>): A {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(started.toString(), cls.name, started.component?.className)
        return Robolectric.buildActivity(cls, started).setup().get()
    }

    /**
     * Takes the most recent dialog of type D that is still showing, and throws if none is.
     */
    private inline fun <reified D : Dialog> shown(): D = ShadowDialog.getShownDialogs().filterIsInstance<D>().last { it.isShowing }
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the adapter reaches the position, then lays the list out at 1080×1920 so the
     * holder is bound.
     */
    private fun RecyclerView.row(position: Int): View {
        TestServer.waitFor { adapter!!.itemCount > position }
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Collects the text of every TextView under the laid-out children, depth first in child order.
     * Only rows currently attached are read, not every adapter item.
     */
    private fun RecyclerView.texts(): List<String> {
        row(0)
        fun all(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
            ?: ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return (0 until childCount).flatMap { all(getChildAt(it)) }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The Mine tab, as the user opens it: the profile is loaded there. */
    private fun mineTab(): TabAct {
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        tab.findViewById<android.widget.LinearLayout>(R.id.tab_bar).getChildAt(4).performClick()
        TestServer.waitFor { Apps.getInstance().getUserInfoObj().has("nickname") }
        return tab
    }

    /** Ticks the products of the shelf dialog's current tab and confirms. */
    private fun shelve(dialog: LiveAuthorGoodsDialog, vararg rows: Int) {
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        for (r in rows) list.row(r).findViewById<View>(R.id.imgCheck).performClick()
        dialog.click(R.id.textFun)
    }

    /** The anchor's own path from the live settings to broadcasting, after the 3-second countdown. */
    private fun goLive(setting: LiveSettingAct): LiveAuthorAct {
        setting.click(R.id.btnOpen)
        TestServer.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val author = open(LiveAuthorAct::class.java)
        idle(4500)
        TestServer.waitFor { author.mRoomInfo != null }
        return author
    }

    /** An anchor with a shelved product, live (the other side of a viewer's tests). */
    private fun anchorLive(): Pair<User, LiveAuthorAct> {
        val anchor = user("13900000001", "张老师")
        anchor.post("/api/live/grounding", "product_id" to 2, "condition" to "grounding")
        Apps.getInstance().setUserInfoObj(JSONObject().put("nickname", "张老师"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val setting = Robolectric.buildActivity(LiveSettingAct::class.java).setup().get()
        TestServer.waitFor { setting.mLiveInfo != null }
        return anchor to goLive(setting)
    }

    /** The other device acts next: the IM and the app's session switch to this user. */
    private fun actAs(u: User) {
        im.login(u.id.toString(), "", null)
        SPUtils.put(Configs.BaseKey.getUID(), u.id.toString())
        SPUtils.put(Configs.BaseKey.getTOKEN(), u.token)
    }

    /** A viewer enters the first room of the hall, from the Mine tab. */
    private fun watch(): LiveAudienceAct {
        mineTab().click(R.id.liveListLayout)
        val hall = open(LiveListAct::class.java)
        hall.findViewById<RecyclerView>(R.id.recyclerView).row(0).performClick()
        TestServer.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val act = open(LiveAudienceAct::class.java)
        TestServer.waitFor { act.mRoomInfo != null }
        return act
    }

    @Test
    fun anchorEditsTheRoomShelvesGoodsGoesLivePinsPausesResumesAndEnds() {
        val me = user("13900000001", "张老师")
        mineTab().click(R.id.myLiveLayout)
        val mine = open(LiveMineAct::class.java)
        TestServer.waitFor { mine.mLiveInfo != null }
        assertEquals("张老师的直播间", mine.text(R.id.textRoomName))

        // An 8×8 PNG is written to a cache folder named by the album property, so the photo pick
        // below has a file to return.
        val album = File(app.cacheDir, "album").apply { mkdirs() }
        File(album, "cover.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("friends.device.album", album.path)
        mine.click(R.id.textChangeCover)
        shown<TipsDialog>().click(R.id.tv_confirm)
        TestServer.waitFor { shadowOf(mine).lastRequestedPermission != null }
        val asked = shadowOf(mine).lastRequestedPermission
        // The permissions asked for are granted, and the result callback is invoked by hand with
        // all grants. Only after that does the photo dialog appear.
        shadowOf(app).grantPermissions(*asked.requestedPermissions, Manifest.permission.RECORD_AUDIO)
        mine.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        TestServer.waitFor { ShadowDialog.getShownDialogs().any { it is PhotoDialog && it.isShowing } }
        shown<PhotoDialog>().click(R.id.text_photo)
        // The pick is started for a result and also sits in the started queue. That queue is
        // cleared so later open() calls see the intended screens.
        val pick = shadowOf(mine).nextStartedActivityForResult.also { shadowOf(app).clearNextStartedActivities() }
        TestServer.pickOnePhoto(mine, pick)
        TestServer.waitFor { room(me).get("image").asString.endsWith(".png") }

        mine.click(R.id.textChangeName)
        shown<NickNameDialog>().apply { findViewById<EditText>(R.id.edit_nickname).setText("张老师讲养生"); click(R.id.tv_confirm) }
        TestServer.waitFor { room(me).get("name").asString == "张老师讲养生" }

        mine.click(R.id.btnOpenLive)
        TestServer.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val setting = open(LiveSettingAct::class.java)
        TestServer.waitFor { setting.text(R.id.textRoomName) == "张老师讲养生" }
        setting.click(R.id.goodsLayout)
        // Shelving rows 0 and 1 before going live gives products 1 and 2 and the count text "已选商品
        // 2".
        shelve(shown(), 0, 1)
        TestServer.waitFor { setting.text(R.id.textGoodsCount) == "已选商品 2" }
        assertEquals(listOf(1, 2), shelf().map { it.get("product_id").asInt }.sorted())

        val author = goLive(setting)
        val hall = Robolectric.buildActivity(LiveListAct::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerView)
        // A single live room shows three texts: status, popularity 0, and the new name.
        assertEquals(listOf("直播中", "当前人气0", "张老师讲养生"), hall.texts())

        author.click(R.id.goodsLayout)
        // The product shelved while live is product 3, and it becomes the single pinned one
        // (is_top 1).
        shelve(shown(), 0)
        TestServer.waitFor { shelf().size == 3 }
        assertEquals(3, shelf().single { it.get("is_top").asInt == 1 }.get("product_id").asInt)

        // Pausing sets the room status to 2 and shows the leave overlay, and resuming sets it back
        // to 1. The label toggles between "开启" and "离开".
        author.click(R.id.pausePushLayout)
        TestServer.waitFor { room(me).get("status").asInt == 2 }
        assertEquals("开启", author.text(R.id.textLiveStatus))
        assertEquals(View.VISIBLE, author.findViewById<View>(R.id.authorLeaveLayout).visibility)
        author.click(R.id.pausePushLayout)
        TestServer.waitFor { room(me).get("status").asInt == 1 }
        assertEquals("离开", author.text(R.id.textLiveStatus))

        // Ending after confirmation sets the status to 0, and the hall then shows its empty
        // layout.
        author.click(R.id.closeLayout)
        shown<TipsDialog>().click(R.id.tv_confirm)
        TestServer.waitFor { author.isFinishing }
        assertEquals(0, room(me).get("status").asInt)
        val empty = Robolectric.buildActivity(LiveListAct::class.java).setup().get()
        TestServer.waitFor { empty.findViewById<View>(R.id.base_empty_layout).visibility == View.VISIBLE }
    }

    @Test
    fun theAnchorTapsLeaveAndEndsTheLiveDuringTheCountdown() {
        val me = user("13900000001", "张老师")
        Apps.getInstance().setUserInfoObj(JSONObject().put("nickname", "张老师"))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val setting = Robolectric.buildActivity(LiveSettingAct::class.java).setup().get()
        TestServer.waitFor { setting.mLiveInfo != null }
        // No looper time is advanced after opening LiveAuthorAct, so pausing and ending happen
        // while the countdown is still pending. Ending still sets the status to 0.
        setting.click(R.id.btnOpen)
        TestServer.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val author = open(LiveAuthorAct::class.java)
        author.click(R.id.pausePushLayout)
        author.click(R.id.closeLayout)
        shown<TipsDialog>().click(R.id.tv_confirm)
        TestServer.waitFor { author.isFinishing }
        assertEquals(0, room(me).get("status").asInt)
    }

    private fun goods(id: Int): JsonObject = MallApi.goods(TestServer.server).get(id)
    /**
     * The first spec's id, the one the order and spec-dialog checks use.
     */
    private fun specOf(id: Int) = goods(id).getAsJsonArray("specs")[0].asJsonObject.get("id").asInt

    /**
     * Gives the user a shipping address, which placeProduct needs as shipping_address_id later.
     * The region codes are passed as they stand.
     */
    private fun addAddress(u: User) = u.post("/api/hypermarket/shippingAddressRenew", "name" to "李阿姨", "mobile" to "13900000002",
        "province" to 110000, "city" to 110100, "area" to 110101, "address" to "和平里1号")

    @Test
    fun viewerEntersFromTheHallSeesTheAudienceChatsLikesFollowsAndBuysAShelvedProduct() {
        val (anchor, author) = anchorLive()
        val viewer = user("13900000002", "李阿姨")
        addAddress(viewer)
        val act = watch()
        val roomId = room(anchor)!!.get("id").asString
        // The play URL carries the room id. One viewer gives "1人正在观看", and the audience dialog
        // lists only that viewer.
        assertEquals("trtc://live.local/play/$roomId", (act.mLivePlayer as V2TXLivePlayerImpl).playUrl)
        assertEquals("张老师", act.text(R.id.textRoomName))
        assertEquals("1人正在观看", act.text(R.id.textCount))
        act.click(R.id.textCount)
        assertEquals(listOf("李阿姨"), shown<LiveAudienceDialog>().findViewById<RecyclerView>(R.id.recyclerView).texts())
        shown<LiveAudienceDialog>().click(R.id.btnClose)

        // Tapping an avatar in the audience strip opens the input prefilled with "@name ". The
        // sent line appears as "name：text" in both the anchor's and the viewer's chat.
        act.findViewById<RecyclerView>(R.id.rvAudience).row(0).findViewById<View>(R.id.imgHeader).performClick()
        val input = shown<InputDialog>()
        assertEquals("@李阿姨 ", input.getEditView().text.toString())
        input.getEditView().setText("老师好")
        input.click(R.id.imgSend)
        TestServer.waitFor { author.findViewById<RecyclerView>(R.id.rvChat).texts().contains("李阿姨：老师好") }
        assertTrue(act.findViewById<RecyclerView>(R.id.rvChat).texts().contains("李阿姨：老师好"))

        // The like is sent as the viewer, and the wait then runs under the anchor's session. Both
        // sides show a count of 1 and the viewer's chat gets a like notice. The session goes back
        // to the viewer before the follow and the purchase.
        act.click(R.id.zanLayout)
        actAs(anchor)
        TestServer.waitFor { act.text(R.id.textZanCount) == "1本场点赞" }
        assertEquals("1本场点赞", author.text(R.id.textZanCount))
        assertTrue(act.findViewById<RecyclerView>(R.id.rvChat).texts().contains("李阿姨 为主播点赞了"))
        actAs(viewer)

        act.click(R.id.btnFollow)
        TestServer.waitFor { act.text(R.id.btnFollow) == "已关注" }
        assertTrue(store.table("follow").all().any { it.get("uid").asInt == viewer.id && it.get("to_uid").asInt == anchor.id })

        // Row 0 of the viewer's goods dialog is product 2, the one shelved in anchorLive. Buying
        // it passes goodsId, specId and liveId as String extras. The order it creates has
        // order_source 2, the room's live_id and the viewer's uid.
        act.click(R.id.goodsLayout)
        val row = shown<LiveAudienceGoodsDialog>().findViewById<RecyclerView>(R.id.recyclerView).row(0)
        assertEquals(goods(2).get("title").asString, row.findViewById<TextView>(R.id.textTitle).text.toString())
        row.findViewById<View>(R.id.textBuy).performClick()
        shown<GoodsSpecDialog>().findViewById<View>(R.id.text_spec_name).performClick()
        shown<GoodsSpecDialog>().click(R.id.mtvConfirm)
        val confirm = open(MallOrderConfirmAct::class.java)
        assertEquals(listOf("2", specOf(2).toString(), roomId), listOf("goodsId", "specId", "liveId").map { confirm.intent.getStringExtra(it) })
        TestServer.waitFor { confirm.findViewById<View>(R.id.textSubmit).isEnabled }
        confirm.click(R.id.textSubmit)
        TestServer.waitFor { store.table("order").all().isNotEmpty() }
        val order = store.table("order").all().single()
        assertEquals(listOf(2, roomId.toInt(), viewer.id), listOf("order_source", "live_id", "uid").map { order.get(it).asInt })

        act.click(R.id.closeLayout)
        shown<TipsDialog>().click(R.id.tv_confirm)
        TestServer.waitFor { act.isFinishing }
    }

    @Test
    fun anchorSeesTheOrdersPlacedThroughTheRoomByStatus() {
        val buyer = user("13900000002", "李阿姨")
        addAddress(buyer)
        val address = store.table("address").all().single().get("id").asInt
        fun buy(goods: Int, vararg f: Pair<String, Any>) = buyer.post("/api/order/placeProduct", "product_id" to goods,
            "product_specs_id" to specOf(goods), "quantity" to 1, "shipping_address_id" to address, *f).getJSONObject("data").getString("order_sn")
        val anchor = user("13900000001", "张老师")
        val live = anchor.post("/api/live/liveinformation").getJSONObject("data").getJSONObject("info").getInt("id")
        val unpaid = buy(1, "order_source" to 2, "live_id" to live)
        val shipped = buy(2, "order_source" to 2, "live_id" to live).also { MallApi.markPaid(store, it) }
        buy(3)
        // Asked by the buyer, the room's order list has none, since the room belongs to the
        // anchor.
        assertEquals(0, buyer.post("/api/order/orderList", "live_id" to live).getJSONObject("data").getInt("total"))

        mineTab().click(R.id.myLiveLayout)
        val mine = open(LiveMineAct::class.java)
        TestServer.waitFor { mine.mLiveInfo != null }
        mine.click(R.id.orderLayout)
        val orders = open(LiveOrderAct::class.java)
        val list = orders.findViewById<RecyclerView>(R.id.recyclerView)
        val tabs = orders.findViewById<com.androidkun.xtablayout.XTabLayout>(R.id.xTabLayout)
        // Tab 0 lists both room orders with the later one first, tab 1 the unpaid one, tab 3 the
        // paid one, and tab 2 none. The plain order never appears. Tab 2 is visited last so the
        // empty layout checked below belongs to it.
        for ((tab, shown) in listOf(0 to listOf(shipped, unpaid), 1 to listOf(unpaid), 3 to listOf(shipped), 2 to emptyList())) {
            tabs.getTabAt(tab)!!.select()
            TestServer.waitFor { (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.textOrderCode).text } == shown.map { "订单号：$it" } }
        }
        assertEquals(View.VISIBLE, orders.findViewById<View>(R.id.base_empty_layout).visibility)
    }

    @Test
    fun theAnchorsPinTakeDownPauseAndEndReachTheViewer() {
        val (anchor, author) = anchorLive()
        user("13900000002", "李阿姨")
        val act = watch()
        // The viewer was logged in to enter the room, so the session switches back to the anchor
        // before the anchor's shelf actions.
        actAs(anchor)
        author.click(R.id.goodsLayout)
        val shelfDialog = shown<LiveAuthorGoodsDialog>()
        TestServer.waitFor { shelfDialog.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount > 0 }
        // Confirming with nothing ticked only shows a toast.
        shelfDialog.click(R.id.textFun)
        assertEquals("请选择上架商品", ShadowToast.getTextOfLatestToast())
        shelve(shelfDialog, 0)
        val listed = shelfDialog.findViewById<RecyclerView>(R.id.recyclerView).adapter!!
        // After product 1 is shelved, the viewer sees it in the pinned goods bar. The dialog's
        // current tab then lists every product except the two on the shelf.
        TestServer.waitFor { act.findViewById<View>(R.id.showGoodsLayout).visibility == View.VISIBLE && listed.itemCount == MallApi.goods(TestServer.server).all().size - 2 }
        assertEquals(goods(1).get("title").asString, act.text(R.id.textGoodsTitle))

        // downLayout switches to the shelved tab, which holds 2 items. Ticking its row 0 and
        // confirming takes product 1 down, leaving only product 2, and the viewer's goods bar
        // hides.
        shelfDialog.click(R.id.downLayout)
        TestServer.waitFor { listed.itemCount == 2 }
        shelve(shelfDialog, 0)
        TestServer.waitFor { idle(100); act.findViewById<View>(R.id.showGoodsLayout).visibility == View.GONE }
        assertEquals(listOf(2), shelf().map { it.get("product_id").asInt })

        // Pausing shows the viewer the leave overlay and pauses the player's video. Ending shows
        // the end text and hides the function bar.
        author.click(R.id.pausePushLayout)
        TestServer.waitFor { act.findViewById<View>(R.id.authorLeaveLayout).visibility == View.VISIBLE }
        assertTrue((act.mLivePlayer as V2TXLivePlayerImpl).isVideoPaused)
        author.click(R.id.closeLayout)
        shown<TipsDialog>().click(R.id.tv_confirm)
        TestServer.waitFor { act.findViewById<View>(R.id.textEndLive).visibility == View.VISIBLE }
        assertEquals(View.GONE, act.findViewById<View>(R.id.funLayout).visibility)
    }

    @Test
    fun aUserBarredFromLiveIsRefusedAtEveryDoor() {
        val me = user("13900000001", "张老师")
        // LiveMineAct is built while the user is still allowed. The bar is then set in the stored
        // profile, so the already-open screen is refused too.
        val mine = Robolectric.buildActivity(LiveMineAct::class.java).setup().get()
        TestServer.waitFor { mine.mLiveInfo != null }
        store.user(me.id).profile.addProperty("is_prohibit", 2)
        mineTab().click(R.id.myLiveLayout)
        assertEquals("暂无直播权限，请联系管理员", ShadowToast.getTextOfLatestToast())
        // The toast record is reset so the next wait needs a new toast from btnOpenLive.
        ShadowToast.reset()
        mine.click(R.id.btnOpenLive)
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "暂无直播权限，请联系管理员" }
        assertNull(shadowOf(app).nextStartedActivity)
        // The server refuses going online with the same message, and the room status stays 0.
        assertEquals("暂无直播权限，请联系管理员", me.post("/api/live/goonline", "switch" to "on").getString("msg"))
        assertEquals(0, room(me)!!.get("status").asInt)
    }
}
