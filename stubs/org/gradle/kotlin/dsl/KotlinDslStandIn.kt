// Stand-in for Gradle's Kotlin DSL extensions (org.gradle.kotlin.dsl), which no registry serves:
// only the members this project calls, each a plain delegation to the Gradle API.
package org.gradle.kotlin.dsl

import org.gradle.api.DomainObjectCollection
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.PolymorphicDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.model.ObjectFactory
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Any> ExtensionAware.the(): T = extensions.getByType(T::class.java)

inline fun <reified T : Any> Project.configure(noinline configuration: T.() -> Unit) =
    extensions.configure(T::class.java, configuration)

inline fun <reified T : Any> ObjectFactory.newInstance(vararg parameters: Any): T =
    newInstance(T::class.java, *parameters)

inline fun <reified T : Task> TaskContainer.named(name: String): TaskProvider<T> = named(name, T::class.java)

inline fun <reified T : Task> TaskContainer.named(name: String, noinline configuration: T.() -> Unit): TaskProvider<T> =
    named(name, T::class.java, configuration)

inline fun <reified T : Task> TaskContainer.register(name: String, vararg arguments: Any): TaskProvider<T> =
    register(name, T::class.java, *arguments)

inline fun <reified U : Any> PolymorphicDomainObjectContainer<in U>.register(
    name: String,
    noinline configuration: U.() -> Unit,
): NamedDomainObjectProvider<U> = register(name, U::class.java, configuration)

inline fun <reified S : Any> DomainObjectCollection<in S>.withType(noinline configuration: S.() -> Unit) =
    withType(S::class.java, configuration)

operator fun <T : Any> NamedDomainObjectCollection<T>.get(name: String): T = getByName(name)

operator fun <T : Any, C : NamedDomainObjectContainer<T>> C.invoke(configuration: C.() -> Unit): C = apply(configuration)

fun <T> Property<T>.assign(value: T?) = set(value)

fun <T> Property<T>.assign(value: Provider<out T?>) = set(value)

fun Project.dependencies(configuration: DependencyHandlerScope.() -> Unit) =
    DependencyHandlerScope(dependencies).configuration()

/**
 * Lets a configuration's name be called to add a dependency to it.
 */
class DependencyHandlerScope(private val dependencies: DependencyHandler) {

    operator fun String.invoke(dependencyNotation: Any): Dependency? = dependencies.add(this, dependencyNotation)

    // This stub takes group, name and version as three required strings and joins them into one
    // group:name:version notation. Gradle's Kotlin DSL makes version optional and also takes
    // configuration, classifier and extension.
    operator fun String.invoke(group: String, name: String, version: String): Dependency? =
        invoke("$group:$name:$version")

    operator fun String.invoke(
        dependencyNotation: String,
        dependencyConfiguration: ExternalModuleDependency.() -> Unit,
    ): Dependency? = invoke((dependencies.create(dependencyNotation) as ExternalModuleDependency).apply(dependencyConfiguration))
}
