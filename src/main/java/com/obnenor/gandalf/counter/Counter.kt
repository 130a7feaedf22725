/*
 * Abstract base that reads and updates per-event counters through CounterStorage, keyed by the
 * counter type's key; subclasses decide which counters incrementAll bumps.
 */
package com.obnenor.gandalf.counter

abstract class Counter<T : CounterType>(protected val storage: CounterStorage) {

    abstract fun incrementAll(event: String)

    /**
     * An unset counter reads 0, so the first call stores 1.
     */
    fun increment(counter: T, event: String) {
        val count = value(event, counter)
        storage.setCounter(event, counter.key, count + 1)
    }

    fun value(event: String, counter: T): Int {
        return storage.getCounter(event, counter.key)
    }

    fun reset(counter: T, event: String) {
        storage.reset(event, counter.key)
    }

    fun resetAll(counter: T) {
        storage.resetAll(counter.key)
    }
}
