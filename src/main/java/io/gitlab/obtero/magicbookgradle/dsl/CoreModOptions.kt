package io.gitlab.obtero.magicbookgradle.dsl

import org.gradle.api.provider.Property
import javax.inject.Inject

/**
 * The archive base name that the default refMap file name is built from.
 */
const val ARCHIVE_BASE_NAME = "magic_book"

/**
 * The settings of the CoreMod usage.
 *
 * @param coreModClass the classname path that the CoreMod file is in
 *
 * @see ModExtension.usesCoreMod
 */
abstract class CoreModOptions @Inject constructor(val coreModClass: String) {

    init {
        debug.convention(false)
        generateMixinConfiguration.convention(false)
    }

    /**
     * Logs the class loading of the Run tasks and saves the transformed classes.
     */
    abstract val debug: Property<Boolean>

    /**
     * Generates a Mixin configuration file for the package of the CoreMod class into the jar.
     */
    abstract val generateMixinConfiguration: Property<Boolean>

    abstract val refMapFileName: Property<String>

    abstract val mixinConfigurationFileName: Property<String>
}
