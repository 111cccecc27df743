/*
 * Shows the user's recent search keywords as tappable chips and opens the goods search screen for
 * a typed or tapped keyword. initData creates mDataList and loads the history; the load callback
 * refills the list and rebuilds the chips through showHistory. Every search goes through Jump,
 * which starts MallSearchGoodsAct for a result with request code 8888. When that screen returns,
 * onActivityResult reloads the history, so the chips match the server's list after each search.
 * Clearing first asks for confirmation in a TipsDialog, then posts the clear request and empties
 * the list and chips on success.
 */
package com.wt.friends.ui.mall.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.google.android.flexbox.FlexboxLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.dialog.TipsDialog

import org.json.JSONObject

class MallSearchAct : ProAct() {
    /**
     * History entries in server order. The list is created in initData and fully replaced by each
     * successful load. A chip's tag is its index here, and the clear button checks this list's
     * size.
     */
    var mDataList: ArrayList<JSONObject>? = null
    override fun onResume() {
        super.onResume()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mall_search
    }

    override fun initView() {
        setTitle("搜索商品")
        setLineVisible(View.GONE)
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_search).setOnClickListener {
            val keyWords =
                findViewById<MediumEditView>(R.id.edit_keyword).getText().toString()
            if (("" == keyWords)) {
                showToast("请输入搜索内容")
                return@setOnClickListener
            }
            Jump(keyWords)
        }

        findViewById<MediumEditView>(R.id.edit_keyword).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?,
                                        actionId: Int,
                                        event: KeyEvent?): Boolean {
                // Only the keyboard's search action is handled. Returning false for other actions
                // or empty trimmed input leaves the event unconsumed; true marks it handled after
                // the search starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val searchedit = findViewById<MediumEditView>(R.id.edit_keyword)
                        .getText().toString().trim()
                    if (searchedit.length == 0) {
                        showToast("请输入搜索内容")
                        return false
                    }
                    // Hides the keyboard before navigating so it is not left open over the next
                    // screen.
                    onHideSoftInput(findViewById<MediumEditView>(R.id.edit_keyword))
                    Jump(searchedit)
                    return true
                }
                return false
            }
        })
        findViewById<MediumTextView>(R.id.text_clear).setOnClickListener {
            // An empty history means there is nothing to clear, so no dialog is shown.
            if (mDataList!!.size == 0) {
                return@setOnClickListener
            }
            showClearDialog()
        }
    }

    override fun initData() {
        // The list is created only once, so a repeated initData reuses it rather than replacing
        // the reference.
        if (mDataList == null) {
            mDataList = ArrayList()
        }
        showLoading("")
        loadSearchHistoryAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 matches the request code in Jump. Any result code triggers the reload, including a
        // plain back press.
        if (requestCode == 8888) {
            showLoading("")
            loadSearchHistoryAction()
        }
    }

    /**
     * Every search path ends here. The keyword travels under "keyWords", the key that
     * MallSearchGoodsAct.getKeywords reads.
     */
    fun Jump(keyWords: String) {
        val bundle = Bundle()
        bundle.putString("keyWords", keyWords)
        onIntentForResult(MallSearchGoodsAct::class.java, bundle, 8888)
    }

    private fun showClearDialog() {
        TipsDialog(context,
            object : TipsDialog.OnClick {
                override fun click(view: View?) {
                    // Only the confirm button starts the clear request; any other click id does
                    // nothing here.
                    when (view!!.id) {
                        R.id.tv_confirm -> clearHistoryAction()
                    }
                }
            }).apply {
            show()
            setTipsTitle("温馨提示")
            setTips("确定要清空最近搜索吗？")
            setConfirmText("确定", Color.parseColor("#2679C5"))
            setCancelText("取消", Color.parseColor("#131313"))
        }
    }

    private fun showHistory() {
        // Removes all existing chips first so repeated loads rebuild the row instead of appending
        // duplicates.
        findViewById<FlexboxLayout>(R.id.hisSearch).removeAllViews()
        val len = mDataList!!.size
        for (i in 0 until len) {
            val jsonObj = mDataList!![i]
            // optString returns an empty string when "title" is missing, so that chip shows no
            // text.
            val obj = jsonObj.optString("title")
            val itemView =
                LayoutInflater.from(this).inflate(R.layout.item_search, null)
            val textview = itemView.findViewById<TextView>(R.id.text_search_name)
            textview.text = obj
            textview.tag = i
            // Each chip captures its own title, so tapping it searches for exactly that keyword.
            textview.setOnClickListener { Jump(obj) }
            findViewById<FlexboxLayout>(R.id.hisSearch).addView(itemView)
        }
    }

    /**
     * Posts token and uid. Only code 200 replaces mDataList with the "data" array and redraws; any
     * other code, and any error, leaves the list and chips unchanged.
     */
    private fun loadSearchHistoryAction() {
        val params = HttpParams()
        params.put("token", token)
        params.put("uid", uid)
        onPostRequestAction(HttpUrls.SEARCH_HISTORY_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if (jsonObject!!.optInt("code") == 200) {
                    val jsonArray = jsonObject.optJSONArray("data")
                    mDataList!!.clear()
                    val len = jsonArray.length()
                    for (i in 0 until len) {
                        mDataList!!.add(jsonArray.optJSONObject(i))
                    }
                    showHistory()
                }
            }

            override fun onRequestError(jsonObject: JSONObject?) {}
            override fun onRequestFinish() {

            }
        })
    }

    fun clearHistoryAction() {
        showLoading("")
        val params = HttpParams()
        params.put("token", token)
        params.put("uid", uid)
        onPostRequestAction(HttpUrls.SEARCH_CLEAR_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The server message is shown whatever the code is.
                showToast(msg)
                if (jsonObject!!.optInt("code") == 200) {
                    // On success the list and chips are cleared locally without reloading from the
                    // server.
                    mDataList!!.clear()
                    findViewById<FlexboxLayout>(R.id.hisSearch).removeAllViews()
                }
            }

            override fun onRequestError(jsonObject: JSONObject?) {}
            override fun onRequestFinish() {

            }
        })
    }
}
