/*
 * Parses a dotted version string into a list of integers and compares versions numerically.
 * Parsing strips whitespace, keeps the leading digits of each dot-separated component and drops
 * trailing zeros. compareSubversionNumbers then compares position by position, padding the shorter
 * list with zeros, and every comparison method and compareTo go through it.
 */
package com.obnenor.gandalf.utils

internal class VersionNumber(private val versionString: String) : Comparable<VersionNumber> {

    private val subversionNumbers = mutableListOf<Int>()

    init {
        initVersion()
    }

    private fun initVersion() {
        // All whitespace is removed first, so " 1 . 2 " reads as "1.2".
        val splitVersionComponents = versionString.replace("\\s".toRegex(), "").split(".")
        splitVersionComponents.forEach { element ->
            if (isNumeric(element)) {
                subversionNumbers.add(safeParseInt(element))
            } else {
                // Keep only the leading digits of a component such as "3beta"
                for (elementIndex in element.indices) {
                    if (!element[elementIndex].isDigit()) {
                        // A component with no leading digit, including an empty one, adds nothing,
                        // so "1.x.3" parses as [1, 3].
                        if (elementIndex > 0) {
                            val start = element.subSequence(0, elementIndex).toString()
                            subversionNumbers.add(safeParseInt(start))
                        }
                        break
                    }
                }
            }
        }
        // Strips trailing zeros, e.g. [1, 0, 0] becomes [1] and [0] becomes an empty list, so
        // equal versions always hold identical lists.
        while (subversionNumbers.isNotEmpty() && subversionNumbers.lastIndexOf(0) == subversionNumbers.size - 1) {
            subversionNumbers.removeAt(subversionNumbers.lastIndexOf(0))
        }
    }

    fun isEqual(otherVersion: String): Boolean = isEqual(VersionNumber(otherVersion))

    fun isEqual(otherVersion: VersionNumber): Boolean =
        compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) == 0

    fun isHigherThan(otherVersion: String): Boolean = isHigherThan(VersionNumber(otherVersion))

    fun isHigherThan(otherVersion: VersionNumber): Boolean =
        compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) > 0

    fun isLowerThan(otherVersion: String): Boolean = isLowerThan(VersionNumber(otherVersion))

    fun isLowerThan(otherVersion: VersionNumber): Boolean =
        compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) < 0

    fun isAtLeast(otherVersion: String): Boolean = isAtLeast(VersionNumber(otherVersion))

    fun isAtLeast(otherVersion: VersionNumber): Boolean =
        compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) >= 0

    fun isNotMore(otherVersion: String): Boolean = isNotMore(VersionNumber(otherVersion))

    fun isNotMore(otherVersion: VersionNumber): Boolean =
        compareSubversionNumbers(subversionNumbers, otherVersion.subversionNumbers) <= 0

    override fun compareTo(other: VersionNumber): Int =
        when {
            this.isEqual(other) -> 0
            this.isLowerThan(other) -> -1
            else -> 1
        }

    /**
     * Objects that are not a VersionNumber, and unequal versions, fall back to identity equality.
     */
    override fun equals(other: Any?): Boolean = if (other is VersionNumber && isEqual(other)) true else super.equals(other)

    override fun hashCode(): Int {
        // Consistent with equals, because equal versions share the same list once trailing zeros
        // are stripped.
        return 31 + subversionNumbers.hashCode()
    }

    /**
     * Returns the input as given, whitespace included.
     */
    override fun toString(): String = versionString
}

/**
 * Any character failing Character.isDigit, or an empty sequence, gives false.
 */
fun isNumeric(cs: CharSequence): Boolean {
    val length = cs.length
    if (length > 0) {
        for (i in 0 until length) {
            if (!Character.isDigit(cs[i])) {
                return false
            }
        }
        return true
    }
    return false
}

// Only the first 9 digits are parsed so the value always fits in an Int
fun safeParseInt(numbers: String): Int {
    // For example, "1234567890" becomes 123456789.
    if (numbers.length > 9) {
        return numbers.substring(0, 9).toInt()
    }
    return numbers.toInt()
}

// Missing trailing components count as 0
fun compareSubversionNumbers(subversionsA: List<Int>, subversionsB: List<Int>): Int {
    val sizeA = subversionsA.size
    val sizeB = subversionsB.size
    val maxSize = sizeA.coerceAtLeast(sizeB)
    // For example, [1, 2] against [1, 2, 1]: at index 2 the missing value 0 is below 1, so the
    // result is -1.
    for (i in 0 until maxSize) {
        val numberA = if (i < sizeA) subversionsA[i] else 0
        val numberB = if (i < sizeB) subversionsB[i] else 0
        if (numberA > numberB) {
            return 1
        }
        if (numberA < numberB) {
            return -1
        }
    }
    return 0
}
