package com.obnenor.gandalf.counter

/**
 * Counts the impressions of a name in this session and in all.
 */
class ImpressionCounter(storage: CounterStorage) : Counter<CounterType>(storage) {

    override fun incrementAll(event: String) {
        increment(CounterType.SESSION_IMPRESSIONS, event)
        increment(CounterType.IMPRESSIONS, event)
    }
}
