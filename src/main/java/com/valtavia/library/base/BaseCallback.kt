package com.valtavia.library.base

import com.lzy.okgo.callback.StringCallback

/**
 * The string callback the app's requests hand to OkGo; the screens override onSuccess, onError
 * and onFinish.
 */
abstract class BaseCallback : StringCallback()
