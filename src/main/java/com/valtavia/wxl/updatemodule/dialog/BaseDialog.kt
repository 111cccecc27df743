package com.valtavia.wxl.updatemodule.dialog

/** The update module's dialogs stand on the library's BaseDialog. */
typealias BaseDialog = com.valtavia.library.utils.dialog.BaseDialog
