/*
 * Plain configuration holders passed to SyremexLib.initialize, which reads layoutType() to keep
 * the keys of a Custom layout.
 */
package co.quavinia.syremex.lib.api

import co.quavinia.syremex.lib.model.LayoutType

/**
 * What the SDK is initialized with: the licence to activate and the language settings.
 */
class LibraryConfiguration(
    val license: LicenseConfiguration,
    val language: LanguageConfiguration
)

/**
 * The licence key and secret issued for the app.
 */
interface LicenseConfiguration {
    fun licenseKey(): String
    fun licenseSecret(): String
}

fun interface LanguageConfiguration {
    fun layoutType(): LayoutType
}
