/*
 * Configures a Minecraft 1.12 mod build on RetroFuturaGradle by applying java-library and RFG to
 * the project and the IDE plugins to the root project. It then creates the api source set and the
 * magicBook extension, and sets the group, version, archive name and Minecraft version. Everything
 * that depends on the extension waits in afterEvaluate, because the build script fills the
 * extension only after apply returns. That deferred block turns on Java 17 run tasks, Mixin,
 * CoreMod and token injection, then configures IDEA and Eclipse. generateMixinConfiguration adds a
 * task whose output processResources copies, and configureIdea registers numbered run
 * configurations.
 */
package io.gitlab.obtero.magicbookgradle

import com.gtnewhorizons.retrofuturagradle.mcp.InjectTagsTask
import io.gitlab.obtero.magicbookgradle.dsl.CoreModOptions
import io.gitlab.obtero.magicbookgradle.dsl.MagicbookExtension
import io.gitlab.obtero.magicbookgradle.dsl.enableCoreMod
import io.gitlab.obtero.magicbookgradle.dsl.enableJava17RunTasks
import io.gitlab.obtero.magicbookgradle.dsl.enableMixin
import io.gitlab.obtero.magicbookgradle.utils.base
import io.gitlab.obtero.magicbookgradle.utils.coreModOptions
import io.gitlab.obtero.magicbookgradle.utils.eclipse
import io.gitlab.obtero.magicbookgradle.utils.enabledJava17RunTasks
import io.gitlab.obtero.magicbookgradle.utils.generateGradleTokenClass
import io.gitlab.obtero.magicbookgradle.utils.idea
import io.gitlab.obtero.magicbookgradle.utils.magicbook
import io.gitlab.obtero.magicbookgradle.utils.minecraft
import io.gitlab.obtero.magicbookgradle.utils.minecraftVersion
import io.gitlab.obtero.magicbookgradle.utils.mixinOptions
import io.gitlab.obtero.magicbookgradle.utils.modGroup
import io.gitlab.obtero.magicbookgradle.utils.modId
import io.gitlab.obtero.magicbookgradle.utils.modName
import io.gitlab.obtero.magicbookgradle.utils.modVersion
import io.gitlab.obtero.magicbookgradle.utils.settings
import io.gitlab.obtero.magicbookgradle.utils.sourceSets

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.jvm.tasks.Jar
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.register
import org.gradle.kotlin.dsl.withType
import org.gradle.language.jvm.tasks.ProcessResources
import org.jetbrains.gradle.ext.Gradle
import org.jetbrains.gradle.ext.compiler
import org.jetbrains.gradle.ext.runConfigurations

/**
 * The magic_book-gradle plugin for the Minecraft 1.12 mod projects built on RFG.
 *
 * It takes `mod_group`, `mod_version`, `mod_id` and `minecraft_version` from the Gradle
 * properties, and registers the `magicBook` extension, whose settings take effect after the
 * project is evaluated.
 *
 * @see MagicbookExtension
 */
class MagicbookGradlePlugin : Plugin<Project> {

    override fun apply(project: Project): Unit = with(project) {
        plugins.apply("java-library")
        plugins.apply("com.gtnewhorizons.retrofuturagradle")
        // The IDE settings are written to the root project.
        for (id in listOf("idea", "org.jetbrains.gradle.plugin.idea-ext", "eclipse")) {
            rootProject.plugins.apply(id)
        }

        // The api source set holds the API of the mod, see JavaExtension.withApiJar.
        sourceSets.create("api")
        // The extension's values are not read here, since the build script has not run yet; every
        // read of them happens inside afterEvaluate below.
        extensions.create("magicBook", MagicbookExtension::class.java, project)

        group = modGroup
        version = modVersion
        base {
            archivesName.set(modId)
        }
        minecraft {
            mcVersion.set(minecraftVersion)
        }

        // Runs once the build script has set the magicBook options, so each branch here sees the
        // user's final choices.
        afterEvaluate {
            if (enabledJava17RunTasks) {
                enableJava17RunTasks()
            }

            // Mixin setup happens only when mixinOptions is non-null; the options object is then
            // reused for the jar manifest.
            mixinOptions?.let { options ->
                enableMixin(options)
                // Applies to every Jar task of the project, so each jar it builds gets the same
                // manifest attributes.
                tasks.withType<Jar> {
                    if (options.useMixinTweaker.get()) {
                        manifest.attributes["TweakClass"] = "org.spongepowered.asm.launch.MixinTweaker"
                    }
                    // An empty entry point means no MixinConnector attribute is written at all.
                    if (options.entryPoint.get().isNotEmpty()) {
                        manifest.attributes["MixinConnector"] = options.entryPoint.get()
                    }
                }
            }

            coreModOptions?.let { options ->
                enableCoreMod(options, mixinOptions != null)
                if (options.generateMixinConfiguration.get()) {
                    generateMixinConfiguration(options)
                }
            }

            // Tags are injected and the token class name is set only when a class name was given;
            // otherwise the injectTags task is left unchanged.
            if (magicbook.generateGradleTokenClass.isPresent) {
                tasks.named<InjectTagsTask>("injectTags") {
                    outputClassName.set(generateGradleTokenClass)
                }
                minecraft {
                    injectedTags.putAll(
                        mapOf("MOD_ID" to modId, "MOD_NAME" to modName, "MOD_VERSION" to modVersion, "MOD_GROUP" to modGroup)
                    )
                }
            }

            // IDE settings are configured here, not in apply, because the run configurations
            // depend on enabledJava17RunTasks, which is known only after evaluation.
            configureIdea(rootProject, this)
            configureEclipse(rootProject)
        }
    }
}

/**
 * Registers the task writing a minimal Mixin configuration for the package of the CoreMod class,
 * which processResources puts at the root of the jar.
 */
private fun Project.generateMixinConfiguration(options: CoreModOptions) {
    val output = layout.buildDirectory.dir("generated/mixinConfiguration")
    val generate = tasks.register("generateMixinConfiguration") {
        outputs.dir(output)
        doLast {
            // The configured file name is resolved inside the output directory at execution time,
            // and mkdirs covers any subdirectories in that name.
            val file = output.get().file(options.mixinConfigurationFileName.get()).asFile
            file.parentFile.mkdirs()
            file.writeText(
                """
                |{
                |  "required": true,
                |  "package": "${options.coreModClass.substringBeforeLast('.', "")}",
                |  "refmap": "${options.refMapFileName.get()}",
                |  "compatibilityLevel": "JAVA_8"
                |}
                |""".trimMargin()
            )
        }
    }
    // Passing the task to from wires its output directory in as a source, so processResources
    // depends on the task and copies the file to the jar root.
    tasks.named<ProcessResources>("processResources") {
        from(generate)
    }
}

private fun configureIdea(root: Project, current: Project) {
    root.idea {
        module {
            // The IDEA module reuses the project's output directories rather than its own.
            inheritOutputDirs = true

            isDownloadSources = true
            isDownloadJavadoc = true
        }

        project {
            settings {
                runConfigurations {
                    // Run configurations are numbered in the order they are registered
                    var number = 1

                    register<Gradle>("${number++}. Setup Workspace") {
                        taskNames = listOf("setupDecompWorkspace")
                        setProject(current)
                    }

                    register<Gradle>("${number++}. Run Client") {
                        taskNames = listOf("runClient")
                        setProject(current)
                    }

                    register<Gradle>("${number++}. Run Server") {
                        taskNames = listOf("runServer")
                        setProject(current)
                    }

                    register<Gradle>("${number++}. Run Obfuscated Client") {
                        taskNames = listOf("runObfClient")
                        setProject(current)
                    }

                    register<Gradle>("${number++}. Run Obfuscated Server") {
                        taskNames = listOf("runObfServer")
                        setProject(current)
                    }

                    if (current.enabledJava17RunTasks) {
                        register<Gradle>("${number++}. Run Java17 Client") {
                            taskNames = listOf("runClient17")
                            setProject(current)
                        }

                        register<Gradle>("${number++}. Run Java17 Server") {
                            taskNames = listOf("runServer17")
                            setProject(current)
                        }
                    }

                    // This is the last entry, so the number is used without an increment.
                    register<Gradle>("${number}. Build Jars") {
                        taskNames = listOf("build")
                        setProject(current)
                    }
                }

                compiler.javac {
                    javacAdditionalOptions = "-encoding utf8"
                    // Per-module javac options are set only when the plugin is applied to the root
                    // project itself.
                    if (root == current) {
                        moduleJavacAdditionalOptions = mutableMapOf(
                            "${project.name}.main" to current
                                .tasks
                                .named<JavaCompile>("compileJava")
                                .get()
                                .options
                                .compilerArgs
                                .joinToString(" ") { """"$it"""" }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Only source and Javadoc downloads are set for Eclipse; the root project receives them whichever
 * project applied the plugin.
 */
private fun configureEclipse(root: Project) {
    root.eclipse {
        classpath {
            isDownloadSources = true
            isDownloadJavadoc = true
        }
    }
}
