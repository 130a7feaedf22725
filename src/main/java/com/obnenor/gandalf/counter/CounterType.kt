package com.obnenor.gandalf.counter

/**
 * key is the counter's part of a CounterStorage key.
 */
enum class CounterType(val key: String) {
    SESSION_IMPRESSIONS("session_impressions"),
    IMPRESSIONS("total_impressions"),
    CLICKS("total_clicks")
}
