/*
 * Launch screen that gates entry on the stored agreement flag. Without the flag, the agreement
 * dialog must be answered; with it, the app moves straight to TabAct. A countdown skip control is
 * set to three seconds and hidden, and it is shown and restarted only after the launch-image
 * request finishes. Reaching zero or tapping the control calls onSkipAction, which stops the
 * countdown, opens TabAct and finishes this screen shortly after.
 */
package com.wt.friends.ui

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.wt.friends.R
import com.wt.friends.config.Configs
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.utils.dialog.AgreementDialog
import com.wt.friends.weight.CircleTextProgressbar
import org.json.JSONObject

class LauncherAct : ProAct() {
    override fun getLayoutId(): Int = R.layout.act_launcher

    override fun initView() {
        hideToolbar()
        findViewById<LinearLayout>(R.id.titleBar_layout).setPadding(
            0,
            getStatusBarHeight(),
            0,
            0
        )

        findViewById<CircleTextProgressbar>(R.id.tv_skip).setTimeMillis(3000);
        findViewById<CircleTextProgressbar>(R.id.tv_skip)
            .setText("3");
        findViewById<CircleTextProgressbar>(R.id.tv_skip)
            .setProgressColor(Color.parseColor("#F1692D"));
        findViewById<CircleTextProgressbar>(R.id.tv_skip).setInCircleColor(
            Color.parseColor("#70000000")
        );
        findViewById<CircleTextProgressbar>(R.id.tv_skip).setVisibility(View.GONE);
    }

    override fun initListener() {
        findViewById<CircleTextProgressbar>(R.id.tv_skip).setCountdownProgressListener(
            1,
            object :
                CircleTextProgressbar.OnCountdownProgressListener {
                override fun onProgress(what: Int, progress: Int) {
                    var curTime = 0;
                    if (progress > 0) {
                        // Converts progress into the seconds shown by integer division, e.g.
                        // progress 70 gives 70 / 33 + 1 = 3 and progress 10 gives 1. Zero shows 0
                        // and triggers the skip.
                        curTime = progress / 33 + 1;
                    }
                    findViewById<CircleTextProgressbar>(R.id.tv_skip).setText(curTime.toString());
                    if (progress == 0) {
                        onSkipAction();
                    }
                }
            })
        findViewById<CircleTextProgressbar>(R.id.tv_skip).setOnClickListener { onSkipAction() }
    }

    override fun initData() {
        val isAgreement = SPUtils.get(Configs.BaseKey.isAgreement, false) as Boolean
        if (!isAgreement) {
            showAgreementDialog()
        } else {
            onSkipAction()
        }
    }

    private fun onSkipAction() {
        findViewById<CircleTextProgressbar>(R.id.tv_skip).stop()
        onIntent(TabAct::class.java)
        // finish() is posted 500 ms later on this thread's looper instead of running at once, so
        // the launcher stays in place while TabAct starts.
        Handler().postDelayed({ finish() }, 500)
    }

    private fun showAgreementDialog() {
        val dialog = AgreementDialog(context, object : AgreementDialog.OnClick {
            override fun onRefuseClick() {
                // Refusing keeps the flag false and calls closeAllactivity, so the dialog shows
                // again on the next launch.
                SPUtils.put(Configs.BaseKey.isAgreement, false)
                closeAllactivity()
            }

            override fun onAgreeClick() {
                SPUtils.put(Configs.BaseKey.isAgreement, true)
                onSkipAction()
            }
        })
        // Neither a back press nor an outside touch dismisses the dialog, so one of its two
        // buttons must be pressed.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun loadLauncherImgAction() {
        showLoading("")
        val params = HttpParams()
        params.put("type", 1)

        // Posts type 1 to the auth info endpoint. On success a fixed image is loaded into
        // img_launcher, and onRequestFinish reveals and restarts the countdown.
        onPostRequestAction(
            HttpUrls.AUTH_INFO_URL, params, object : IRequestCallback {

                override fun onRequestSuccess(msg: String?, resObj: JSONObject) {
                    resObj.optString("data")

                    ImageUtil.getInstance().loadImage(
                        context,
                        findViewById<ImageView>(R.id.img_launcher),
                        "https://img2.baidu.com/it/u=3666853424,3213953428&fm=253&fmt=auto&app=138&f=JPEG?w=800&h=500"
                    )
                }

                override fun onRequestError(response: JSONObject?) {

                }

                override fun onRequestFinish() {
                    findViewById<CircleTextProgressbar>(R.id.tv_skip).setVisibility(View.VISIBLE);
                    findViewById<CircleTextProgressbar>(R.id.tv_skip).reStart()
                }

            })
    }

}
