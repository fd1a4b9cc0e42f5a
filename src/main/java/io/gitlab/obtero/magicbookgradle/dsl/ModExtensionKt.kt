@file:JvmName("ModExtensionKt")

package io.gitlab.obtero.magicbookgradle.dsl

import com.gtnewhorizons.retrofuturagradle.modutils.ModUtils
import com.gtnewhorizons.retrofuturagradle.util.Distribution

import io.gitlab.obtero.magicbookgradle.task.RunHotswapMinecraftTask
import io.gitlab.obtero.magicbookgradle.utils.configurations
import io.gitlab.obtero.magicbookgradle.utils.javaToolchains
import io.gitlab.obtero.magicbookgradle.utils.minecraft
import io.gitlab.obtero.magicbookgradle.utils.tasks

import org.gradle.api.Project
import org.gradle.jvm.tasks.Jar
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.jvm.toolchain.JvmVendorSpec
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.register
import org.gradle.kotlin.dsl.the
import org.gradle.kotlin.dsl.withType

/**
 * Manually enables the additional launch runs designed for Java 17.
 *
 * @see [ModExtension.enabledJava17RunTasks]
 */
fun Project.enableJava17RunTasks() {
    tasks {
        // Both run tasks share this one launcher provider. It resolves a JDK 17 toolchain whose
        // vendor matches "jetbrains".
        val jbr17Launcher = javaToolchains.launcherFor {
            languageVersion.set(JavaLanguageVersion.of(17))
            vendor.set(JvmVendorSpec.matching("jetbrains"))
        }

        // The Distribution value is passed to the task constructor. The names are fixed, so
        // registering them a second time in one project throws.
        register<RunHotswapMinecraftTask>("runClient17", Distribution.CLIENT).configure {
            javaLauncher.set(jbr17Launcher)
        }

        register<RunHotswapMinecraftTask>("runServer17", Distribution.DEDICATED_SERVER).configure {
            javaLauncher.set(jbr17Launcher)
        }
    }

    configurations {
        // maybeCreate reuses an existing configuration instead of failing on a duplicate.
        maybeCreate("java17Dependencies")
    }

    dependencies {
        "java17Dependencies"("com.github.GTNewHorizons:lwjgl3ify:2.1.5")
    }
}

/**
 * Modifies and exposes the implementation dependencies of the Mixin framework,
 * enabling the Mixin framework on the Minecraft 1.12 runtime Jar.
 *
 * @see [ModUtils]
 */
fun Project.enableMixin(options: MixinOptions): String {
    minecraft {
        // debug is read once, when this function runs. Later changes to it have no effect on the
        // JVM arguments.
        if (options.debug.get()) {
            extraRunJvmArguments.addAll(
                "-Dmixin.checks.interfaces=true",
                "-Dmixin.debug.export=true",
            )
        }
    }

    // The same spec string is added to both api and annotationProcessor, and is also returned to
    // the caller.
    val mixinSpec = the<ModUtils>().enableMixins("zone.rong:mixinbooter:10.6", options.refMap) as String

    // The mixin artifact is added non-transitively, so the processor libraries it needs are listed
    // here explicitly.
    dependencies {
        "annotationProcessor"("org.ow2.asm", "asm-debug-all", "5.2")
        "annotationProcessor"("com.google.guava", "guava", "30.0-jre")
        "annotationProcessor"("com.google.code.gson", "gson", "2.8.9")

        "api"(mixinSpec) {
            // Only the mixin artifact itself is added. Its own dependencies are not pulled onto
            // api.
            isTransitive = false
        }
        "annotationProcessor"(mixinSpec) {
            isTransitive = false
        }
    }

    return mixinSpec
}

/**
 * Assists developers in properly loading the CoreMod they wrote by modifying
 * minecraft's extraRunJvmArguments, and configuring the output MANIFEST for
 * its output JARs.
 *
 * That also means that we can usually register a mod project to the
 * CoreMod classloader without extra entry points being implemented in that
 * mod project.
 *
 * Also can be configured as the mod project is a Mixin usage in the CoreMod.
 *
 * @see [CoreModOptions]
 */
fun Project.enableCoreMod(options: CoreModOptions, usesMixin: Boolean) {
    minecraft {
        // Stuff just for loading a CoreMod.
        extraRunJvmArguments.add("-Dfml.coreMods.load=${options.coreModClass}")

        // Stuff just for CoreMod debug.
        if (options.debug.get()) {
            // As with Mixin debug, debug is read once, when this function runs.
            extraRunJvmArguments.addAll(
                "-Dlegacy.debugClassLoading=true",
                // Enables verbose class loading. This will output additional logging to stdout,
                // for classes that have been transformed. Only works if #debugClassLoading is also enabled.
                "-Dlegacy.debugClassLoadingFiner=true",
                // Enables writing out class data before and after it is transformed to .class files.
                "-Dlegacy.debugClassLoadingSave=true"
            )
        }
    }

    tasks {
        // This applies to every Jar task. ForceLoadAsMod is added only when usesMixin is true.
        withType<Jar> {
            manifest.attributes["FMLCorePlugin"] = options.coreModClass
            manifest.attributes["FMLCorePluginContainsFMLMod"] = true
            if (usesMixin) {
                manifest.attributes["ForceLoadAsMod"] = true
            }
        }
    }
}
