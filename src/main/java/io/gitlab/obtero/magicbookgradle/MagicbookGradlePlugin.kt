package io.gitlab.obtero.magicbookgradle

import io.gitlab.obtero.magicbookgradle.utils.eclipse
import io.gitlab.obtero.magicbookgradle.utils.enabledJava17RunTasks
import io.gitlab.obtero.magicbookgradle.utils.idea
import io.gitlab.obtero.magicbookgradle.utils.setting

import org.gradle.api.Project
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.register
import org.jetbrains.gradle.ext.Gradle
import org.jetbrains.gradle.ext.compiler
import org.jetbrains.gradle.ext.runConfigurations

private fun configureIdea(root: Project, current: Project) {
    root.idea {
        module {
            inheritOutputDirs = true

            isDownloadSources = true
            isDownloadJavadoc = true
        }

        project {
            setting {
                runConfigurations {
                    // Run configurations are numbered in the order they are registered
                    var number = 1

                    register<Gradle>("${number++}. Setup Workspace") {
                        taskNames = listOf("setupDecompWorkspace")
                        // Settings are written to the root project, but every run entry executes
                        // tasks of current.
                        project = current
                    }

                    register<Gradle>("${number++}. Run Client") {
                        taskNames = listOf("runClient")
                        project = current
                    }

                    register<Gradle>("${number++}. Run Server") {
                        taskNames = listOf("runServer")
                        project = current
                    }

                    register<Gradle>("${number++}. Run Obfuscated Client") {
                        taskNames = listOf("runObfClient")
                        project = current
                    }

                    register<Gradle>("${number++}. Run Obfuscated Server") {
                        taskNames = listOf("runObfServer")
                        project = current
                    }

                    // The Java17 entries appear only when enabledJava17RunTasks is set, and they
                    // shift the number of the entry after them.
                    if (current.enabledJava17RunTasks) {
                        register<Gradle>("${number++}. Run Java17 Client") {
                            taskNames = listOf("runClient17")
                            project = current
                        }

                        register<Gradle>("${number++}. Run Java17 Server") {
                            taskNames = listOf("runServer17")
                            project = current
                        }
                    }

                    // Uses number without incrementing because this is the last entry; it is 6, or
                    // 8 when the two Java17 entries are registered.
                    register<Gradle>("${number}. Build Jars") {
                        taskNames = listOf("build")
                        project = current
                    }
                }

                compiler.javac {
                    javacAdditionalOptions = "-encoding utf8"
                    // Per-module options are set only when configuring the root project itself.
                    // Each compileJava argument is wrapped in double quotes and joined with
                    // spaces, so [-a, -b] becomes "-a" "-b".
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

private fun configureEclipse(root: Project) {
    root.eclipse {
        classpath {
            // Eclipse fetches sources and javadoc the same way the IDEA module does.
            isDownloadSources = true
            isDownloadJavadoc = true
        }
    }
}
