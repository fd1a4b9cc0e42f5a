// Plain stand-in for RetroFuturaGradle's Minecraft run task: a JavaExec that knows its side.
package com.gtnewhorizons.retrofuturagradle.minecraft

import com.gtnewhorizons.retrofuturagradle.util.Distribution
import org.gradle.api.tasks.JavaExec
import javax.inject.Inject

abstract class RunMinecraftTask @Inject constructor(val side: Distribution) : JavaExec()
