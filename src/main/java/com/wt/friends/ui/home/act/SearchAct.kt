/*
 * Shows the user's recent search history as tappable entries and sends a keyword on to a result
 * screen chosen by the "type" extra. The history is fetched from the server on every onResume,
 * kept in mDataList and drawn into hisSearch. Tapping a history entry, pressing the search text or
 * using the keyboard's search action all end in Jump. Clearing asks for confirmation first, then
 * posts a clear request and empties the list and its views only when the server answers code 200.
 */
package com.wt.friends.ui.home.act

import android.content.Intent
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.lzy.okgo.model.HttpParams
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.dialog.TipsDialog

import kotlinx.android.synthetic.main.act_search.*

import org.json.JSONObject

class SearchAct :ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_search
    }

    /**
     * History entries from the server, each a JSON object whose "title" is displayed; created in
     * initData and refilled on each history fetch.
     */
    var mDataList: ArrayList<JSONObject>?= null

    /**
     * Selects the result screen in Jump: 1 main search, 2 SearchQuanAct, 3 activity search, 4
     * dynamic search, 5 user search; it is 0 when the extra is absent.
     */
    var type = 0

    override fun initView() {
        setLineVisible(View.GONE)
        setToolBarColor(Color.parseColor("#f2f3f5"))
        setToolBarVisible(false)
        // The toolbar is hidden, so this top padding keeps the content below the status bar.
        parent_layout.setPadding(0,getStatusBarHeight(),0,0)
    }

    override fun initListener() {

        text_search.setOnClickListener {
            // Unlike the keyboard path below, this text is not trimmed, so only an exactly empty
            // field is rejected here.
            val keyword = edit_keyword.text.toString()
            if(keyword == ""){
                showToast("请输入搜索内容")
                return@setOnClickListener
            }
            Jump(keyword)
        }

        edit_keyword.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME search action is handled; returning true consumes it, while false
                // on empty input or other actions leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val searchText =  edit_keyword.text.toString().trim()   //获取edittext 关键字
                    if (searchText.isEmpty()){                           //判断是否为空
                        showToast("请输入搜索内容")
                        return false
                    }else{
                        onHideSoftInput(edit_keyword)                      //收起键盘
                        Jump(searchText)                                   //关键词
                    }
                    return true
                }
                return false
            }
        })

        text_clear.setOnClickListener {
            // With no history loaded there is nothing to clear, so no dialog is shown.
            if(mDataList!!.size == 0){
                return@setOnClickListener
            }
            showClearDialog()
        }
    }

    override fun initData() {
        type = intent.getIntExtra("type",0)
        // The list is created only once, so any later call keeps the same instance that
        // showHistory and the callbacks read.
        if(mDataList == null){
            mDataList = ArrayList()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume refreshes the history each time this screen comes back into
        // view.
        getHistory()
    }

    fun Jump(keyWords: String) {
        val intent = Intent()
        // The target screen reads this "keyWords" extra; SearchActivityAct takes it as its initial
        // keyword.
        intent.putExtra("keyWords",keyWords)
        if(type == 1){
            intent.setClass(this,MainSearchAct::class.java)
        }else if(type == 5){
            intent.setClass(this,SearchUserAct::class.java)
        }else if(type == 3){
            intent.setClass(this,SearchActivityAct::class.java)
        }else if(type == 2){
            intent.setClass(this,SearchQuanAct::class.java)
        }else if(type == 4){
            intent.setClass(this,SearchDynamicAct::class.java)
        }
        startActivity(intent)
    }

    private fun showClearDialog() {
        val dialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View?) {
                // Only the confirm button starts the clear request; any other button does nothing
                // here.
                if(view!!.id == R.id.tv_confirm){
                    //执行清空操作
                    postClear()
                }
            }
        })
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("确定要清空最近搜索吗？")
        dialog.setConfirmText("确定", Color.parseColor("#2679C5"))
        dialog.setCancelText("取消", Color.parseColor("#131313"))
    }

    private fun showHistory(){
        // All entry views are rebuilt from scratch, so repeated fetches do not pile up duplicate
        // entries.
        hisSearch.removeAllViews()
        for(i in 0 until mDataList!!.size){
            val     obj  = mDataList!![i]
            val     name = obj.optString("title")
            val     view = LayoutInflater.from(this).inflate(R.layout.item_search, null)
            val     view_search_name = view.findViewById<TextView>(R.id.text_search_name)
            view_search_name.text = name
            view_search_name.tag = i
            // The handler captures this entry's title directly, so the index stored in the tag is
            // not needed to find it.
            view_search_name.setOnClickListener {
                Jump(name)
            }
            hisSearch.addView(view)
        }
    }

    fun postClear(){
       showLoading("")
        val HttpParam = HttpParams()
        HttpParam.put("token", token)
        HttpParam.put("uid", uid)
        onPostRequestAction(HttpUrls.SEARCH_CLEAR_URL, HttpParam,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?){
              showToast(msg)
                // The server message is shown either way, but the local list and views are cleared
                // only on code 200.
                if(jsonObject!!.optInt("code") == 200){
                    mDataList!!.clear()
                    hisSearch.removeAllViews()
                }
            }

            override fun onRequestError(response: JSONObject?){   }

            override fun onRequestFinish(){   }
        })
    }

    fun getHistory(){
        val HttpParam = HttpParams()
        HttpParam.put("token", token)
        HttpParam.put("uid", uid)
        onPostRequestAction(HttpUrls.SEARCH_HISTORY_URL, HttpParam,object : IRequestCallback{
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                if(jsonObject!!.optInt("code") == 200){
                    val data = jsonObject.optJSONArray("data")
                    // Old entries are dropped before adding, so the list mirrors the response; for
                    // example, 3 returned items give exactly 3 views.
                    mDataList!!.clear()
                    for(i in 0 until data.length()){
                        mDataList!!.add(data.optJSONObject(i))
                    }
                    showHistory()
                }
            }

            override fun onRequestError(response: JSONObject?) {   }

            override fun onRequestFinish() {    }
        })
    }
}
