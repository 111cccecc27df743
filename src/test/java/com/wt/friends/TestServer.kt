package com.wt.friends

import android.os.Looper
import friendserver.FriendServer
import org.robolectric.Shadows.shadowOf

/**
 * The server replacement for the tests: started once, on a free port of this machine, and the
 * app pointed at it (friends.ip) before HttpUrls is first read.
 */
object TestServer {

    val server: FriendServer by lazy {
        val started = FriendServer.start(0)
        System.setProperty("friends.ip", started.base())
        started
    }

    /** Starts the server if needed and empties its data. */
    fun fresh(): FriendServer {
        server.store().reset()
        return server
    }

    /** Runs the main looper until the condition holds (answers arrive on OkHttp's threads). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }
}
