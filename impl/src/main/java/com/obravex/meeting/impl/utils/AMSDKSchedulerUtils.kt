/*
 * Runs blocks on RxJava schedulers, either the Android main thread or the io pool, after an
 * optional delay, and returns a handle that can cancel them. Each block is wrapped in an AMSDKTask
 * and handed to scheduleDirect. The returned Disposable is stored on the task, so cancel can both
 * set the flag and drop the pending run.
 */
package com.obravex.meeting.impl.utils

import android.os.Looper

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

object AMSDKSchedulerUtils {

    /**
     * A scheduled block. isCanceled turns true only through cancel(), not when the block has run.
     */
    class AMSDKTask internal constructor(private val block: () -> Unit) : Runnable {
        @Volatile
        var isCanceled = false
            private set

        @Volatile
        internal var disposable: Disposable? = null

        fun cancel() {
            isCanceled = true
            // The flag makes run skip the block even when dispose comes too late to stop the
            // scheduled run.
            disposable?.dispose()
        }

        override fun run() {
            if (!isCanceled) {
                block()
            }
        }
    }

    /**
     * Runs the block on the Android main looper, posted even when called on the main thread.
     */
    fun scheduleMain(block: () -> Unit): AMSDKTask {
        // A delay of 0 still goes through the scheduler, so the block never runs inside this call.
        return scheduleMain(block, 0)
    }

    fun scheduleMain(block: () -> Unit, delayMs: Long): AMSDKTask {
        return schedule(AndroidSchedulers.mainThread(), block, delayMs)
    }

    fun scheduleIo(block: () -> Unit, delayMs: Long): AMSDKTask {
        return schedule(Schedulers.io(), block, delayMs)
    }

    fun isInMainThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }

    private fun schedule(scheduler: Scheduler, block: () -> Unit, delayMs: Long): AMSDKTask {
        val task = AMSDKTask(block)
        // The disposable is stored only after scheduleDirect returns, so a cancel before that only
        // sets the flag and relies on run checking it.
        task.disposable = scheduler.scheduleDirect(task, delayMs, TimeUnit.MILLISECONDS)
        return task
    }
}
