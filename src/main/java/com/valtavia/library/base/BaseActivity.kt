/*
 * Builds each screen's window in onCreate: the status bar is made transparent with content laid
 * out beneath it, then a vertical root of a hidden title bar and a weighted content frame becomes
 * the content view before the subclass hooks run. The bar's views are lateinit fields assigned
 * only in createRootView, so the setters below throw if called before onCreate has reached
 * setContentView. The back key and the bar's back text both lead to onBackAction, where
 * interceptBack can keep the screen open. A companion list holds every instance from onCreate to
 * onDestroy; the close methods walk a copy of it. LoadingDialog is keyed by this activity, which
 * lets onDestroy dismiss its indicator.
 */
package com.valtavia.library.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valtavia.library.weight.loading.LoadingDialog

/**
 * Base of every screen: the content of getLayoutId() sits below a title bar of its own (back,
 * title, right text or icon, bottom line) that is drawn under a transparent status bar. The bar
 * shows once a screen gives it a title or a back text; screens that draw their own bar pad it by
 * the status bar height. onCreate runs initView, initListener, then initData.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set to this in onCreate; it is the same object that context and getContext() return.
     */
    protected lateinit var mContext: Context

    /**
     * Wraps toolbarLayout and lineView, so one visibility switch shows or hides both together.
     */
    private lateinit var barLayout: LinearLayout
    /**
     * Its top padding is the status bar height, so its background also fills the area behind the
     * transparent status bar.
     */
    private lateinit var toolbarLayout: LinearLayout
    private lateinit var backText: TextView
    private lateinit var titleText: TextView
    private lateinit var rightText: TextView
    private lateinit var rightImage: ImageView
    private lateinit var lineView: View

    /** The clickable right-hand part of the title bar. */
    lateinit var toolbarRight: View

    /**
     * Read only by onBackAction; while true, neither the back key nor the bar's back text finishes
     * the screen.
     */
    private var interceptBack = false
    /**
     * Set by setToolBarVisible(false); it stops showToolbar from revealing the bar when a title or
     * back text arrives later.
     */
    private var barHidden = false

    /**
     * JvmName renames the getter so its JVM signature does not clash with the getContext()
     * function below; both return this activity.
     */
    val context: Context
        @JvmName("getContextProperty") get() = this

    fun getContext(): Context = this

    /**
     * Renamed getter for the same reason as context: a plain getter would clash with
     * getStatusBarHeight().
     */
    val statusBarHeight: Int
        @JvmName("getStatusBarHeightProperty") get() = getStatusBarHeight()

    /**
     * Looks the platform dimension up by name; an id of 0 means it was not found, and 0 is then
     * returned, so the bar gets no top padding.
     */
    fun getStatusBarHeight(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Returning 0 leaves the content frame empty, because createRootView skips inflation for 0.
     */
    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected abstract fun initData()

    /**
     * Optional hook, empty by default; it runs after initView and before initData.
     */
    protected open fun initListener() {
    }

    /**
     * The order matters: the screen joins activities first so the close methods can reach it, the
     * window flags are set before setContentView, and the root view must exist before initView
     * since the bar fields and the inflated layout are created there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        activities.add(this)
        initStatusBar()
        setContentView(createRootView())
        initView()
        initListener()
        initData()
    }

    private fun initStatusBar() {
        // statusBarColor only takes effect while the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content extend under the status bar, which is
        // why the bar adds the status bar height as top padding; LIGHT_STATUS_BAR starts with dark
        // icons over the white bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Converts dp to pixels and truncates; at density 2.625, dp(48f) gives 126.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    private fun createRootView(): View {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        toolbarLayout = LinearLayout(this)
        toolbarLayout.orientation = LinearLayout.HORIZONTAL
        toolbarLayout.gravity = Gravity.CENTER_VERTICAL
        toolbarLayout.setBackgroundColor(Color.WHITE)
        toolbarLayout.setPadding(0, getStatusBarHeight(), 0, 0)
        // Padding plus a 48dp row: a 63 px status bar at density 2.625 gives 63 + 126 = 189 px.
        toolbarLayout.minimumHeight = getStatusBarHeight() + dp(48f)

        backText = TextView(this)
        backText.text = "‹"
        backText.textSize = 16f
        backText.setTextColor(Color.parseColor("#1A1D2C"))
        backText.gravity = Gravity.CENTER_VERTICAL
        backText.setPadding(dp(15f), 0, dp(15f), 0)
        // The back text goes through onBackAction like the back key, so isInterceptBack covers
        // both.
        backText.setOnClickListener { onBackAction() }
        // A fixed 90dp slot that matches the right slot, so the weighted title stays centred.
        toolbarLayout.addView(backText, LinearLayout.LayoutParams(dp(90f), dp(48f)))

        titleText = TextView(this)
        titleText.textSize = 18f
        titleText.setTextColor(Color.parseColor("#1A1D2C"))
        titleText.gravity = Gravity.CENTER
        titleText.setSingleLine()
        titleText.ellipsize = TextUtils.TruncateAt.END
        // Width 0 with weight 1 gives the title all the width left between the two 90dp slots.
        toolbarLayout.addView(titleText, LinearLayout.LayoutParams(0, dp(48f), 1f))

        // Holds the icon (GONE until setRightImagViewDrawable) and the text, aligned to the end;
        // it is exposed as toolbarRight so a screen can put one click listener on the whole area.
        val right = LinearLayout(this)
        right.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        right.setPadding(dp(15f), 0, dp(15f), 0)
        rightImage = ImageView(this)
        rightImage.visibility = View.GONE
        right.addView(rightImage, LinearLayout.LayoutParams(dp(22f), dp(22f)))
        rightText = TextView(this)
        rightText.textSize = 15f
        rightText.setTextColor(Color.parseColor("#1A1D2C"))
        right.addView(rightText)
        toolbarRight = right
        toolbarLayout.addView(right, LinearLayout.LayoutParams(dp(90f), dp(48f)))

        barLayout = LinearLayout(this)
        barLayout.orientation = LinearLayout.VERTICAL
        // Starts GONE, so a screen that never calls setTitle or setBackText shows no bar and its
        // content takes the full height.
        barLayout.visibility = View.GONE
        barLayout.addView(toolbarLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        lineView = View(this)
        lineView.setBackgroundColor(Color.parseColor("#EEEEEE"))
        // One pixel high, not 1dp, so the line stays a hairline at any density.
        barLayout.addView(lineView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        root.addView(barLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val content = FrameLayout(this)
        if (getLayoutId() != 0) {
            layoutInflater.inflate(getLayoutId(), content, true)
        }
        // Height 0 with weight 1 gives the content all the height below the bar.
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    /**
     * Shows the bar unless setToolBarVisible(false) has hidden it.
     */
    fun setTitle(title: String) {
        titleText.text = title
        showToolbar()
    }

    /** A title set the Android way (Activity.setTitle) shows in the same title view. */
    override fun setTitle(title: CharSequence?) {
        // super keeps the Activity's own title in step, then the String overload puts it in the
        // bar; a null title becomes an empty one, which still shows the bar.
        // Activity.setTitle(int) resolves its string and ends up here too.
        super.setTitle(title)
        setTitle(title?.toString() ?: "")
    }

    fun setBackText(text: String) {
        // Replaces the bare arrow: "Home" shows as "‹ Home".
        backText.text = "‹ $text"
        showToolbar()
    }

    private fun showToolbar() {
        // Apart from setToolBarVisible, this is the only place that makes the bar visible.
        if (!barHidden) barLayout.visibility = View.VISIBLE
    }

    fun setBackText(text: String, color: Int) {
        setBackText(text)
        backText.setTextColor(color)
    }

    /**
     * Right text alone does not reveal the bar; it appears only after setTitle or setBackText.
     */
    fun setRightText(text: String) {
        rightText.text = text
    }

    fun setRightText(text: String, color: Int) {
        setRightText(text)
        rightText.setTextColor(color)
    }

    /**
     * Once shown, the icon stays beside any right text; nothing here hides it again.
     */
    fun setRightImagViewDrawable(resId: Int) {
        rightImage.setImageResource(resId)
        rightImage.visibility = View.VISIBLE
    }

    /**
     * Takes a View visibility constant: VISIBLE, INVISIBLE or GONE.
     */
    fun setLineVisible(visibility: Int) {
        lineView.visibility = visibility
    }

    /**
     * Colours toolbarLayout including its status-bar padding, so the area behind the transparent
     * status bar takes the same colour.
     */
    fun setToolBarColor(color: Int) {
        toolbarLayout.setBackgroundColor(color)
    }

    /** Hidden, the bar stays hidden even when a title is given later. */
    fun setToolBarVisible(visible: Boolean) {
        // Showing clears barHidden and reveals the bar at once, even with no title set.
        barHidden = !visible
        barLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun hideToolbar() {
        setToolBarVisible(false)
    }

    /** The status bar takes the colour; dark icons when darkFont. */
    fun setStatusBarColor(color: Int, darkFont: Boolean) {
        // The colour goes on toolbarLayout, whose top padding lies behind the transparent status
        // bar; it shows there only while the bar is visible.
        toolbarLayout.setBackgroundColor(color)
        setStatusBarFont(darkFont)
    }

    /** Dark content drawn behind the status bar, with light icons: the screen's own bar shows. */
    fun showDarkMode() {
        // hideToolbar also sets barHidden, so later setTitle calls keep the bar hidden.
        hideToolbar()
        setStatusBarFont(false)
    }

    fun showLightMode() {
        setStatusBarFont(true)
    }

    /**
     * Flips only LIGHT_STATUS_BAR and keeps the layout flags from initStatusBar; true means dark
     * icons.
     */
    private fun setStatusBarFont(dark: Boolean) {
        val decor = window.decorView
        decor.systemUiVisibility = if (dark) {
            decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    fun showToast(msg: String?) {
        // A null or empty message shows nothing.
        if (msg.isNullOrEmpty()) return
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun showLoading(msg: String) {
        // Back cancels the indicator, the background is dimmed, and outside touches never cancel
        // it (isTouchOut is false below).
        showLoading(msg, isCancel = true, isTransparent = false)
    }

    fun showLoading(msg: String, isCancel: Boolean, isTransparent: Boolean) {
        // A finishing screen gets no indicator.
        if (isFinishing) return
        LoadingDialog.show(this, msg, false, isCancel, isTransparent)
    }

    fun hideLoading() {
        // onDestroy also does this, so a screen need not hide the indicator before it finishes.
        LoadingDialog.dismiss(this)
    }

    fun onIntent(cls: Class<*>) {
        onIntent(cls, null)
    }

    fun onIntent(cls: Class<*>, bundle: Bundle?) {
        val intent = Intent(this, cls)
        // With a null bundle the screen starts with no extras.
        if (bundle != null) intent.putExtras(bundle)
        startActivity(intent)
    }

    fun onIntentForResult(cls: Class<*>, bundle: Bundle?, requestCode: Int) {
        val intent = Intent(this, cls)
        if (bundle != null) intent.putExtras(bundle)
        // The result comes back to this activity's onActivityResult with requestCode.
        startActivityForResult(intent, requestCode)
    }

    /**
     * Replaces the fragment in the container. The old one is destroyed first, so that what it
     * cancels on its way out (its host's requests) is not the new one's.
     */
    fun replaceContainerFragement(containerId: Int, fragment: BaseFragment) {
        // commitNow removes the old fragment synchronously, before the add is queued; the add
        // itself runs later. AllowingStateLoss lets both run after onSaveInstanceState, but then
        // the change is not kept in the saved state.
        val old = supportFragmentManager.findFragmentById(containerId)
        if (old != null) supportFragmentManager.beginTransaction().remove(old).commitNowAllowingStateLoss()
        supportFragmentManager.beginTransaction().add(containerId, fragment).commitAllowingStateLoss()
    }

    fun onHideSoftInput(view: View) {
        // Only the view's window token is used, so the view does not need focus.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun onShowSoftInput(view: View) {
        // The view takes focus first, because the keyboard is shown for the focused view.
        view.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** When intercepting, back (key and title bar) only calls onBackAction. */
    fun isInterceptBack(intercept: Boolean) {
        interceptBack = intercept
    }

    /**
     * Subclasses override this to handle back themselves; calling super finishes the screen unless
     * it is intercepting.
     */
    open fun onBackAction() {
        if (!interceptBack) finish()
    }

    /**
     * The key's default finish never runs here; with interceptBack true the key does nothing
     * unless onBackAction is overridden.
     */
    @Deprecated("Back goes through onBackAction")
    override fun onBackPressed() {
        onBackAction()
    }

    /** Finishes every open activity. */
    fun closeAllactivity() {
        // finish() only asks each screen to close; each one leaves the list in its own onDestroy,
        // so the list can still hold them right after this returns.
        for (activity in ArrayList(activities)) activity.finish()
    }

    /** Finishes every open activity except those of the given class. */
    fun closeAllactivity(except: Class<*>) {
        for (activity in ArrayList(activities)) {
            // Exact class comparison: an instance of a subclass of except is finished too.
            if (activity.javaClass != except) activity.finish()
        }
    }

    /** Finishes every open activity except the given one. */
    fun closeAllactivity(except: Activity) {
        for (activity in ArrayList(activities)) {
            // Identity comparison, so only that very instance stays open.
            if (activity !== except) activity.finish()
        }
    }

    /** Finishes the open activities of the given class. */
    fun closeActivity(cls: Class<*>) {
        for (activity in ArrayList(activities)) {
            // Exact class match; instances of subclasses of cls stay open.
            if (activity.javaClass == cls) activity.finish()
        }
    }

    /**
     * Dismisses this screen's loading indicator and removes the screen from the list before the
     * framework tears it down.
     */
    override fun onDestroy() {
        LoadingDialog.dismiss(this)
        activities.remove(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by every subclass: filled in onCreate and emptied in onDestroy, it keeps each
         * activity referenced until its onDestroy runs.
         */
        private val activities = ArrayList<Activity>()
    }
}
