/*
 * Counts sessions into GeneralStorage, but only once start has been called. init joins
 * session-start events with a one-shot start signal through combineLatest, which emits nothing
 * until both sides have emitted; from then on each true session-state emission raises both the
 * global and the per-version counter by one.
 */
package com.obnenor.gandalf.session

import com.obnenor.gandalf.core.GeneralStorage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

internal class SessionCounter(private val storage: GeneralStorage,
                              private val sessionTracker: SessionTracker) {

    private var isStarted = false
    private val startSubject: PublishSubject<Boolean> = PublishSubject.create()

    init {
        init()
    }

    private fun init() {
        Observable
                .combineLatest(observeSessionStart(), startSubject,
                        BiFunction<Boolean, Boolean, Pair<Boolean, Boolean>> { sessionStarted, started ->
                            Pair(sessionStarted, started)
                        })
                .subscribe { increaseSession() }
    }

    fun start() {
        // Repeated calls are ignored; the first one counts a session that began earlier, because
        // combineLatest pairs it with the last session start.
        if (isStarted) return
        isStarted = true
        startSubject.onNext(true)
    }

    private fun observeSessionStart(): Observable<Boolean> {
        return sessionTracker.observeSessionStateChange().filter { it }
    }

    private fun increaseSession() {
        if (isStarted) {
            storage.globalSessionCounter++
            storage.sessionsPerVersion++
        }
    }

    fun getVersionSpecificCounter(): Int = storage.sessionsPerVersion
}
