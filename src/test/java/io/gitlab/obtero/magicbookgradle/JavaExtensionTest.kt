/*
 * Checks what javaExtension sets up on a project from modProject. Each test calls it inside the
 * script lambda, so the after-evaluate hooks have run before the toolchain, compile options,
 * configurations, jars and task dependencies are read back. Nothing is built: the private
 * dependsOn reads the task graph instead of running tasks.
 */
package io.gitlab.obtero.magicbookgradle

import io.gitlab.obtero.magicbookgradle.utils.magicbook
import org.gradle.api.Project
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.jvm.tasks.Jar
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.the
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

private fun Project.dependsOn(task: String, on: String): Boolean {
    val dependent = tasks.getByName(task)
    // Both names must be registered, since getByName throws for an unknown one.
    return tasks.getByName(on) in dependent.taskDependencies.getDependencies(dependent)
}

class JavaExtensionTest {

    @Test
    fun `modern syntax compiles with JDK 17 to release 8 and Jabel, except RFG's own compile tasks`() {
        val project = modProject {
            // compileMcLauncherJava is registered ahead of enableModernJavaSyntax. The test
            // expects that call to leave this task's release unset while compileJava gets release
            // 8.
            tasks.register("compileMcLauncherJava", JavaCompile::class.java)
            magicbook.javaExtension.enableModernJavaSyntax()
        }

        assertEquals(17, project.the<JavaPluginExtension>().toolchain.languageVersion.get().asInt())
        val compileJava = project.tasks.named<JavaCompile>("compileJava").get()
        // With source level 17 and release 8, Java 17 syntax is accepted while the output is
        // checked against the Java 8 API.
        assertEquals("17", compileJava.sourceCompatibility)
        assertEquals(8, compileJava.options.release.get())
        assertFalse(project.tasks.named<JavaCompile>("compileMcLauncherJava").get().options.release.isPresent)
        // assertEquals compares the whole map. Each configuration must hold exactly these names in
        // this order, and none of them may gain an extra dependency.
        val dependencies = listOf("apiAnnotationProcessor", "annotationProcessor", "compileOnlyApi", "patchedMinecraft", "testAnnotationProcessor", "testCompileOnly")
            .associateWith { project.dependencyNames(it) }
        assertEquals(
            mapOf(
                "apiAnnotationProcessor" to listOf("jabel-javac-plugin", "jna-platform"),
                "annotationProcessor" to listOf("jabel-javac-plugin", "jna-platform"),
                "compileOnlyApi" to listOf("jabel-javac-plugin"),
                "patchedMinecraft" to listOf("java-8-unsupported-shim"),
                "testAnnotationProcessor" to listOf("jabel-javac-plugin", "jna-platform"),
                "testCompileOnly" to listOf("java-8-unsupported-shim"),
            ),
            dependencies,
        )
        assertFalse((project.configurations.getByName("compileOnlyApi").dependencies.single() as ExternalModuleDependency).isTransitive)
    }

    @Test
    fun `sources jar is plain, or built from delombok with Lombok applied before or after`() {
        val plain = modProject { magicbook.javaExtension.withSourcesJar() }
        assertTrue(plain.tasks.getByName("sourcesJar") is Jar)

        // Lombok is applied once before and once after withSourcesJar. Both orders must end with
        // sourcesJar depending on delombok and assemble depending on sourcesJar.
        for (lombokFirst in listOf(true, false)) {
            val project = modProject {
                if (lombokFirst) pluginManager.apply("io.freefair.lombok")
                magicbook.javaExtension.withSourcesJar()
                if (!lombokFirst) pluginManager.apply("io.freefair.lombok")
            }
            assertTrue(project.dependsOn("sourcesJar", "delombok"))
            assertTrue(project.dependsOn("assemble", "sourcesJar"))
        }
    }

    @Test
    fun `api jar takes only the api package, with the version of the options`() {
        // A null key calls withApiJar with its defaults, so mod_group com.example gives package
        // com.example.api and mod_version gives 1.0.0. A package name instead sets the options by
        // hand, selecting com.example.internal and 2.0.0.
        for ((options, expected) in mapOf(
            null to listOf("1.0.0", "Api.java"),
            "com.example.internal" to listOf("2.0.0", "Internal.java"),
        )) {
            val project = modProject {
                for (path in listOf("com/example/api/Api.java", "com/example/internal/Internal.java")) {
                    // mkdirs comes first because writeText does not create missing folders. Empty
                    // files are enough, since only the names are checked.
                    file("src/api/java/$path").apply { parentFile.mkdirs() }.writeText("")
                }
                if (options == null) {
                    magicbook.javaExtension.withApiJar()
                } else {
                    magicbook.javaExtension.withApiJar {
                        packageName.set(options)
                        version.set("2.0.0")
                    }
                }
            }

            val apiJar = project.tasks.named<Jar>("apiJar").get()
            assertEquals("api", apiJar.archiveClassifier.get())
            // The version and the names of the .java sources are joined into one list, so one
            // assertion checks both. The default expects Api.java alone and the internal package
            // expects Internal.java alone.
            assertEquals(expected, listOf(apiJar.archiveVersion.get()) + apiJar.source.files.filter { it.extension == "java" }.map { it.name })
            assertTrue(project.dependsOn("jar", "apiClasses"))
        }
    }
}
