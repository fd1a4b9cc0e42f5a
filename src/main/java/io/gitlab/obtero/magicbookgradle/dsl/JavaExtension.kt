package io.gitlab.obtero.magicbookgradle.dsl

import io.gitlab.obtero.magicbookgradle.utils.java
import io.gitlab.obtero.magicbookgradle.utils.javaToolchains
import io.gitlab.obtero.magicbookgradle.utils.sourceSets
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.bundling.Jar
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.kotlin.dsl.assign
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.get
import org.gradle.kotlin.dsl.invoke
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.newInstance
import org.gradle.kotlin.dsl.register
import org.gradle.kotlin.dsl.withType
import javax.inject.Inject

abstract class JavaExtension @Inject constructor(val project: Project) {

    fun enableModernJavaSyntax() {
        project.java {
            // Use a Java 17 toolchain while releasing builds to 8.
            toolchain {
                languageVersion.set(JavaLanguageVersion.of(17))
            }
        }

        project.tasks.withType<JavaCompile> {
            // These two compile tasks keep their own settings; return@withType skips only the
            // current task.
            if (name in arrayOf("compileMcLauncherJava", "compilePatchedMcJava")) {
                return@withType
            }
            sourceCompatibility = "17"
            // Source level 17 allows the newer syntax, while release 8 limits the API and bytecode
            // to Java 8.
            options.release = 8
            javaCompiler = project.javaToolchains.compilerFor {
                languageVersion.set(JavaLanguageVersion.of(17))
            }
        }

        // Jabel allows Java 17 syntax to be compiled down to Java 8 bytecode.
        project.dependencies {
            val jabel = "com.github.bsideup.jabel:jabel-javac-plugin:1.0.1"
            val java8Unsupported = "me.eigenraven.java8unsupported:java-8-unsupported-shim:1.0.0"
            val jna = "net.java.dev.jna:jna-platform:5.13.0"
            "apiAnnotationProcessor"(jabel)
            "apiAnnotationProcessor"(jna)
            "annotationProcessor"(jabel)
            "annotationProcessor"(jna)
            "compileOnlyApi"(jabel) {
                // Only the Jabel jar itself goes on compileOnlyApi, without its dependencies.
                isTransitive = false
            }
            "patchedMinecraft"(java8Unsupported)
            "testAnnotationProcessor"(jabel)
            "testAnnotationProcessor"(jna)
            "testCompileOnly"(java8Unsupported)
        }
    }

    fun withSourcesJar() {
        // When Lombok is applied, build the sources jar from the delombok output.
        project.plugins.withId("io.freefair.lombok") {
            project.tasks {
                val main = project.sourceSets["main"]
                val sourceJar = main.sourcesJarTaskName
                register<Jar>(sourceJar) {
                    group = "build"
                    archiveClassifier = "sources"
                    // For the main source set this resolves to the task named "delombok".
                    val delombokTask = named(main.getTaskName("delombok", ""))
                    from(delombokTask)
                    from(main.resources)
                    dependsOn(delombokTask)
                }
                named("assemble") {
                    dependsOn(sourceJar)
                }
            }
        }

        // Java's sources jar is registered after evaluation, when the withId callback above has run
        // for a Lombok applied before or after this call, so its sources task is registered first.
        project.afterEvaluate {
            configure<JavaPluginExtension> {
                withSourcesJar()
            }
        }
    }

    /**
     * Uses the ApiOptions defaults.
     */
    fun withApiJar() = withApiJar {}

    fun withApiJar(action: Action<ApiOptions>) {
        // options: The options object, used by DSL users
        val options = project.objects.newInstance<ApiOptions>().apply {
            action.execute(this)
        }

        // Add the api sourceSet output to main jar
        project.tasks {
            named<Jar>("jar") {
                from(project.sourceSets["api"].output)
                dependsOn("apiClasses")
            }
            // Create the separate api jar
            register<Jar>("apiJar") {
                archiveClassifier = "api"
                archiveVersion = options.version
                val apiDir = options.packageName.get().replace(".", "/")
                // Only include the sources under the API package
                from(project.sourceSets["api"].java) {
                    include("$apiDir/**")
                }
                // Same here, for the compiled classes
                from(project.sourceSets["api"].output) {
                    include("$apiDir/**")
                }
            }
        }
    }
}
