/*
 * Lists the tasks returned for this fragment's type and sends the user to the screen that
 * completes each one. loadTaskListAction posts uid, token and the type read from the arguments. It
 * takes the array at data.task and passes it to SignTaskAdapter, switching to the empty layout
 * when that array is empty. The go button on each row dispatches on the item's complete_type. Most
 * targets are launched with request code 8888, and any result for that code triggers a fresh load.
 */
package com.wt.friends.ui.home.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.model.HttpParams
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.friends.R
import com.wt.friends.app.Apps
import com.wt.friends.http.HttpUrls
import com.wt.friends.pro.IRequestCallback
import com.wt.friends.pro.ProFragment
import com.wt.friends.ui.circle.act.CircleCreateAct
import com.wt.friends.ui.circle.act.DynamicReleaseAct
import com.wt.friends.ui.home.act.SignAct
import com.wt.friends.ui.home.adapter.SignTaskAdapter
import com.wt.friends.ui.message.act.FriendsAddAct
import com.wt.friends.ui.tab.TabAct
import com.wt.friends.ui.user.act.AuthenticationAct
import com.wt.friends.ui.user.act.UserDynamicAct
import com.wt.friends.ui.user.act.UserInfoAct
import com.wt.friends.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

/**
 * type is sent as the "type" parameter of every task-list request. It is kept in the arguments,
 * which the system hands back when it recreates the fragment through the no-argument constructor.
 */
class TaskFragment(type: Int) : ProFragment() {
    var mTaskAdapter: SignTaskAdapter? = null
    /**
     * Read from the arguments on every access rather than cached, so it reflects whatever bundle
     * the fragment currently holds.
     */
    private val mType: Int
        get() = requireArguments().getInt("type")

    /**
     * Defaults type to 0. The init block still runs, so the arguments bundle is created with type
     * 0.
     */
    constructor() : this(0)

    init {
        arguments = Bundle().apply { putInt("type", type) }
    }

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun initData() {
        showLoading("")
        loadTaskListAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is checked, not the result code. Returning from any screen
        // launched with 8888 reloads the list, including after backing out without finishing.
        if (requestCode == 8888) {
            loadTaskListAction()
        }
    }


    private fun initRefreshLayout() {
        // Load-more and pull-to-refresh are disabled, so reloads come only from initData and
        // onActivityResult.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableRefresh(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            Handler().postDelayed({

            }, 1000)
        }
    }


    private fun initRecyclerView() {
        // 19dp, 15dp and 12dp are converted to pixels. The 12dp value is used for both trailing
        // decoration arguments.
        val horizontalSpacing: Int = Apps.dp2px(19f)
        val verticalSpacing: Int = Apps.dp2px(15f)
        var paddingLeft: Int = Apps.dp2px(12f)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                horizontalSpacing,
                verticalSpacing,
                paddingLeft,
                paddingLeft
            )
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .setLayoutManager(LinearLayoutManager(getContext()))
        mTaskAdapter =
            SignTaskAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .setAdapter(mTaskAdapter)
        mTaskAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val item: JSONObject = mTaskAdapter!!.getItem(position)
            when (view.id) {
                R.id.text_go_finash -> {
                    val completeType = item.optInt("complete_type")
                    val type = item.optInt("type")

                    // complete_type is checked by two when blocks. The first handles 0 (sign-in)
                    // and the second handles 1 to 7. Any other value matches neither block, and
                    // the tap does nothing.
                    when (completeType) {
                        0 -> {//签到
                            onIntentForResult(SignAct::class.java, null, 8888)
                        }
                    }

                    when (completeType) {
                      1 -> {//发布动态
                          onIntentForResult(DynamicReleaseAct::class.java, null, 8888)
                      }
                      2 -> {
                          // complete_type 2 opens UserDynamicAct only when the item's type is 0.
                          // For example, complete_type 2 with type 1 opens nothing.
                          if (type == 0) {
                              onIntentForResult(UserDynamicAct::class.java, null, 8888)
                          }
                      }
                        3 -> {//添加好友
                            // Opened without a request code, so coming back from FriendsAddAct
                            // does not reload the task list.
                            onIntent(FriendsAddAct::class.java)
                        }
                        4 -> {
                            // Launched directly with startActivityForResult so the intent can
                            // carry the "position" extra of 2 while still returning under 8888.
                            val intent = Intent(activity, TabAct::class.java)
                            intent.putExtra("position", 2)
                            startActivityForResult(intent, 8888)
                        }
                        5 -> {
                            onIntentForResult(CircleCreateAct::class.java, null, 8888)
                        }
                        6 -> {
                            onIntentForResult(UserInfoAct::class.java, null, 8888)
                        }
                        7 -> {//实名认证
                            onIntentForResult(AuthenticationAct::class.java, null, 8888)
                        }
                    }


                }
            }
        }

    }


    private fun setTaskList(taskList: List<JSONObject>) {
        // The adapter data is replaced as a whole. An empty list hides the RecyclerView and shows
        // base_empty_layout, and a non-empty one reverses that.
        mTaskAdapter!!.data = taskList
        if (mTaskAdapter!!.data.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }


    private fun loadTaskListAction() {
        // Shows the loading indicator on every reload, including those triggered from
        // onActivityResult, not only the first.
        showLoading("")
        val params = HttpParams()
        params.put("uid", uid)
        params.put("token", token)
        params.put("type", mType)
        onPostRequestAction(
            HttpUrls.SIGN_TASK_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, jsonObject: JSONObject?) {
                    val taskList: MutableList<JSONObject> =
                        java.util.ArrayList<JSONObject>()
                    val di =
                        jsonObject!!.optJSONObject("data").optJSONArray("task")
                    val size: Int = di.length()
                    for (i in 0 until size) {
                        taskList.add(di.optJSONObject(i))
                    }
                    setTaskList(taskList)

                }

                override fun onRequestError(jsonObject: JSONObject?) {

                }

                override fun onRequestFinish() {

                }
            })
    }
}
