/*
 * Thread pool that by default runs up to three tasks at once. Its threads are given priority 4,
 * one below normal.
 */
package kr.co.sysavan.sscore

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SSThreadExecutor @JvmOverloads constructor(
        coreN: Int = CORE_POOL_SIZE,
        maxN: Int = MAXIMUM_POOL_SIZE,
        keepAliveMs: Long = KEEP_ALIVE)
    : ThreadPoolExecutor(coreN, maxN, keepAliveMs,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue<Runnable>(),
        DefThreadFactory()
) {
    /**
     * count lives in the companion object, so thread numbering continues across all executors
     * instead of restarting at 1 for each.
     */
    private class DefThreadFactory(private val name: String = "SSThreadExecutor") : ThreadFactory {
        companion object {
            private val count = AtomicInteger(1)
        }
        override fun newThread(r: Runnable): Thread {
            val new = Thread(r, name + " #" + count.getAndIncrement())
            new.priority = 4
            return new
        }
    }

    companion object {
        /**
         * With the unbounded queue, threads beyond coreN are never created, and KEEP_ALIVE applies
         * only to threads above the core size.
         */
        private const val CORE_POOL_SIZE = 3
        private const val MAXIMUM_POOL_SIZE = 3
        private const val KEEP_ALIVE: Long = 0
    }
}
