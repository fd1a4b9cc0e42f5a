// Stand-in for ProjectBuilder's gradle properties, which answer nothing: earlier on the classpath than
// gradle-api, it reads each property NAME from the system property org.gradle.project.NAME, the way
// -Dorg.gradle.project.NAME=value gives it in Gradle.
package org.gradle.testfixtures.internal

import org.gradle.api.internal.properties.GradleProperties

/**
 * The marker class that ProjectBuilder hands to the constructor below, always as null.
 */
class `TestBuildScopeServices$1`

class `TestBuildScopeServices$EmptyGradleProperties`(@Suppress("UNUSED_PARAMETER") marker: `TestBuildScopeServices$1`?) :
    GradleProperties {

    override fun find(propertyName: String): Any? = System.getProperty(PREFIX + propertyName)

    override fun mergeProperties(properties: Map<String, Any>): Map<String, Any> = getProperties() + properties

    override fun getProperties(): Map<String, Any> = System.getProperties()
        .stringPropertyNames()
        .filter { it.startsWith(PREFIX) }
        .associate { it.removePrefix(PREFIX) to System.getProperty(it) }

    private companion object {
        const val PREFIX = "org.gradle.project."
    }
}
