// Plain stand-in for RetroFuturaGradle, the Minecraft toolchain that no reachable registry serves. It
// decompiles, deobfuscates and runs nothing: it only registers the extensions, tasks and configuration
// that this project configures, under their names.
package com.gtnewhorizons.retrofuturagradle

import com.gtnewhorizons.retrofuturagradle.mcp.DeobfuscateTask
import com.gtnewhorizons.retrofuturagradle.mcp.InjectTagsTask
import com.gtnewhorizons.retrofuturagradle.modutils.ModUtils
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property

class RetroFuturaGradlePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("minecraft", MinecraftExtension::class.java)
        project.extensions.create("modUtils", ModUtils::class.java)
        project.tasks.register("deobfuscateMergedJarToSrg", DeobfuscateTask::class.java)
        project.tasks.register("srgifyBinpatchedJar", DeobfuscateTask::class.java)
        project.tasks.register("injectTags", InjectTagsTask::class.java)
        project.configurations.create("patchedMinecraft")
    }
}

abstract class MinecraftExtension {
    abstract val mcVersion: Property<String>
    abstract val extraRunJvmArguments: ListProperty<String>
    abstract val injectedTags: MapProperty<String, Any>
}
