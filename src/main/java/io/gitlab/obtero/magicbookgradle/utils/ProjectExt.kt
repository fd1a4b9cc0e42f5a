/*
 * Extension properties and functions on Gradle's Project that read required mod metadata from
 * Gradle properties and expose settings from the magicbook extension. The type-scoped helpers look
 * up a registered extension or container by type and run a configuration lambda on it. Code can
 * then configure Java, source sets, Minecraft, IDEA, Eclipse and base settings in a DSL style.
 */
package io.gitlab.obtero.magicbookgradle.utils

import com.gtnewhorizons.retrofuturagradle.MinecraftExtension
import io.gitlab.obtero.magicbookgradle.dsl.CoreModOptions
import io.gitlab.obtero.magicbookgradle.dsl.MagicbookExtension
import io.gitlab.obtero.magicbookgradle.dsl.MixinOptions
import org.gradle.api.Project
import org.gradle.api.artifacts.ConfigurationContainer
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskContainer
import org.gradle.jvm.toolchain.JavaToolchainService
import org.gradle.kotlin.dsl.the
import org.gradle.plugins.ide.eclipse.model.EclipseModel
import org.gradle.plugins.ide.idea.model.IdeaModel
import org.gradle.plugins.ide.idea.model.IdeaProject
import org.jetbrains.gradle.ext.ProjectSettings

/**
 * Each getter reads its property again on every access and throws at once if the property is
 * unset, rather than returning a lazy provider.
 */
val Project.modGroup: String
    get() = gradlePropertyOrThrow("mod_group")

val Project.modId: String
    get() = gradlePropertyOrThrow("mod_id")

val Project.modVersion: String
    get() = gradlePropertyOrThrow("mod_version")

val Project.modName: String
    get() = gradlePropertyOrThrow("mod_name")

val Project.minecraftVersion: String
    get() = gradlePropertyOrThrow("minecraft_version")

/**
 * Calling get() resolves the provider immediately, so this fails if no value or convention has
 * been set on the extension yet.
 */
val Project.generateGradleTokenClass: String
    get() = magicbook.generateGradleTokenClass.get()

val Project.enabledJava17RunTasks: Boolean
    get() = magicbook.modExtension.enabledJava17RunTasks.get()

/**
 * Returns null when the mod extension has no core mod options set.
 */
val Project.coreModOptions: CoreModOptions?
    get() = magicbook.modExtension.coreModOptions

val Project.mixinOptions: MixinOptions?
    get() = magicbook.modExtension.mixinOptions

/**
 * Resolved by type through the Kotlin DSL's the(), which fails if the plugin has not registered
 * the extension.
 */
val Project.magicbook: MagicbookExtension
    get() = the<MagicbookExtension>()

fun Project.gradleProperty(name: String): Provider<String> =
    providers.gradleProperty(name)

/**
 * The orNull call gives null for an absent property, which becomes an exception naming the key.
 */
fun Project.gradlePropertyOrThrow(name: String): String =
    providers.gradleProperty(name).orNull ?: throw IllegalStateException("Missing Gradle property: $name")

/**
 * Stays lazy, so the default is used only when the property is unset: with no "x",
 * gradlePropertyOrDefault("x", "1") yields "1".
 */
fun Project.gradlePropertyOrDefault(name: String, default: String): Provider<String> =
    gradleProperty(name).orElse(default)

val Project.javaToolchains: JavaToolchainService
    get() = the<JavaToolchainService>()

fun Project.java(action: JavaPluginExtension.() -> Unit) = the<JavaPluginExtension>().action()

/**
 * Resolves through the sourceSets extension property below.
 */
fun Project.sourceSets(action: SourceSetContainer.() -> Unit) = sourceSets.action()

val Project.sourceSets: SourceSetContainer
    get() = the<SourceSetContainer>()

fun Project.configurations(action: ConfigurationContainer.() -> Unit) = configurations.action()

fun Project.tasks(action: TaskContainer.() -> Unit) = tasks.action()

fun Project.minecraft(action: MinecraftExtension.() -> Unit) = the<MinecraftExtension>().action()

fun Project.idea(action: IdeaModel.() -> Unit) = the<IdeaModel>().action()

/**
 * Casts the IDEA project model to ExtensionAware to reach the ProjectSettings extension, and
 * throws ClassCastException if the runtime object is not extension-aware.
 */
fun IdeaProject.settings(action: ProjectSettings.() -> Unit) = (this as ExtensionAware).the<ProjectSettings>().action()

fun Project.eclipse(action: EclipseModel.() -> Unit) = the<EclipseModel>().action()

fun Project.base(action: BasePluginExtension.() -> Unit) = the<BasePluginExtension>().action()
