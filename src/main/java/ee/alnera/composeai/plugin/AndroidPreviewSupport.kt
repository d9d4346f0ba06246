package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.tooling.InjectedDependency
import org.gradle.api.GradleException
import org.gradle.api.Project

internal object AndroidPreviewSupport {
    /** Names of `androidx.wear.tiles` artifacts whose presence means the module has tiles. */
    val tilesSignalNames = setOf("tiles", "tiles-material", "tiles-tooling-preview")

    fun recordInjectedDependency(
        project: Project,
        injectedDependencies: MutableList<InjectedDependency>,
        coordinate: String,
        configuration: String,
        status: String,
        reason: String,
    ) {
        val record = InjectedDependency(coordinate, configuration, status, reason)
        injectedDependencies += record
        project.logger.info("composePreview: {}", record)
    }

    /** Fails, naming each missing dependency and where to declare it, when the consumer manages them. */
    fun validateExternallyManagedDependencies(project: Project, variantName: String, tilesExpected: Boolean) {
        val declared = project.configurations.flatMap { c -> c.dependencies.map { "${it.group}:${it.name}" } }
        val needed = mutableMapOf("org.robolectric:robolectric" to "testImplementation")
        if (tilesExpected) needed["androidx.wear.tiles:tiles-renderer"] = "${variantName}Implementation"
        val missing = needed.filterKeys { it !in declared }
        if (missing.isNotEmpty()) {
            throw GradleException(
                "composePreview.manageDependencies=false, so declare what the renderers need: " +
                    missing.entries.joinToString("; ") { "${it.key} in ${it.value}" },
            )
        }
    }
}
