/*
 * Robolectric tests for the launch path and the five-tab main screen, each starting from a
 * TestServer.fresh() state. LauncherAct shows the agreement dialog until it is accepted. Refusing
 * finishes the launcher, and accepting starts TabAct. TabAct's tab is chosen by the bar, by a home
 * row, by a broadcast, or by a "position" extra. The tests also check which fragments exist and
 * which one is visible after clicks and after recreation.
 */
package com.wt.friends

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wt.friends.ui.LauncherAct
import com.wt.friends.ui.WebViewAct
import com.wt.friends.ui.activities.ActivityFragment
import com.wt.friends.ui.circle.CircleFragment
import com.wt.friends.ui.home.HomeFragment
import com.wt.friends.ui.message.MsgFragment
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.ui.user.MineFragment
import com.wt.friends.utils.dialog.AgreementDialog
import com.wt.friends.utils.dialog.TipsDialog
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

/** The start: the first-run agreement, then the main screen and its five tabs. */
@RunWith(RobolectricTestRunner::class)
class LauncherTabTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.fresh()
    }

    /**
     * Consumes the next started activity and gives only its class name, or null when nothing was
     * started.
     */
    private fun nextScreen(): String? = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun firstStartAsksForTheAgreementUntilItIsAccepted() {
        // Refusing finishes the launcher and starts nothing, and the next launch shows the
        // agreement again, so a refusal is not remembered.
        val refused = Robolectric.buildActivity(LauncherAct::class.java).setup().get()
        var dialog = ShadowDialog.getLatestDialog() as AgreementDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnRefuse).performClick()
        assertTrue(refused.isFinishing)
        assertNull(nextScreen())

        Robolectric.buildActivity(LauncherAct::class.java).setup()
        dialog = ShadowDialog.getLatestDialog() as AgreementDialog
        assertTrue(dialog.isShowing)
        val tips = dialog.findViewById<TextView>(R.id.textTips)
        // Each clickable span in the tips text opens WebViewAct, with "type" equal to the span's
        // index plus one, in span order.
        for ((i, link) in (tips.text as Spanned).getSpans(0, tips.length(), ClickableSpan::class.java).withIndex()) {
            link.onClick(tips)
            val web = shadowOf(app).nextStartedActivity
            assertEquals(WebViewAct::class.java.name to i + 1, web.component!!.className to web.getIntExtra("type", 0))
        }
        dialog.findViewById<View>(R.id.btnAgrree).performClick()
        assertEquals(TabAct::class.java.name, nextScreen())
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        assertTrue(tab.supportFragmentManager.fragments.single().isVisible)
        assertTrue(tab.supportFragmentManager.fragments.single() is HomeFragment)

        // The third launch must add no shown dialog and go straight to TabAct, so the acceptance
        // from the second launch is kept.
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(LauncherAct::class.java).setup()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals(TabAct::class.java.name, nextScreen())
    }

    @Test
    fun theActivitiesEntryThePositionExtraAndTheHomeBroadcastPickTheTab() {
        TestServer.login("13900000001", "张老师")
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        // single { it.isVisible } throws unless exactly one fragment is visible, so each check
        // also proves that the other tabs are hidden.
        fun shown(act: TabAct) = act.supportFragmentManager.fragments.single { it.isVisible }::class
        val list = tab.findViewById<RecyclerView>(R.id.recyclerView)
        TestServer.waitFor { list.adapter!!.itemCount > 0 }
        // The list is laid out at a fixed size so the first row's view holder exists before its
        // activity image is tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image_activity).performClick()
        TestServer.waitFor { shown(tab) == ActivityFragment::class }
        // The broadcast action is matched by its exact string, spelling included.
        tab.sendBroadcast(Intent("showHomeTabRecevier"))
        TestServer.waitFor { shown(tab) == HomeFragment::class }

        // "position" 2 opens TabAct on ActivityFragment, the third tab.
        val opened = Robolectric.buildActivity(TabAct::class.java, Intent(app, TabAct::class.java).putExtra("position", 2)).setup().get()
        TestServer.waitFor { shown(opened) == ActivityFragment::class }
    }

    @Test
    fun aRecreatedTabScreenTakesBackTheTabsItKeptWithoutCopies() {
        TestServer.login("13900000001", "张老师")
        val screen = Robolectric.buildActivity(TabAct::class.java).setup()
        // Only the Home and Mine tabs are visited before recreation. Afterwards, exactly one
        // instance of each comes back and Home is the one visible.
        screen.get().findViewById<LinearLayout>(R.id.tab_bar).getChildAt(4).performClick()
        TestServer.settle()
        screen.recreate()
        TestServer.settle()
        val fragments = screen.get().supportFragmentManager.fragments
        assertEquals(listOf(HomeFragment::class, MineFragment::class), fragments.map { it::class })
        assertEquals(listOf(HomeFragment::class), fragments.filter { it.isVisible }.map { it::class })
    }

    /**
     * Children 0 to 4 of tab_bar map in order to the five fragment kinds. After each click,
     * exactly one fragment is visible and it is the expected kind.
     */
    private fun switchThroughTheTabs(tab: TabAct) {
        val bar = tab.findViewById<LinearLayout>(R.id.tab_bar)
        val kinds = listOf(HomeFragment::class, CircleFragment::class, ActivityFragment::class, MsgFragment::class, MineFragment::class)
        kinds.forEachIndexed { index, kind ->
            bar.getChildAt(index).performClick()
            TestServer.settle()
            val visible = tab.supportFragmentManager.fragments.filter { it.isVisible }
            assertEquals(kind, visible.single()::class)
        }
    }

    @Test
    fun theTabsOpenForAGuestAndAskForALoginWhereTheyNeedOne() {
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        switchThroughTheTabs(tab)
        tab.findViewById<View>(R.id.liveListLayout).performClick()
        val ask = ShadowDialog.getShownDialogs().filterIsInstance<TipsDialog>().last()
        assertTrue(ask.isShowing)
        assertEquals("您还未登录，是否前往登录？", ask.findViewById<TextView>(R.id.tv_tips).text.toString())
    }

    @Test
    fun theTabsLoadTheLoggedInUsersData() {
        TestServer.login("13900000001", "张老师")
        val tab = Robolectric.buildActivity(TabAct::class.java).setup().get()
        switchThroughTheTabs(tab)
        TestServer.waitFor { tab.findViewById<TextView>(R.id.text_nickname).text == "张老师" }
        assertTrue(ShadowDialog.getShownDialogs().none { it is TipsDialog })
    }
}
