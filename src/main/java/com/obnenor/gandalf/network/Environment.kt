package com.obnenor.gandalf.network

/**
 * PROD's address is a placeholder: the product's server is not known here. LOCAL points at the
 * server stand-in on this machine, at the address that the system property "gandalf.local.url"
 * gives.
 */
enum class Environment(private val address: String?) {
    PROD("https://gandalf.invalid/api"),
    LOCAL(null);

    val baseUrl: String
        get() = address ?: System.getProperty(LOCAL_URL_PROPERTY, "http://localhost:8585")

    companion object {
        const val LOCAL_URL_PROPERTY = "gandalf.local.url"

        fun fromValue(value: String): Environment = values().firstOrNull { it.name == value } ?: PROD
    }
}
