package com.wt.friends.ui.live.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * 直播保活服务: keeps the process alive while the live screens run. No screen starts it; the live
 * list stops it when it closes.
 */
class KeepAliveService : Service() {

    companion object {
        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, KeepAliveService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
