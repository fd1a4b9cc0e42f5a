/*
 * Holds the fixtures the other test classes build on (modProperties, modProject and
 * dependencyNames) and checks what applying the plugin does by itself. Gradle properties reach the
 * project as JVM-wide system properties named org.gradle.project.NAME, so every test shares them.
 * modProject resets them on each call, and a test that changes them afterwards sees the change
 * through providers created earlier. The project is built, the plugin applied, the script run and
 * the after-evaluate hooks fired, in that order.
 */
package io.gitlab.obtero.magicbookgradle

import com.gtnewhorizons.retrofuturagradle.MinecraftExtension
import io.gitlab.obtero.magicbookgradle.utils.gradlePropertyOrDefault
import io.gitlab.obtero.magicbookgradle.utils.magicbook
import io.gitlab.obtero.magicbookgradle.utils.modGroup
import io.gitlab.obtero.magicbookgradle.utils.modName
import io.gitlab.obtero.magicbookgradle.utils.sourceSets
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.the
import org.gradle.plugins.ide.eclipse.model.EclipseModel
import org.gradle.plugins.ide.idea.model.IdeaModel
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.gradle.ext.Gradle
import org.jetbrains.gradle.ext.ProjectSettings
import org.jetbrains.gradle.ext.compiler
import org.jetbrains.gradle.ext.runConfigurations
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
    // Properties left from an earlier call are removed first. A name missing from properties, such
    // as mod_id in the failing test, is then really absent rather than carried over from another
    // test in the same JVM.
    System.getProperties().stringPropertyNames()
        .filter { it.startsWith("org.gradle.project.") }
        .forEach(System::clearProperty)
    properties.forEach { (name, value) -> System.setProperty("org.gradle.project.$name", value) }
    // A null parent builds a root project. A given parent makes this project its child, and that
    // parent becomes its rootProject.
    val project = ProjectBuilder.builder().withParent(parent).build()
    project.pluginManager.apply("io.gitlab.obtero.magicbookgradle")
    project.script()
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
}

/**
 * Gives the dependency names only, without group or version, which is what the tests compare
 * against.
 */
fun Project.dependencyNames(configuration: String) = configurations.getByName(configuration).dependencies.map { it.name }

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

        // The missing property may surface wrapped in other exceptions, so its message is searched
        // for along the whole cause chain. The sequence ends at the first null cause.
        val messages = generateSequence<Throwable>(failure) { it.cause }.map { it.message }
        assertTrue("Missing Gradle property: mod_id" in messages)
    }

    @Test
    fun `the IDE runs the plugin project's tasks, and takes its javac options only as the root`() {
        val root = modProject {
            magicbook.modExtension.enabledJava17RunTasks.set(true)
            tasks.named<JavaCompile>("compileJava") { options.compilerArgs.addAll(listOf("-a", "-b")) }
        }
        // The parent is a plain project without the plugin, yet the assertions below read the IDE
        // settings from it as the child's rootProject.
        val sub = modProject(parent = ProjectBuilder.builder().build())

        val runs = listOf("Setup Workspace", "Run Client", "Run Server", "Run Obfuscated Client", "Run Obfuscated Server")
        for ((project, names) in mapOf(root to runs + listOf("Run Java17 Client", "Run Java17 Server"), sub to runs)) {
            val settings = (project.rootProject.the<IdeaModel>().project as ExtensionAware).the<ProjectSettings>()
            val configurations = settings.runConfigurations.map { it as Gradle }
            // Names are numbered from 1, with Build Jars last. The root gives 1. Setup Workspace
            // through 7. Run Java17 Server and then 8. Build Jars, while the child stops at 6.
            // Build Jars.
            assertEquals((names + "Build Jars").mapIndexed { index, name -> "${index + 1}. $name" }, configurations.map { it.name })
            // Every run points at the plugin project's folder, even for the child, whose settings
            // sit on its parent.
            assertTrue(configurations.all { it.projectPath == project.projectDir.path })
            assertEquals("-encoding utf8", settings.compiler.javac.javacAdditionalOptions)
            val moduleOptions = settings.compiler.javac.moduleJavacAdditionalOptions
            // Only the root takes the module javac options. Each compiler argument is quoted and
            // the arguments are joined by spaces, so -a and -b become "-a" "-b".
            assertEquals(if (project == root) mapOf("test.main" to "\"-a\" \"-b\"") else null, moduleOptions)
            val classpath = project.rootProject.the<EclipseModel>().classpath
            assertTrue(classpath.isDownloadSources && classpath.isDownloadJavadoc)
        }
    }

    @Test
    fun `gradle properties are read again on each access, and a default applies only while one is absent`() {
        val project = modProject()
        // This provider is made before mod_author exists. It must still pick up the value set
        // below, since get() reads the property again.
        val author = project.gradlePropertyOrDefault("mod_author", "nobody")
        assertEquals("none", project.gradlePropertyOrDefault("mod_license", "none").get())

        System.setProperty("org.gradle.project.mod_author", "somebody")
        System.setProperty("org.gradle.project.mod_group", "org.example")
        System.clearProperty("org.gradle.project.mod_name")
        assertEquals("somebody", author.get())
        // modGroup reads the property again too, so org.example replaces the com.example given to
        // modProject.
        assertEquals("org.example", project.modGroup)
        // mod_name was present when the project was built and has been removed since. Reading it
        // now fails with the same message as a property that was never given.
        assertEquals("Missing Gradle property: mod_name", assertThrows<IllegalStateException> { project.modName }.message)
    }
}
