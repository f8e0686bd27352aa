package kr.co.sysavan.sscore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps at most one pending action: a new launch cancels the action still waiting for its delay,
 * so a burst of calls runs only the last one (throttle).
 */
class SSPendingSingleActor(private val scope: CoroutineScope) {
    private var pending: Job? = null

    @Synchronized
    fun launch(delayedTimeMillis: Long, action: suspend () -> Unit): Job {
        pending?.cancel()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(delayedTimeMillis)
            // Once the action runs it is no longer pending, and a later launch leaves it alone.
            synchronized(this@SSPendingSingleActor) {
                if (pending === coroutineContext[Job]) pending = null
            }
            action()
        }
        pending = job
        job.start()
        return job
    }
}
