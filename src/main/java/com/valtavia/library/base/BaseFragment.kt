/*
 * Builds the fragment's view in onCreateView as a vertical column: a title bar padded by the
 * status bar height, a separate hairline, and a weighted frame holding the layout of
 * getLayoutId(); the bar and the line both start GONE. The lateinit view fields exist only after
 * onCreateView, so setters called earlier throw. Unlike BaseActivity's, this bar has no right text
 * or icon, only an empty spacer, and its back text calls the host's onBackPressed, which a
 * BaseActivity host sends to onBackAction. The toast and loading helpers return quietly while the
 * fragment has no context.
 */
package com.valtavia.library.base

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.valtavia.library.weight.loading.LoadingDialog

/**
 * Base of the app's fragments: the content of getLayoutId() below a title bar of its own, which
 * shows once setTitle is called (the host screens hide their bar). The hooks run in onViewCreated:
 * initView, initListener, initData, then processLogic.
 */
abstract class BaseFragment : Fragment() {

    private lateinit var titleBar: LinearLayout
    private lateinit var backText: TextView
    private lateinit var titleText: TextView
    private lateinit var lineView: View

    val statusBarHeight: Int
        @JvmName("getStatusBarHeightProperty") get() = getStatusBarHeight()

    /**
     * Same lookup as BaseActivity's; returns 0 when the dimension is not found.
     */
    fun getStatusBarHeight(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    /**
     * Unlike BaseActivity's, every hook here is abstract, so a subclass must implement each one,
     * even if empty.
     */
    protected abstract fun initListener()

    protected abstract fun initData()

    /**
     * Gets the state passed to onViewCreated, which is null on first creation.
     */
    protected abstract fun processLogic(savedInstanceState: Bundle?)

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        titleBar = LinearLayout(context)
        titleBar.gravity = Gravity.CENTER_VERTICAL
        titleBar.setBackgroundColor(Color.WHITE)
        // Puts the bar's row below the status bar for hosts that draw under it, as BaseActivity
        // does.
        titleBar.setPadding(0, getStatusBarHeight(), 0, 0)
        titleBar.visibility = View.GONE
        backText = TextView(context)
        backText.text = "‹"
        backText.textSize = 16f
        backText.setTextColor(Color.parseColor("#1A1D2C"))
        backText.gravity = Gravity.CENTER_VERTICAL
        backText.setPadding(dp(15f), 0, dp(15f), 0)
        // Goes through the activity, so a BaseActivity host applies its interceptBack rule.
        backText.setOnClickListener { requireActivity().onBackPressed() }
        titleBar.addView(backText, LinearLayout.LayoutParams(dp(90f), dp(48f)))
        titleText = TextView(context)
        titleText.textSize = 18f
        titleText.setTextColor(Color.parseColor("#1A1D2C"))
        titleText.gravity = Gravity.CENTER
        titleBar.addView(titleText, LinearLayout.LayoutParams(0, dp(48f), 1f))
        // An empty 90dp spacer that balances the back slot, so the title stays centred.
        titleBar.addView(View(context), LinearLayout.LayoutParams(dp(90f), dp(48f)))
        root.addView(titleBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        lineView = View(context)
        lineView.setBackgroundColor(Color.parseColor("#EEEEEE"))
        // Kept apart from titleBar, so setLineVisible can show the line without the bar.
        lineView.visibility = View.GONE
        root.addView(lineView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))

        val content = FrameLayout(context)
        // There is no check for 0 here, so getLayoutId must return a real layout.
        inflater.inflate(getLayoutId(), content, true)
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    /**
     * Runs after onCreateView, so the hooks can use the inflated views and setTitle.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListener()
        initData()
        processLogic(savedInstanceState)
    }

    /**
     * Always reveals both the bar and the line; there is no hidden flag as in BaseActivity.
     */
    fun setTitle(title: String) {
        titleText.text = title
        titleBar.visibility = View.VISIBLE
        lineView.visibility = View.VISIBLE
    }

    fun setBackText(text: String) {
        // Unlike the activity version, this does not reveal the bar.
        backText.text = "‹ $text"
    }

    fun setBackBtnVisible(visible: Boolean) {
        // INVISIBLE keeps the 90dp slot, so the title stays centred.
        backText.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setLineVisible(visibility: Int) {
        lineView.visibility = visibility
    }

    fun showToast(msg: String?) {
        // A fragment with no context ignores the call.
        val context = context ?: return
        if (msg.isNullOrEmpty()) return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showLoading(msg: String) {
        val context = context ?: return
        // Fixed options: outside touches never cancel, back cancels, and the background is dimmed.
        LoadingDialog.show(context, msg, false, true)
    }

    fun hideLoading() {
        // The context is normally the host activity, and LoadingDialog keys by context, so this
        // hides the same indicator as the activity's hideLoading.
        val context = context ?: return
        LoadingDialog.dismiss(context)
    }

    fun onIntent(cls: Class<*>) {
        onIntent(cls, null)
    }

    fun onIntent(cls: Class<*>, bundle: Bundle?) {
        // requireContext throws if the fragment is not attached.
        val intent = Intent(requireContext(), cls)
        if (bundle != null) intent.putExtras(bundle)
        startActivity(intent)
    }

    /** Through the fragment, so its own onActivityResult gets the answer. */
    fun onIntentForResult(cls: Class<*>, bundle: Bundle?, requestCode: Int) {
        val intent = Intent(requireContext(), cls)
        if (bundle != null) intent.putExtras(bundle)
        startActivityForResult(intent, requestCode)
    }

    fun onHideSoftInput(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
