package io.gitlab.obtero.magicbookgradle

import com.gtnewhorizons.retrofuturagradle.MinecraftExtension
import io.gitlab.obtero.magicbookgradle.utils.magicbook
import io.gitlab.obtero.magicbookgradle.utils.sourceSets
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.kotlin.dsl.the
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The gradle.properties of a mod.
 */
val modProperties = mapOf(
    "mod_id" to "examplemod",
    "mod_name" to "Example Mod",
    "mod_version" to "1.0.0",
    "mod_group" to "com.example",
    "minecraft_version" to "1.12.2",
)

/**
 * Builds a project with [properties] as its gradle properties, applies the plugin, runs [script]
 * as its build script, then fires the after-evaluate hooks, as Gradle does.
 */
fun modProject(
    properties: Map<String, String> = modProperties,
    parent: Project? = null,
    script: Project.() -> Unit = {},
): Project {
    System.getProperties().stringPropertyNames()
        .filter { it.startsWith("org.gradle.project.") }
        .forEach(System::clearProperty)
    properties.forEach { (name, value) -> System.setProperty("org.gradle.project.$name", value) }
    val project = ProjectBuilder.builder().withParent(parent).build()
    project.pluginManager.apply("io.gitlab.obtero.magicbookgradle")
    project.script()
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
}

class MagicbookGradlePluginTest {

    @Test
    fun `applying the plugin sets the mod project up from its gradle properties`() {
        val project = modProject()

        val plugins = listOf("java-library", "com.gtnewhorizons.retrofuturagradle", "idea", "org.jetbrains.gradle.plugin.idea-ext", "eclipse")
        assertTrue(plugins.all(project.pluginManager::hasPlugin))
        assertSame(project, project.magicbook.modExtension.project)
        assertSame(project, project.magicbook.javaExtension.project)
        assertEquals("com.example", project.group)
        assertEquals("1.0.0", project.version)
        assertEquals("examplemod", project.the<BasePluginExtension>().archivesName.get())
        assertEquals("1.12.2", project.the<MinecraftExtension>().mcVersion.get())
        assertTrue("api" in project.sourceSets.names)
    }

    @Test
    fun `a missing gradle property fails naming it`() {
        val failure = assertThrows<Exception> { modProject(modProperties - "mod_id") }

        val messages = generateSequence<Throwable>(failure) { it.cause }.map { it.message }
        assertTrue("Missing Gradle property: mod_id" in messages)
    }
}
