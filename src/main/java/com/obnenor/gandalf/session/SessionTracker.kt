package com.obnenor.gandalf.session

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * A session starts at start() and whenever the app comes back to the foreground after it, and
 * ends when the app goes to the background. The latest state is replayed to a new subscriber.
 */
object SessionTracker {

    private var application: Application? = null
    private var startedActivities = 0
    private var isStarted = false
    private var state = BehaviorSubject.create<Boolean>()

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (startedActivities++ == 0) emit(true)
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            if (startedActivities == 0) emit(false)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Watches the activities of this application; a new application starts a new history.
     */
    fun init(application: Application) {
        if (this.application === application) return
        this.application?.unregisterActivityLifecycleCallbacks(callbacks)
        this.application = application
        startedActivities = 0
        isStarted = false
        state = BehaviorSubject.create()
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        emit(true)
    }

    private fun emit(isSessionStarted: Boolean) {
        if (isStarted && state.value != isSessionStarted) state.onNext(isSessionStarted)
    }

    fun observeSessionStateChange(): Observable<Boolean> = state
}
