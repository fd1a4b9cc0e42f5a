// Plain stand-in for RetroFuturaGradle's mod utilities: it keeps the refmap name and hands the spec back.
package com.gtnewhorizons.retrofuturagradle.modutils

abstract class ModUtils {
    var refMapName: String? = null

    fun enableMixins(mixinSpec: Any, refMapName: String): Any {
        this.refMapName = refMapName
        return mixinSpec
    }
}
