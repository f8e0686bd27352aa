/*
 * Runs submitted tasks one at a time, in submission order, on a single worker thread. It keeps a
 * reference to that thread so its priority can be changed after it starts. Core and maximum size
 * are both 1 with an unbounded queue, so extra tasks wait rather than start new threads.
 * SSNetworkThreadExecutor is a shared instance that refuses shutdown().
 */
package kr.co.sysavan.sscore

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic

open class SSOneThreadExecutor : ThreadPoolExecutor {
    constructor() : super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE.toLong(), TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()) {
        setThreadFactory(object:ThreadFactory {
            private val count = AtomicInteger(1)
            override fun newThread(r: Runnable): Thread {
                // Each new worker overwrites thread. The pool creates another worker only after
                // the previous one has ended, for example after a task throws.
                thread = Thread(r, "SSOneThreadExecutor #" + count.getAndIncrement())
                thread.priority = priority
                return thread
            }
        })
    }

    constructor(executorName: String) : super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE.toLong(), TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()) {
        initThreadFactory(executorName)
    }

    private fun initThreadFactory(executorName: String) {
        setThreadFactory { r ->
            thread = Thread(r, executorName)
            thread.priority = priority
            thread
        }
    }

    lateinit var thread: Thread // Thread object
    private var priority = 5 // NORM_PRIORITY

    /**
     * Before the first task no thread exists, so the value is only stored and applied by the
     * factory. Values outside 1..10 make Thread.setPriority throw.
     */
    fun setThreadPriority(prior: Int) {
        priority = prior
        if (this::thread.isInitialized) {
            thread.priority = priority
        }
    }

    object SSNetworkThreadExecutor : SSOneThreadExecutor("SSNetworkThreadExecutor") {
        override fun shutdown() {
            throw IllegalStateException("Don't call SSNetworkThreadExecutor.shutdown()")
        }
        @JvmStatic
        fun inst() = this
    }

    companion object {
        // Sets the number of threads to the same value,
        // This becomes a fixed-size pool.
        private const val CORE_POOL_SIZE = 1
        private const val MAXIMUM_POOL_SIZE = 1
        // Sets the amount of time an idle thread waits before terminating
        private const val KEEP_ALIVE = 10
    }
}
