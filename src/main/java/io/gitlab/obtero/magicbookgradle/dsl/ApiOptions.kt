package io.gitlab.obtero.magicbookgradle.dsl

import org.gradle.api.provider.Property
import org.gradle.api.provider.ProviderFactory
import javax.inject.Inject

/**
 * The settings of the API jar.
 *
 * @see JavaExtension.withApiJar
 */
abstract class ApiOptions @Inject constructor(providers: ProviderFactory) {

    init {
        packageName.convention(providers.gradleProperty("mod_group").map { "$it.api" })
        version.convention(providers.gradleProperty("mod_version"))
    }

    /**
     * The package whose sources and classes go into the API jar, `<mod_group>.api` by default.
     */
    abstract val packageName: Property<String>

    /**
     * The version of the API jar, `mod_version` by default.
     */
    abstract val version: Property<String>
}
