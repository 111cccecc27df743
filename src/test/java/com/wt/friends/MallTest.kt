/*
 * Robolectric tests that drive the mall, search, order and address screens against the in-process
 * TestServer and then check both what the screens show and what the server's store holds. Each
 * test starts from `TestServer.fresh()`. It logs in when needed, and some tests seed addresses or
 * orders straight through the HTTP helpers. The app itself only starts screens, so the tests build
 * each next screen from the intent the app fired, either with `nextScreen` or by hand with
 * `nextStartedActivityForResult`. Results are handed back with `receiveResult`. The `paid` flags
 * on `PayTask` and `WeChatApp` decide whether a payment goes through, and `tearDown` clears them
 * again after each test.
 */
package com.wt.friends

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alipay.sdk.app.PayTask
import com.google.android.flexbox.FlexboxLayout
import com.tencent.mm.WeChatApp
import com.valtavia.library.utils.SPUtils
import com.wt.friends.config.Configs
import com.wt.friends.ui.mall.act.*
import com.wt.friends.ui.user.act.UserAddressAct
import com.wt.friends.ui.user.act.UserAddressAddAct
import com.wt.friends.utils.dialog.CityThreeStageDialog
import com.wt.friends.utils.dialog.GoodsSpecDialog
import com.wt.friends.utils.dialog.TipsDialog
import com.wt.friends.wxapi.WXPayEntryActivity
import friendserver.MallApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

/** The mall: browse, search, buy and pay, my orders and logistics; shipping addresses. */
@RunWith(RobolectricTestRunner::class)
class MallTest {

    /**
     * Read on each use, so it always refers to the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The server's store, which the tests query directly to check rows that the screens wrote.
     */
    private val store get() = TestServer.server.store()
    /**
     * Stays 0 until `login()` runs, and `call` sends it as the "uid" field, so tests that use
     * `call` must log in first.
     */
    private var uid = 0

    @Before
    fun setUp() {
        // Gives each test a fresh TestServer, so the seeded goods and stock counts that the
        // assertions rely on start out the same.
        TestServer.fresh()
    }

    /**
     * Some tests set the payment flags to true, so they go back to false here before the next test
     * runs.
     */
    @After
    fun tearDown() {
        PayTask.paid = false
        WeChatApp.paid = false
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Takes the newest `TipsDialog` that is still showing. `last` throws when none is showing, so
     * a test that expects a prompt fails right here if no prompt appeared.
     */
    private fun tips() = ShadowDialog.getShownDialogs().filterIsInstance<TipsDialog>().last { it.isShowing }
    private fun confirmTips() = tips().findViewById<View>(R.id.tv_confirm).performClick()
    /**
     * Moves the main looper's clock forward by `ms` milliseconds, which runs any delayed posts
     * that fall due, such as countdowns and delayed result handling.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits until the app starts the screen T, then builds it with the app's intent. */
    private inline fun <reified T : Activity> next(): T = nextScreen<T>().get()

    /**
     * Waits until the next started intent targets T, then takes that intent off the queue, so each
     * call uses up exactly one started screen.
     */
    private inline fun <reified T : Activity> nextScreen(): ActivityController<T> {
        TestServer.waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == T::class.java.name }
        return Robolectric.buildActivity(T::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** The goods' details that the app opened show the goods, and back leaves them. */
    private fun leaveDetails(goodsId: String, title: String) {
        // Builds the details screen that was just started and checks that its `goodsId` extra
        // matches. It waits for the title to load, then goes back with `TestServer.back`.
        val details = nextScreen<MallGoodsDetailsAct>()
        assertEquals(goodsId, details.get().intent.getStringExtra("goodsId"))
        TestServer.waitFor { details.get().text(R.id.btvTitle) == title }
        TestServer.back(details)
    }

    /**
     * Starts a screen directly with string extras, for entry points that the app would otherwise
     * reach through navigation.
     */
    private fun <T : Activity> open(screen: Class<T>, vararg extras: Pair<String, String>): T =
        Robolectric.buildActivity(screen, Intent(app, screen).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /** The rows a list shows, once it shows n of them. */
    private fun rows(list: RecyclerView, n: Int): List<View> {
        // Waits until the adapter reports n items and, for n > 0, until n rows are laid out as
        // children. With n = 0 it only waits for an empty adapter, which the tests use as "the
        // list has emptied". Returns the children in order.
        TestServer.waitFor { list.adapter?.itemCount == n && (n == 0 || list.childCount == n) }
        return (0 until n).map(list::getChildAt)
    }

    private fun Activity.rows(n: Int, id: Int = R.id.recyclerView) = rows(findViewById(id), n)

    private fun login() {
        // Stores the returned uid for `call`. The token that `call` reads from `SPUtils` is
        // expected to be written during this login.
        uid = TestServer.login("13900000021", "赵大爷")
    }

    /**
     * Posts as the logged-in user, adding "uid" and the saved token. If no token is saved,
     * `SPUtils.get` falls back to an empty string.
     */
    private fun call(path: String, vararg fields: Pair<String, Any>) =
        TestServer.post(path, "uid" to uid, "token" to SPUtils.get(Configs.BaseKey.getTOKEN(), "") as String, *fields)

    /**
     * Creates an address through the API with fixed contact and area fields and returns its new
     * id. `default` = 1 marks it as the default.
     */
    private fun addAddress(name: String, default: Int = 0) = call("/api/hypermarket/shippingAddressRenew", "name" to name,
        "mobile" to "13900000021", "province" to 110000, "city" to 110100, "area" to 110101, "address" to "幸福路1号",
        "default" to default).getJSONObject("data").getInt("id")

    /**
     * Places an order for quantity 1 through the API and returns its `order_sn`. Tests use this to
     * skip the UI buying flow.
     */
    private fun order(goods: Int, spec: Int, address: Int) = call("/api/order/placeProduct", "product_id" to goods,
        "product_specs_id" to spec, "quantity" to 1, "shipping_address_id" to address).getJSONObject("data").getString("order_sn")

    /**
     * `first` throws if the order is missing, which fails the test.
     */
    private fun stored(sn: String) = store.table("order").first { it.get("order_sn").asString == sn }
    private fun status(sn: String) = stored(sn).get("status").asInt
    /**
     * Titles of the notices stored for one order, in table order. The tests compare these lists to
     * check the sequence of events.
     */
    private fun notices(sn: String) = store.table("order_notice").all().filter { it.get("order_sn").asString == sn }.map { it.get("title").asString }
    /**
     * Reads the current stock of one spec from the goods table. `single` requires exactly one spec
     * with that id.
     */
    private fun stock(goods: Int, spec: Int) = MallApi.goods(TestServer.server).get(goods).getAsJsonArray("specs")
        .map { it.asJsonObject }.single { it.get("id").asInt == spec }.get("stock").asInt

    /**
     * Checks the mall home: paging by pulling past the bottom, the sort tabs, the price sort's
     * first item, and opening details from both a grid item and a banner page.
     */
    @Test
    fun browseShowsTheBannersSortsAndPagesTheGoodsAndATapOpensThemAndBackLeavesThem() {
        val goods = MallApi.goods(TestServer.server)
        // Adds 20 copies of goods 6, each without its id and titled 手环0 to 手环19. Together with the
        // seeded goods this gives the 26 items that show once the second page loads.
        repeat(20) { goods.insert(goods.get(6).deepCopy().apply { remove("id"); addProperty("title", "手环$it") }) }
        val mall = open(MallAct::class.java)
        val grid = mall.findViewById<RecyclerView>(R.id.rvMallProductList)
        // The first page holds 20 items. The other 6 only come in with the next page.
        TestServer.waitFor { grid.adapter!!.itemCount == 20 }
        val pull = mall.findViewById<ViewGroup>(R.id.refreshLayout)
        (pull.getChildAt(0) as NestedScrollView).fullScroll(View.FOCUS_DOWN)
        later(100)
        TestServer.drag(pull, 300f, 280f, 200f, 100f, 20f, 20f)
        TestServer.waitFor { grid.adapter!!.itemCount == 26 }

        val sorts = mall.rows(4, R.id.rvSort)
        assertEquals(listOf("综合排序", "按销量", "按价格", "按新品"), sorts.map { (it as TextView).text.toString() })
        sorts[2].performClick()
        // Choosing "按价格" reloads from the first page, so the count falls back to 20. The cheapest
        // item, at ￥29.00, comes first.
        TestServer.waitFor { grid.adapter!!.itemCount == 20 && grid.getChildAt(0).text(R.id.textTitle) == "老花镜 防蓝光 高清" }
        assertEquals("￥29.00", grid.getChildAt(0).text(R.id.textPrice))
        grid.getChildAt(0).performClick()
        leaveDetails("5", "老花镜 防蓝光 高清")

        val banner = mall.findViewById<ViewGroup>(R.id.xBanner).getChildAt(0) as ViewPager
        // Waits for all 3 banner pages and at least one laid-out page before tapping, since
        // `getChildAt(0)` would be null before layout.
        TestServer.waitFor { banner.adapter?.count == 3 && banner.childCount > 0 }
        banner.getChildAt(0).performClick()
        leaveDetails("2", "电子血压计 上臂式 语音播报")
    }

    /**
     * Covers the search flow: a search with the keyboard action, opening a result, the search
     * history that shows newest first, tapping a history chip, and clearing the history.
     */
    @Test
    fun searchKeepsTheKeywordsShowsTheResultsAndClearsTheHistory() {
        login()
        val search = open(MallSearchAct::class.java)
        search.type(R.id.edit_keyword, "血压")
        search.click(R.id.text_search)
        // The search screen starts the results screen for a result. The test builds that screen by
        // hand from the same intent.
        val asked = shadowOf(search).nextStartedActivityForResult
        val results = Robolectric.buildActivity(MallSearchGoodsAct::class.java, asked.intent).setup().get()
        assertEquals("电子血压计 上臂式 语音播报", results.rows(1, R.id.rvMallProductList)[0].text(R.id.textTitle))
        results.type(R.id.edit_keyWords, "老花镜")
        results.findViewById<EditText>(R.id.edit_keyWords).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestServer.waitFor { results.rows(1, R.id.rvMallProductList)[0].text(R.id.textTitle) == "老花镜 防蓝光 高清" }
        results.rows(1, R.id.rvMallProductList)[0].performClick()
        assertEquals("5", next<MallGoodsDetailsAct>().intent.getStringExtra("goodsId"))

        // Cancelling the results screen returns control to the search screen, which then shows the
        // two keywords as history chips.
        shadowOf(search).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        val chips = search.findViewById<FlexboxLayout>(R.id.hisSearch)
        TestServer.waitFor { chips.childCount == 2 }
        val words = (0 until 2).map { chips.getChildAt(it).findViewById<TextView>(R.id.text_search_name) }
        // Newest first: "老花镜" was searched after "血压".
        assertEquals(listOf("老花镜", "血压"), words.map { it.text.toString() })
        words[1].performClick()
        // Tapping the older chip starts a new results screen with that keyword as its `keyWords`
        // extra.
        assertEquals("血压", shadowOf(search).nextStartedActivityForResult.intent.getStringExtra("keyWords"))
        search.click(R.id.text_clear)
        confirmTips()
        TestServer.waitFor { chips.childCount == 0 }
        // After confirming the clear prompt, both the chips and the server's `search_history` rows
        // are empty.
        assertTrue(store.table("search_history").all().isEmpty())
    }

    /**
     * Covers buying: collecting the goods, choosing a spec, switching the address, raising the
     * quantity, a failed Alipay attempt, then a successful one that ends on the order details.
     */
    @Test
    fun buyingTakesASpecAnAddressAndAQuantityAndIsPaidOnlyWhenThePaymentGoesThrough() {
        login()
        // Two addresses: the first is the default shown on the confirm screen, and the second is
        // chosen from the picker later.
        addAddress("赵大爷", 1)
        val other = addAddress("赵大妈")
        val details = open(MallGoodsDetailsAct::class.java, "goodsId" to "2")
        TestServer.waitFor { details.text(R.id.btvTitle) == "电子血压计 上臂式 语音播报" }
        details.click(R.id.collectLayout)
        TestServer.waitFor { shadowOf(details.findViewById<ImageView>(R.id.imgCollect).drawable).createdFromResId == R.mipmap.pic_collect_select }
        // Exactly one `status` row has type 5 for goods 2, written when the collect button was
        // tapped.
        assertEquals(1, store.table("status").count { it.get("type").asInt == 5 && it.get("other_id").asInt == 2 })

        details.click(R.id.btvGoodsBuy)
        val spec = ShadowDialog.getLatestDialog() as GoodsSpecDialog
        spec.findViewById<View>(R.id.mtvConfirm).performClick()
        // Confirming before a spec is chosen only shows a toast and keeps the dialog open.
        assertEquals("请选择规格", toast())
        // Choosing the second spec chip sets the price to ￥169.00. That spec is stored as
        // `spec_id` 5 in the assertion below.
        spec.findViewById<ViewGroup>(R.id.specView).getChildAt(1).click(R.id.text_spec_name)
        assertEquals("￥169.00", spec.findViewById<TextView>(R.id.textPrice).text.toString())
        spec.findViewById<View>(R.id.mtvConfirm).performClick()
        val confirm = next<MallOrderConfirmAct>()
        TestServer.waitFor { confirm.text(R.id.textTotalPrice) == "¥169.00" }
        assertEquals("赵大爷\t\t13900000021", confirm.text(R.id.textUserName))

        confirm.click(R.id.checkAddress)
        val pick = shadowOf(confirm).nextStartedActivityForResult
        val addresses = Robolectric.buildActivity(MallAddressAct::class.java, pick.intent).setup().get()
        // Tapping this control on the second row ends the picker with the second address as its
        // result, as the name on the confirm screen then shows.
        addresses.rows(2)[1].click(R.id.btnDelete)
        shadowOf(confirm).receiveResult(pick.intent, shadowOf(addresses).resultCode, shadowOf(addresses).resultIntent)
        assertEquals("赵大妈\t\t13900000021", confirm.text(R.id.textUserName))
        val line = confirm.rows(1, R.id.rvBuyProduct)[0]
        line.click(R.id.jiaLayout)
        // One tap on plus makes the quantity 2, so the total is 2 × 169.00 = 338.00.
        TestServer.waitFor { confirm.text(R.id.textTotalPrice) == "¥338.00" && line.text(R.id.textNum) == "2" }
        confirm.click(R.id.textSubmit)

        val pay = next<MallOrderPaymentAct>()
        val order = store.table("order").all().single()
        val sn = order.get("order_sn").asString
        // The stored order holds the chosen goods, spec, quantity and total exactly as the confirm
        // screen showed them.
        assertEquals(listOf("2", "5", "2", "338.00"), listOf("goods_id", "spec_id", "quantity", "total_price").map { order.get(it).asString })
        assertEquals("赵大妈", order.getAsJsonObject("consignee").get("name").asString)
        TestServer.waitFor { pay.text(R.id.textPrice) == "338.00" }
        pay.click(R.id.zfbLayout)
        pay.click(R.id.textPay)
        // `PayTask.paid` is still false here, so the payment fails and the order keeps status 1.
        TestServer.waitFor { toast() == "支付失败" }
        assertEquals(1, status(sn))

        PayTask.paid = true
        pay.click(R.id.textPay)
        val success = next<MallOrderPaySuccessAct>()
        assertEquals("￥338.00", success.text(R.id.textPrice))
        // Once the payment succeeds the order moves to status 3. The notices below show that it
        // was also marked as shipped.
        assertEquals(3, status(sn))
        assertEquals(listOf("订单提交成功", "支付成功", "订单已发货"), store.table("order_notice").all().map { it.get("title").asString })
        success.click(R.id.btnGray)
        val shown = next<MallOrderDetailsAct>()
        TestServer.waitFor { shown.text(R.id.textStatusTitle) == "待收货" }
        assertEquals(sn, shown.text(R.id.textOrderSn))
    }

    /**
     * The same payment check for WeChat: payment fails while `WeChatApp.paid` is false and
     * succeeds once it is true.
     */
    @Test
    fun weChatPayAnswersNotPaidUnlessThePaymentGoesThrough() {
        login()
        val sn = order(2, 4, addAddress("赵大爷"))
        val pay = open(MallOrderPaymentAct::class.java, "orderSn" to sn)
        TestServer.waitFor { pay.text(R.id.textPrice) == "139.00" }
        pay.click(R.id.wxLayout)
        pay.click(R.id.textPay)
        // The payment entry screen has to be built each time for its answer to reach the payment
        // screen.
        next<WXPayEntryActivity>()
        TestServer.waitFor { toast() == "支付失败" }
        assertEquals(1, status(sn))

        WeChatApp.paid = true
        pay.click(R.id.textPay)
        next<WXPayEntryActivity>()
        assertEquals(sn, next<MallOrderPaySuccessAct>().intent.getStringExtra("orderSn"))
        assertEquals(3, status(sn))
    }

    /**
     * Walks the orders list through its tabs: paying and cancelling an unpaid order, viewing
     * logistics and finishing a shipped one, then deleting it.
     */
    @Test
    fun myOrdersListByStatusAndTakeAnOrderFromUnpaidToDeleted() {
        login()
        val address = addAddress("赵大爷", 1)
        val shipped = order(1, 1, address)
        // Calling the payment notify endpoint directly marks this order as paid without going
        // through the UI, which makes it shipped.
        TestServer.post("/pay/notify", "out_trade_no" to shipped)
        val unpaid = order(2, 4, address)
        val orders = open(MallOrderAct::class.java)
        // The list shows the newest order first, so the order placed second comes first.
        assertEquals(listOf("订单号：$unpaid", "订单号：$shipped"), orders.rows(2).map { it.text(R.id.textOrderCode) })
        val tabs = (orders.findViewById<ViewGroup>(R.id.xTabLayout).getChildAt(0) as ViewGroup)

        tabs.getChildAt(1).performClick()
        TestServer.waitFor { orders.rows(1)[0].text(R.id.textStatus) == "待付款" }
        orders.rows(1)[0].click(R.id.textPayTime)
        assertEquals(unpaid, next<MallOrderPaymentAct>().intent.getStringExtra("orderSn"))
        // Confirming this row's prompt cancels the order. `rows(0)` then waits for the row to
        // leave the tab, and the order is stored with status 8.
        orders.rows(1)[0].click(R.id.textQPay)
        confirmTips()
        orders.rows(0)
        assertEquals(8, status(unpaid))

        tabs.getChildAt(3).performClick()
        TestServer.waitFor { orders.rows(1)[0].text(R.id.textOrderCode) == "订单号：$shipped" }
        orders.rows(1)[0].click(R.id.textApply)
        val logistics = next<MallOrderLogisticsAct>()
        TestServer.waitFor { logistics.text(R.id.textTitle) == "顺丰速运" }
        // The tracking number shown must match the one stored on the order.
        assertEquals("快递单号：" + stored(shipped).get("tracking_number").asString, logistics.text(R.id.textCode))
        assertEquals("【深圳市】顺丰速运 已收取快件", logistics.rows(1)[0].text(R.id.text_info))
        orders.rows(1)[0].click(R.id.textPay)
        // Confirming here moves the shipped order to status 5, which then appears under tab 4.
        confirmTips()
        orders.rows(0)
        assertEquals(5, status(shipped))

        tabs.getChildAt(4).performClick()
        orders.rows(1)[0].performClick()
        val details = next<MallOrderDetailsAct>()
        TestServer.waitFor { details.text(R.id.textStatusTips) == "订单已完成，祝您生活愉快！" }
        assertEquals("已完成", details.text(R.id.textStatusTitle))
        orders.rows(1)[0].click(R.id.textDelete)
        confirmTips()
        orders.rows(0)
        // Deleting only sets the `deleted` flag on the order, so the row stays in the table.
        assertEquals(1, stored(shipped).get("deleted").asInt)
        tabs.getChildAt(0).performClick()
        // The "all" tab now shows a single row, because the deleted order is no longer listed.
        TestServer.waitFor { orders.rows(1)[0].text(R.id.textStatus) == "已取消" }
        assertEquals(listOf("订单提交成功", "订单已取消"), notices(unpaid))
        assertEquals(listOf("订单提交成功", "支付成功", "订单已发货", "订单已完成"), notices(shipped))
    }

    /**
     * Checks the pay deadline: the payment screen counts down, and when time runs out the order
     * closes, cannot be paid, and returns its stock.
     */
    @Test
    fun anUnpaidOrderClosesWhenItsPayTimeRunsOut() {
        login()
        val sn = order(5, 10, addAddress("赵大爷"))
        // Placing an order for 1 took this spec's stock down by one, to 2.
        assertEquals(2, stock(5, 10))
        val pay = open(MallOrderPaymentAct::class.java, "orderSn" to sn)
        TestServer.waitFor { pay.text(R.id.textDuration) == "支付剩余时间：00:15:00" }
        // Moves the stored deadline to now. The screen's countdown then reaches zero after 15 × 60
        // × 1000 + 1000 = 901000 ms of looper time.
        stored(sn).addProperty("pay_deadline", System.currentTimeMillis())
        later(15 * 60 * 1000L + 1000)
        assertEquals("未在规定时间内完成支付，订单已取消", tips().findViewById<TextView>(R.id.tv_tips).text.toString())
        confirmTips()
        assertTrue(pay.isFinishing)

        val details = open(MallOrderDetailsAct::class.java, "orderSn" to sn)
        TestServer.waitFor { details.text(R.id.textStatusTitle) == "已关闭" }
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.textDelete).visibility)
        // The server also refuses to pay a closed order with the message checked here.
        assertEquals("订单已超时关闭", call("/api/pay/paymentProduct", "order_sn" to sn, "pay_method" to 2).getString("msg"))
        // Closing the order puts the one reserved unit back, raising the stock from 2 to 3.
        assertEquals(3, stock(5, 10))
        assertEquals("订单已关闭", notices(sn).last())
    }

    /**
     * Checks that the quantity cannot go past the 3 units in stock, both on screen and on the
     * server, and that the spec can no longer be ordered once it is sold out.
     */
    @Test
    fun theQuantityStopsAtTheStockAndASoldOutSpecCannotBeOrdered() {
        login()
        addAddress("赵大爷", 1)
        val confirm = open(MallOrderConfirmAct::class.java, "goodsId" to "5", "specId" to "10", "liveId" to "")
        val line = confirm.rows(1, R.id.rvBuyProduct)[0]
        // The quantity starts at 1. Each tap on plus is awaited, so the loop ends at 3.
        for (n in 2..3) {
            line.click(R.id.jiaLayout)
            TestServer.waitFor { line.text(R.id.textNum) == "$n" }
        }
        line.click(R.id.jiaLayout)
        assertEquals("库存不足", toast())
        // The server refuses a quantity of 4 with the same limit of 3.
        assertEquals("库存不足，最多可购买3件", call("/api/order/confirmOrder", "product_id" to 5, "product_specs_id" to 10, "quantity" to 4).getString("msg"))
        confirm.click(R.id.textSubmit)
        next<MallOrderPaymentAct>()
        assertEquals(3, store.table("order").all().single().get("quantity").asInt)

        open(MallOrderConfirmAct::class.java, "goodsId" to "5", "specId" to "10", "liveId" to "")
        // Ordering 3 used up the whole stock, so opening the confirm screen again only shows the
        // sold-out toast.
        TestServer.waitFor { toast() == "该规格已售罄" }
    }

    @Test
    fun aGuestBrowsesTheMallButIsAskedToLogInToSearchCollectOrBuy() {
        val mall = open(MallAct::class.java)
        // A fresh server holds 6 goods, and all of them fit on the first page.
        TestServer.waitFor { mall.findViewById<RecyclerView>(R.id.rvMallProductList).adapter!!.itemCount == 6 }
        mall.click(R.id.mall_search)
        assertEquals("您还未登录，是否前往登录？", tips().findViewById<TextView>(R.id.tv_tips).text.toString())
        val details = open(MallGoodsDetailsAct::class.java, "goodsId" to "1")
        TestServer.waitFor { details.text(R.id.btvTitle) == "纯棉加厚老人保暖内衣套装" }
        for (id in listOf(R.id.collectLayout, R.id.btvGoodsBuy)) {
            // Dismisses the prompt that is showing, so that `tips()` below can only find the
            // prompt raised by this click.
            tips().dismiss()
            details.click(id)
            assertEquals("您还未登录，是否前往登录？", tips().findViewById<TextView>(R.id.tv_tips).text.toString())
        }
        assertTrue(ShadowDialog.getShownDialogs().none { it is GoodsSpecDialog })
        // No collect row was written, and no spec dialog opened.
        assertTrue(store.table("status").all().isEmpty())
    }

    /**
     * Covers the address list from empty: adding an address with the area picker and a mobile
     * check, editing it, then making another address the default and deleting the first one.
     */
    @Test
    fun addressesAreAddedWithTheAreaPickerEditedMadeDefaultAndDeleted() {
        login()
        val list = open(UserAddressAct::class.java)
        TestServer.waitFor { list.findViewById<View>(R.id.imgEmpty).visibility == View.VISIBLE }
        list.click(R.id.btnAddress)
        var form = shadowOf(list).nextStartedActivityForResult
        var add = Robolectric.buildActivity(UserAddressAddAct::class.java, form.intent).setup().get()
        add.type(R.id.editName, "赵大爷")
        add.type(R.id.editMobile, "1390000")
        add.type(R.id.editAddress, "幸福路1号")
        // Submit stays disabled while no area has been chosen, even with the other fields filled.
        assertFalse(add.findViewById<View>(R.id.btvSubmit).isEnabled)
        add.click(R.id.rvClickAddress)
        TestServer.waitFor { ShadowDialog.getLatestDialog() is CityThreeStageDialog }
        val area = ShadowDialog.getLatestDialog()
        // A long drag on the first wheel, then confirm, fills the area text that is checked below.
        TestServer.drag(area.findViewById(R.id.wheelView1), 0f, -10000f, -10000f)
        area.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("四川省成都市锦江区", add.text(R.id.mtvAddrText))
        assertTrue(add.findViewById<View>(R.id.btvSubmit).isEnabled)
        add.click(R.id.btvSubmit)
        // A 7-digit mobile number passes the enabled check but is refused when submitted.
        TestServer.waitFor { toast() == "请填写正确的手机号" }
        add.type(R.id.editMobile, "13900000021")
        add.click(R.id.btvSubmit)
        TestServer.waitFor { toast() == "添加成功" }
        // Lets 500 ms of looper time pass after the success toast before the form's result is read
        // and handed to the list.
        later(500)
        shadowOf(list).receiveResult(form.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        assertEquals("四川省成都市锦江区 幸福路1号", list.rows(1)[0].text(R.id.tvDefaultAddress))

        // A second address is added through the API, so the list shows two rows once it reloads.
        addAddress("赵大妈")
        list.rows(1)[0].click(R.id.editLayout)
        form = shadowOf(list).nextStartedActivityForResult
        add = Robolectric.buildActivity(UserAddressAddAct::class.java, form.intent).setup().get()
        // Editing opens the form already filled with the saved name and area.
        assertEquals(listOf("赵大爷", "四川省成都市锦江区"), listOf(add.text(R.id.editName), add.text(R.id.mtvAddrText)))
        add.type(R.id.editAddress, "幸福路2号")
        add.click(R.id.btvSubmit)
        TestServer.waitFor { toast() == "修改成功" }
        later(500)
        shadowOf(list).receiveResult(form.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        TestServer.waitFor { list.rows(2)[0].text(R.id.tvDefaultAddress) == "四川省成都市锦江区 幸福路2号" }

        // Making the second row the default moves it to the top after the reload, and only that
        // top row shows the default mark.
        list.rows(2)[1].click(R.id.defaultLayout)
        confirmTips()
        TestServer.waitFor { toast() == "设置成功" }
        later(500)
        TestServer.waitFor { list.rows(2)[0].text(R.id.tvConsigneeAndPhone).startsWith("赵大妈") }
        assertEquals(View.VISIBLE, list.rows(2)[0].findViewById<View>(R.id.imgDefault).visibility)
        // Deletes the address that is now second, the first one added. The store then holds only
        // the other address.
        list.rows(2)[1].click(R.id.deleteLayout)
        confirmTips()
        TestServer.waitFor { toast() == "删除成功" }
        later(500)
        TestServer.waitFor { list.rows(1)[0].text(R.id.tvConsigneeAndPhone).startsWith("赵大妈") }
        assertEquals(listOf("赵大妈"), store.table("address").all().map { it.get("name").asString })
    }
}
