/*
 * Joins part onto this path through File, using the platform separator.
 */
package com.obnenor.gandalf.utils

import java.io.File

internal fun String.appendPath(part: String): String = File(this, part).path
