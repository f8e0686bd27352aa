/*
 * Tracks which activity the app most recently created, started or resumed, by registering one
 * Application.ActivityLifecycleCallbacks object on the application through initialize. Each of
 * those three callbacks stores the activity in a weak reference and publishes its class on a
 * StateFlow, while pause, stop and destroy only log. Callers read currentActivity, its
 * LifecycleOwner view, or the class flow. Foreground state comes from the process-wide lifecycle
 * instead. Nothing is tracked until initialize has run.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SSActivityLifeCycle {
    private val initializeFlag = SSInitializeFlag()

    private val logger by lazy { SSLogger.getLogger { } }

    /**
     * Starts at null and keeps the class of the last activity set; StateFlow drops values equal to
     * the current one, so resuming another instance of the same activity class emits nothing new.
     */
    private val _currentActivityClassFlow: MutableStateFlow<Class<*>?> = MutableStateFlow(null)
    val currentActivityClassFlow: StateFlow<Class<*>?> = _currentActivityClassFlow.asStateFlow()

    private val activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {
        // Held weakly so this singleton does not keep an activity alive; it is not cleared on
        // pause, stop or destroy, so it reads null only once the activity has been collected.
        var currentActivity = WeakReference<Activity>(null)

        fun Activity.shortClassName(): String {
            return this::class.java.name.substringAfterLast(".")
        }

        // The reference and the flow are updated together, so whichever activity last reached
        // create, start or resume is current for both.
        fun setCurrentActivity(activity: Activity) {
            currentActivity = WeakReference(activity)
            _currentActivityClassFlow.value = activity::class.java
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            setCurrentActivity(activity)
            logger.verbose("${activity.shortClassName()} - onCreated")
        }

        override fun onActivityStarted(activity: Activity) {
            logger.verbose("${activity.shortClassName()} - onStarted")
            setCurrentActivity(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            logger.verbose("${activity.shortClassName()} - onResumed")
            setCurrentActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            logger.verbose("${activity.shortClassName()} - onPaused")
        }

        override fun onActivityStopped(activity: Activity) {
            logger.verbose("${activity.shortClassName()} - onStopped")
        }

        override fun onActivityDestroyed(activity: Activity) {
            logger.verbose("${activity.shortClassName()} - onDestroyed")
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

    }

    /**
     * Registration runs inside initializeFlag.initializeOnce and is reached from
     * SSCore.initialize; an activity already running before this sees no tracking until its next
     * start or resume.
     */
    internal fun initialize(app: Application) {
        initializeFlag.initializeOnce {
            app.registerActivityLifecycleCallbacks(activityLifecycleCallback)
        }
    }

    /**
     * @return if Application on Foreground, true
     */
    fun isOnForeground(): Boolean {
        // Reads the process-wide lifecycle, so it reflects whether any activity is started,
        // independent of which activity this object holds.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    /**
     * @return the most recently created, started or resumed activity, if it is still alive
     */
    val currentActivity: Activity?
        get() = activityLifecycleCallback.currentActivity.get()

    /**
     * 현재 Activity가 LifecycleOwner이면 해당 LifecycleOwner를 반환하고
     * 그렇지 않으면 null을 반환합니다.
     */
    fun getCurrentLifecycleOwner(): LifecycleOwner? = currentActivity as? LifecycleOwner

}
