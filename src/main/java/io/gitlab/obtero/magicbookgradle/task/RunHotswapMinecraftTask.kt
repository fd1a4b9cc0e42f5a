package io.gitlab.obtero.magicbookgradle.task

import com.gtnewhorizons.retrofuturagradle.minecraft.RunMinecraftTask
import com.gtnewhorizons.retrofuturagradle.util.Distribution
import javax.inject.Inject

/**
 * The Run task of Java 17, which runs Minecraft with the `java17Dependencies` on its classpath and
 * the class redefinition of the JetBrains Runtime for hotswapping.
 *
 * @see [io.gitlab.obtero.magicbookgradle.dsl.enableJava17RunTasks]
 */
abstract class RunHotswapMinecraftTask @Inject constructor(side: Distribution) : RunMinecraftTask(side) {

    init {
        classpath(project.configurations.named("java17Dependencies"))
        jvmArgs("-XX:+AllowEnhancedClassRedefinition")
    }
}
