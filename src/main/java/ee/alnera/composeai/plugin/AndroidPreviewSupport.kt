/*
 * Helpers for the dependencies the plugin adds or requires. One records and logs an injected
 * dependency, and the other fails the build when required ones are not declared.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.tooling.InjectedDependency
import org.gradle.api.GradleException
import org.gradle.api.Project

internal object AndroidPreviewSupport {
    val tilesSignalNames = setOf("tiles", "tiles-material")

    fun recordInjectedDependency(project: Project, list: MutableList<InjectedDependency>, coordinate: String, configuration: String, status: String, reason: String) {
        list += InjectedDependency(coordinate, configuration, status, reason)
        project.logger.info("composePreview: {}", list.last())
    }

    fun validateExternallyManagedDependencies(project: Project, variantName: String, tilesExpected: Boolean) {
        // Compares only group:name across every configuration, so any version in any configuration
        // counts as declared.
        val declared = project.configurations.flatMap { c -> c.dependencies.map { "${it.group}:${it.name}" } }
        val needed = mutableMapOf("org.robolectric:robolectric" to "testImplementation")
        if (tilesExpected) needed["androidx.wear.tiles:tiles-renderer"] = "${variantName}Implementation"
        val missing = needed.filterKeys { it !in declared }.map { "${it.key} in ${it.value}" }
        // All missing entries are reported together, e.g. [org.robolectric:robolectric in
        // testImplementation].
        if (missing.isNotEmpty()) throw GradleException("manageDependencies=false: declare $missing")
    }
}
