/*
 * Checks what modExtension adds to the jars, resources, run arguments and RetroFuturaGradle tasks
 * for access transformers, Mixin, CoreMods, Java 17 run tasks and the token class. Results are
 * read without a build. The helpers do the reading: manifest gives the jar's manifest attributes,
 * runArguments gives the extra JVM arguments of the minecraft extension, run executes a task's
 * actions directly, and processResources copies with that task's spec. Because of that, generated
 * files must exist before processResources is called.
 */
package io.gitlab.obtero.magicbookgradle

import com.gtnewhorizons.retrofuturagradle.MinecraftExtension
import com.gtnewhorizons.retrofuturagradle.mcp.DeobfuscateTask
import com.gtnewhorizons.retrofuturagradle.mcp.InjectTagsTask
import com.gtnewhorizons.retrofuturagradle.modutils.ModUtils
import com.gtnewhorizons.retrofuturagradle.util.Distribution
import io.gitlab.obtero.magicbookgradle.dsl.enableJava17RunTasks
import io.gitlab.obtero.magicbookgradle.task.RunHotswapMinecraftTask
import io.gitlab.obtero.magicbookgradle.utils.magicbook
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.CopySpec
import org.gradle.api.provider.Provider
import org.gradle.jvm.tasks.Jar
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.the
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Attribute values keep their type, which is why the CoreMod tests compare some of them against
 * the Boolean true.
 */
private fun Project.manifest(jar: String = "jar") = tasks.named<Jar>(jar).get().manifest.attributes

private val Project.runArguments get() = the<MinecraftExtension>().extraRunJvmArguments.get()

/**
 * Runs only the task's own actions, in order, with no dependencies, up-to-date check or input
 * validation.
 */
private fun Task.run() = actions.forEach { it.execute(this) }

/**
 * Copies what processResources takes to build/resources, as its run would.
 */
private fun Project.processResources() = copy {
    into("build/resources")
    // The task is used as a child spec, so its includes and renames, such as moving the access
    // transformer under META-INF, apply to this copy too.
    with(tasks.getByName("processResources") as CopySpec)
}

class ModExtensionTest {

    @Test
    fun `access transformers are picked by name, moved under META-INF and named in every jar`() {
        val project = modProject {
            file("src/main/resources").mkdirs()
            // The test expects this file to be found by its name. pack.mcmeta checks that other
            // resources stay at the root.
            file("src/main/resources/examplemod_at.cfg").writeText("public net.minecraft.A\n")
            file("src/main/resources/pack.mcmeta").writeText("{}")
            magicbook.modExtension.useAccessTransformers()
            // laterJar is registered after useAccessTransformers and must still get the FMLAT
            // attribute.
            tasks.register("laterJar", Jar::class.java)
        }

        for (task in listOf("deobfuscateMergedJarToSrg", "srgifyBinpatchedJar")) {
            val files = project.tasks.named<DeobfuscateTask>(task).get().accessTransformerFiles.files
            assertEquals(listOf("examplemod_at.cfg"), files.map { it.name })
        }
        project.processResources()
        assertTrue(project.file("build/resources/META-INF/examplemod_at.cfg").isFile)
        assertTrue(project.file("build/resources/pack.mcmeta").isFile)
        assertEquals("examplemod_at.cfg", project.manifest()["FMLAT"])
        assertEquals("examplemod_at.cfg", project.manifest("laterJar")["FMLAT"])
    }

    @Test
    fun `mixin with a refmap alone uses the tweaker, without debug or connector`() {
        val project = modProject { magicbook.modExtension.usesMixin("mixins.examplemod.refmap.json") }

        assertEquals("mixins.examplemod.refmap.json", project.the<ModUtils>().refMapName)
        assertEquals("org.spongepowered.asm.launch.MixinTweaker", project.manifest()["TweakClass"])
        assertNull(project.manifest()["MixinConnector"])
        // Without debug, no JVM arguments are added.
        assertEquals(emptyList<String>(), project.runArguments)
        for (configuration in listOf("api", "annotationProcessor")) {
            // mixinbooter must be non-transitive in both configurations, and single fails if it
            // appears twice in either.
            val mixin = project.configurations.getByName(configuration).dependencies.single { it.name == "mixinbooter" }
            assertFalse((mixin as ExternalModuleDependency).isTransitive)
        }
        assertEquals(listOf("asm-debug-all", "guava", "gson", "mixinbooter"), project.dependencyNames("annotationProcessor"))
    }

    @Test
    fun `mixin options of the last call count, and an action that throws leaves them`() {
        // Each call replaces the options rather than merging them. useMixinTweaker from the first
        // call does not survive, as TweakClass is absent. The third call, whose action throws,
        // leaves the second call's refmap and options in place.
        val project = modProject {
            magicbook.modExtension.usesMixin("first.refmap.json") { useMixinTweaker.set(true) }
            magicbook.modExtension.usesMixin("second.refmap.json") {
                debug.set(true)
                entryPoint.set("com.example.mixin.Connector")
            }
            assertThrows<IllegalStateException> { magicbook.modExtension.usesMixin("third.refmap.json") { error("broken") } }
        }

        assertEquals("second.refmap.json", project.the<ModUtils>().refMapName)
        assertNull(project.manifest()["TweakClass"])
        assertEquals("com.example.mixin.Connector", project.manifest()["MixinConnector"])
        // debug from the second call gives these two arguments, in this order.
        assertEquals(listOf("-Dmixin.checks.interfaces=true", "-Dmixin.debug.export=true"), project.runArguments)
    }

    @Test
    fun `coremod alone is loaded and named in the jars, without debug, ForceLoadAsMod or mixin configuration`() {
        val project = modProject { magicbook.modExtension.usesCoreMod("com.example.core.ExampleCoreMod") }

        // The default refmap name is built from ARCHIVE_BASE_NAME, magic_book, giving
        // magic_book-unspecified.refmap.json here.
        assertEquals("magic_book-unspecified.refmap.json", project.magicbook.modExtension.coreModOptions!!.refMapFileName.get())
        assertEquals(listOf("-Dfml.coreMods.load=com.example.core.ExampleCoreMod"), project.runArguments)
        assertEquals("com.example.core.ExampleCoreMod", project.manifest()["FMLCorePlugin"])
        // The attribute holds a Boolean, so the string "true" would fail this check.
        assertEquals(true, project.manifest()["FMLCorePluginContainsFMLMod"])
        assertNull(project.manifest()["ForceLoadAsMod"])
        // findByName returns null only when no task of that name was registered at all.
        assertNull(project.tasks.findByName("generateMixinConfiguration"))
    }

    @Test
    fun `coremod with mixin and debug is forced to load as mod and gets its mixin configuration into the jar`() {
        val project = modProject {
            magicbook.modExtension.usesMixin("mixins.examplemod.refmap.json")
            magicbook.modExtension.usesCoreMod("com.example.core.ExampleCoreMod") {
                debug.set(true)
                refMapFileName.set("mixins.examplemod.refmap.json")
                generateMixinConfiguration.set(true)
                mixinConfigurationFileName.set("mixins.examplemod.json")
            }
        }

        assertEquals(true, project.manifest()["ForceLoadAsMod"])
        assertEquals(
            listOf("-Dlegacy.debugClassLoading=true", "-Dlegacy.debugClassLoadingFiner=true", "-Dlegacy.debugClassLoadingSave=true"),
            project.runArguments.drop(1),
        )
        // The configuration file is generated before processResources copies; otherwise
        // build/resources would not contain it.
        project.tasks.getByName("generateMixinConfiguration").run()
        project.processResources()
        val configuration = project.file("build/resources/mixins.examplemod.json").readText()
        // The package is that of the CoreMod class, so com.example.core comes from
        // com.example.core.ExampleCoreMod. The empty line before the closing quotes makes the
        // expected text end with a newline.
        assertEquals(
            """
            {
              "required": true,
              "package": "com.example.core",
              "refmap": "mixins.examplemod.refmap.json",
              "compatibilityLevel": "JAVA_8"
            }
            
            """.trimIndent(),
            configuration,
        )
    }

    @Test
    fun `java 17 run tasks run each side with lwjgl3ify and hotswap, set or called by hand`() {
        val set = modProject { magicbook.modExtension.enabledJava17RunTasks.set(true) }
        // enableJava17RunTasks is called on the project directly instead of setting
        // enabledJava17RunTasks, and both ways must give the same tasks.
        val byHand = modProject { enableJava17RunTasks() }

        for (project in listOf(set, byHand)) {
            val java17Dependencies = project.configurations.getByName("java17Dependencies")
            assertEquals(listOf("lwjgl3ify"), project.dependencyNames("java17Dependencies"))
            for ((name, side) in mapOf("runClient17" to Distribution.CLIENT, "runServer17" to Distribution.DEDICATED_SERVER)) {
                val task = project.tasks.named<RunHotswapMinecraftTask>(name).get()
                assertEquals(side, task.side)
                assertTrue("-XX:+AllowEnhancedClassRedefinition" in task.jvmArgs!!)
                // The classpath holds providers in from. Each one is resolved, so the comparison
                // is with java17Dependencies itself.
                val classpath = (task.classpath as ConfigurableFileCollection).from.map { (it as Provider<*>).get() }
                assertEquals(listOf(java17Dependencies), classpath)
            }
        }
    }

    @Test
    fun `the token class takes the mod's tags only when it is named`() {
        val project = modProject { magicbook.generateGradleTokenClass.set("com.example.Tags") }

        assertEquals("com.example.Tags", project.tasks.named<InjectTagsTask>("injectTags").get().outputClassName.get())
        assertEquals(
            mapOf("MOD_ID" to "examplemod", "MOD_NAME" to "Example Mod", "MOD_VERSION" to "1.0.0", "MOD_GROUP" to "com.example"),
            project.the<MinecraftExtension>().injectedTags.get(),
        )
        // A project that never names the token class gets no tags at all, even with the same
        // gradle properties.
        assertEquals(emptyMap<String, Any>(), modProject().the<MinecraftExtension>().injectedTags.get())
    }
}
