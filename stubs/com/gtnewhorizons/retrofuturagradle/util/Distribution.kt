// Plain stand-in for RetroFuturaGradle's Minecraft sides.
package com.gtnewhorizons.retrofuturagradle.util

enum class Distribution { CLIENT, DEDICATED_SERVER }
