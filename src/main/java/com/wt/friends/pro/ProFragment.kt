/*
 * Base fragment that forwards session queries, HTTP requests, login prompts and fragment
 * replacement to its host activity. Most helpers cast the context to ProAct, so they only work
 * while the fragment is attached to a ProAct. It implements the XXPermissions callback so that
 * subclasses receive permission results, and it cancels requests through the host when it is
 * destroyed.
 */
package com.wt.friends.pro

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.base.BaseFragment

abstract class ProFragment : BaseFragment(), OnPermissionCallback {

    fun isLogin(): Boolean {
        return (context as ProAct).isLogin()
    }

    fun getUid(): String? {
        return (context as ProAct).getUid()
    }

    fun getToken(): String? {
        return (context as ProAct).getToken()
    }

    /**
     * The session values are also read in the property form (isLogin, uid, token).
     */
    val isLogin: Boolean
        /**
         * The explicit JVM names keep these property getters from clashing with the isLogin(),
         * getUid() and getToken() functions, which would otherwise compile to the same signatures.
         */
        @JvmName("isLoginProperty") get() = isLogin()

    val uid: String?
        @JvmName("getUidProperty") get() = getUid()

    val token: String?
        @JvmName("getTokenProperty") get() = getToken()

    fun setNickName(nickName: String) {
        (context as ProAct).setNickName(nickName)
    }

    fun isHasPermissions(permissions: Array<String>): Boolean {
        return XXPermissions.isGranted(context, permissions)
    }

    fun hasRequestPermissions(permissions: Array<String>) {
        // Results arrive in this fragment's OnPermissionCallback methods, which the subclasses
        // implement.
        XXPermissions.with(this).permission(permissions).request(this)
    }

    fun showLoginDialog() {
        (context as ProAct).showLoginDialog()
    }

    open fun onGetRequestAction(url: String, params: HttpParams, callback: IRequestCallback?) {
        (context as ProAct).onGetRequestAction(url, params, callback)
    }

    open fun onPostRequestAction(url: String, params: HttpParams, callback: IRequestCallback?) {
        (context as ProAct).onPostRequestAction(url, params, callback)
    }

    open fun onPostRequest2JsonAction(
        url: String,
        params: Map<String, Any>,
        callback: IRequestCallback?
    ) {
        (context as ProAct).onPostRequest2JsonAction(url, params, callback)
    }

    open fun onRequestUploadFileAction(
        url: String,
        filePath: String,
        callback: IRequestCallback
    ) {
        (context as ProAct).onRequestUploadFileAction(url, filePath, callback)
    }

    fun replaceContainerFragement(layout: Int, fragment: BaseFragment) {
        (context as ProAct).replaceContainerFragement(layout, fragment)
    }

    open fun onCancelRequest() {
        (context as ProAct).onCancelRequest()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests are cancelled through the host's onCancelRequest after the base teardown has
        // run.
        onCancelRequest()
    }
}
