package com.wt.friends.host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.wt.friends.ui.LauncherAct
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * The app's host: starts the launcher activity against the server of the setting friends.ip,
 * runs the main looper (starting the activities the app asks for, and tapping, in turn, the texts
 * of the setting host.tap, comma-separated, as they show), then prints the screen that
 * shows and its visible texts, and on x86-64, where Robolectric's native graphics run, writes a
 * picture of it to target/screens/.
 */
object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val arch = System.getProperty("os.arch")
        val native = arch == "amd64" || arch == "x86_64"
        System.setProperty("robolectric.graphicsMode", if (native) "NATIVE" else "LEGACY")
        val result = JUnitCore.runClasses(AppHostRun::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHostRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        var current: Activity = Robolectric.buildActivity(LauncherAct::class.java,
            Intent(app, LauncherAct::class.java)).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("host.seconds") ?: "6").toLong() * 1000
        val taps = ArrayDeque((System.getProperty("host.tap") ?: "").split(",").filter { it.isNotBlank() })
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (taps.isNotEmpty()) {
                val shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: current.window.decorView
                find(shown, taps.first())?.let { it.performClick(); taps.removeFirst() }
            }
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                current = Robolectric.buildActivity(cls, next).setup().get()
            }
            Thread.sleep(50)
        }
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("screen: " + current.javaClass.name + (if (dialog != null) " with " + dialog.javaClass.name else ""))
        texts(current.window.decorView).forEach { println("  " + it) }
        if (dialog != null) texts(dialog.window!!.decorView).forEach { println("  [dialog] " + it) }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val root = current.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            if (dialog != null) {
                // the dialog's window, centred over the screen as the window manager places it
                val window = dialog.window!!.decorView
                canvas.translate((root.width - window.width) / 2f, (root.height - window.height) / 2f)
                canvas.drawColor(0x66000000)
                window.draw(canvas)
            }
            val file = File("target/screens/" + current.javaClass.simpleName + ".png")
            file.parentFile.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: " + file.path)
        }
    }

    /** The shown text view that reads this text, as a user's finger finds it. */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        // the page a WebView holds (Robolectric draws no web content)
        if (view is WebView) return listOfNotNull(shadowOf(view).lastLoadDataWithBaseURL?.data
            ?.replace(Regex("<style.*?</style>|<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")?.trim()?.take(300))
        if (view is TextView) return if (view.text.isNullOrBlank()) emptyList() else listOf(view.text.toString())
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }
}
