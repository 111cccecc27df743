package com.wt.friends.utils

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.valtavia.library.utils.log.HHLog
import org.json.JSONException
import org.json.JSONObject

/**
 * The JavaScript bridge of the lucky-draw page, added to the WebView as "App". The page calls
 * App.onCallback(jsonText); the parsed object reaches the listener on the main thread, because
 * bridge calls arrive on the WebView's JavaBridge thread.
 */
class InsScriptLocal(private val listener: IJSCallbcak) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Text that is not a JSON object is logged and dropped. */
    @JavascriptInterface
    fun onCallback(json: String?) {
        val obj = try {
            JSONObject(json ?: "")
        } catch (e: JSONException) {
            HHLog.e("InsScriptLocal: not a JSON object: $json")
            return
        }
        mainHandler.post { listener.onCallback(obj) }
    }

    interface IJSCallbcak {
        fun onCallback(resultObj: JSONObject)
    }
}
