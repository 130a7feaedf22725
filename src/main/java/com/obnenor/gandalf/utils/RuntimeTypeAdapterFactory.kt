/*
 * Aliases Gson's extras RuntimeTypeAdapterFactory so the models import it from this package.
 */
package com.obnenor.gandalf.utils

internal typealias RuntimeTypeAdapterFactory<T> = com.google.gson.typeadapters.RuntimeTypeAdapterFactory<T>
