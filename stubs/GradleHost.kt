// Stand-in for Gradle, the host program that loads this plugin, played by ProjectBuilder. Given a
// project directory (example/ when none is given), it makes its gradle.properties visible to
// providers.gradleProperty, runs its build.gradle and fires the after-evaluate hooks, as Gradle does.
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val dir = File(args.firstOrNull() ?: "example").absoluteFile
    try {
        val properties = Properties().apply { dir.resolve("gradle.properties").reader().use(::load) }
        properties.forEach { (name, value) -> System.setProperty("org.gradle.project.$name", value as String) }
        val project = ProjectBuilder.builder().withProjectDir(dir).build() as ProjectInternal
        project.apply(mapOf("from" to dir.resolve("build.gradle")))
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    } catch (failure: Exception) {
        generateSequence<Throwable>(failure) { it.cause }.forEach { System.err.println(it.message) }
        // Gradle's threads are no daemons: the JVM is ended here, as it is below.
        exitProcess(1)
    }
    exitProcess(0)
}
