// Plain stand-in for RetroFuturaGradle's tasks that this project configures; they do no work.
package com.gtnewhorizons.retrofuturagradle.mcp

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.Property

abstract class DeobfuscateTask : DefaultTask() {
    abstract val accessTransformerFiles: ConfigurableFileCollection
}

abstract class InjectTagsTask : DefaultTask() {
    abstract val outputClassName: Property<String>
}
