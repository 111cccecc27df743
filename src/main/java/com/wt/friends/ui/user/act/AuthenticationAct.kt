/*
 * Shows the user's real-name verification status and lets an unverified user submit a name and ID
 * number. initData loads the profile from USER_INDEX_URL and switches to the verified or
 * unverified layout depending on whether id_number is empty. Tapping the row opens
 * EditCardIdDialog only while isCertified is false. A confirmed dialog posts the values to
 * USER_EDIT_URL, and on success the verified layout shows those values masked by hideName and
 * hideCardId.
 */
package com.wt.friends.ui.user.act

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.weight.font.MediumTextView
import com.wt.friends.R
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.utils.dialog.EditCardIdDialog
import org.json.JSONObject

/**
 * 实名认证页面
 */
class AuthenticationAct:ProAct() {
    /**
     * Set only by the two layout methods; it stays false until the profile request returns, so a
     * tap before then still opens the dialog.
     */
    private var isCertified = false

    override fun getLayoutId(): Int {
        return R.layout.act_authentication
    }

    override fun initView() {
        setTitle("实名认证")
        setBackText("返回",Color.parseColor("#1A1D2C"))
        setStatusBarColor(Color.parseColor("#F2F3F5"), true)

    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.certified_layout).setOnClickListener {
            if ( !isCertified ){
                showCertifiedDialog()
            }
        }

    }

    override fun initData() {
        loadUserInfoAction()
    }

    /**
     * Besides switching views, this sets isCertified so later taps on the row are ignored; the
     * name and ID number appear only in masked form.
     */
    private fun showCertifiedView(name: String, cardId: String){
        isCertified = true
        findViewById<ImageView>(R.id.img_certified).visibility = View.VISIBLE
        findViewById<MediumTextView>(R.id.text_status).text = "已认证"
        findViewById<MediumTextView>(R.id.text_status).setTextColor(Color.parseColor("#3EBCAA"))
        findViewById<ImageView>(R.id.img_right).visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_info_title).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.certified_info_layout).visibility = View.VISIBLE
        findViewById<MediumTextView>(R.id.text_name).text = hideName(name)
        findViewById<MediumTextView>(R.id.text_id_number).text = hideCardId(cardId)
    }

    private fun showVertifiedNotView(){
        isCertified = false
        findViewById<ImageView>(R.id.img_certified).visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_status).text = "去认证"
        findViewById<MediumTextView>(R.id.text_status).setTextColor(Color.parseColor("#999999"))
        findViewById<ImageView>(R.id.img_right).visibility = View.VISIBLE
        findViewById<MediumTextView>(R.id.text_info_title).visibility = View.GONE
        findViewById<LinearLayout>(R.id.certified_info_layout).visibility = View.GONE
    }

    private fun showCertifiedDialog(){
        val cardIdDialog = EditCardIdDialog(context, object : EditCardIdDialog.OnClick {
            override fun click(view: View?, name:String, idNumber: String) {
                // Only the confirm button is handled, and only when both fields are non-empty;
                // otherwise the click does nothing here.
                when (view!!.id) {
                    R.id.tv_confirm  -> {
                        if (name.isNotEmpty() && idNumber.isNotEmpty()){
                            editUserInfoAction(name,idNumber)
                        }
                    }
                }
            }
        })

        cardIdDialog.show()
        cardIdDialog.setTipsTitle("姓名及身份证号")
        cardIdDialog.setEditNameHint("请输入您的姓名")
        cardIdDialog.setEditCardIDHint("请输入您的身份证号")
    }

    /**
     * 隐藏身份证号码
     * @param cardId
     * @return
     */
    fun hideCardId(cardId: String): String {
        // Keeps the first three characters and the last two (indices greater than length - 3) and
        // masks everything between: an 18-character ID keeps indices 0-2 and 16-17 and shows 13
        // asterisks. Strings of five characters or fewer come back unmasked, and an empty string
        // returns empty.
        var tempIDCard = ""
        if (cardId.isNotEmpty()) {
            for (i in cardId.indices) {
                tempIDCard += if (i < 3 || i > cardId.length - 3) {
                    cardId[i].toString() + ""
                } else {
                    "*"
                }
            }
        }
        return tempIDCard
    }

    /**
     * 隐藏姓名
     * @param name
     * @return
     */
    fun hideName(name: String): String {
        // One character becomes "*", two characters keep only the second ("AB" gives "*B"), and
        // longer names keep the first and last characters with every middle one masked ("ABCD"
        // gives "A**D"); an empty name returns an empty string.
        var tempId = ""
        if (name.isNotEmpty()) {
            if (name.length == 1){
                return "*"
            } else if(name.length == 2){
                return "*" + name[1]

            } else {
                for (i in name.indices) {
                    tempId += if (i == 0 || i == name.length - 1 ) {
                        name[i].toString() + ""
                    } else {
                        "*"
                    }
                }
            }

        }
        return tempId
    }

    private fun editUserInfoAction(name: String ,idNumber:String){
        showLoading("")
        val params = HttpParams()
        params.put("uid",uid)
        params.put("token",token)
        params.put("type",1)
        params.put("name",name)
        params.put("id_number",idNumber)
        onPostRequestAction(HttpUrls.USER_EDIT_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // The screen is updated from the values the user entered, not from the response
                // body.
                showCertifiedView(name,idNumber)
            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

    private fun loadUserInfoAction(){
        val params = HttpParams()
        params.put("uid",uid)
        params.put("token",token)
        onPostRequestAction(HttpUrls.USER_INDEX_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                // getJSONObject throws if data is missing, and the !! throws if data has no
                // userinfo object.
                val userInfo = jsonObject!!.getJSONObject("data").optJSONObject("userinfo")!!
                val idNumber = userInfo.getString("id_number")
                val name = userInfo.getString("name")
                // An empty id_number is treated as not yet verified; any other value counts as
                // verified.
                if ( idNumber.isNullOrEmpty()){
                    showVertifiedNotView()
                } else {
                    showCertifiedView(name,idNumber)
                }

            }

            override fun onRequestError(response: JSONObject?) {

            }

            override fun onRequestFinish() {

            }
        })
    }

}
