/*
 * Wires the Wear Tiles renderer dependency into an Android variant and records why it was or
 * wasn't added. The action scans the project's implementation, api and runtimeOnly configurations
 * for a Tiles signal. It then takes one of three outcomes: MATCHED adds the renderer,
 * SKIPPED_BY_CONFIG leaves it to the consumer, and SKIPPED means no signal was found. Each run
 * appends exactly one record to the shared injectedDependencies list. When dependency management
 * is off, it finishes by validating the consumer's own declarations.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.tooling.InjectedDependency
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * injectedDependencies is owned by the caller and mutated here through recordInjectedDependency,
 * so every execution grows that list by one entry.
 */
internal class AndroidTasksAction(
    private val project: Project,
    private val manageDependencies: Boolean,
    private val variantName: String,
    private val injectedDependencies: MutableList<InjectedDependency>,
) : Action<Project> {

    override fun execute(afterEvaluate: Project) {
        // Add tiles-renderer when any implementation/api/runtimeOnly
        // configuration depends on Wear Tiles or horologist-tiles, and
        // record the decision either way.
        val matchedConfigs = mutableListOf<String>()
        // Configurations are read from the constructor's project, and a configuration passes if
        // its name is exact or ends in the capitalised suffix. For example, "debugImplementation"
        // and "testApi" pass, while "compileOnly" does not.
        for (c in project.configurations.filter {
            val n = it.name
            n == "implementation" || n.endsWith("Implementation") ||
                n == "api" || n.endsWith("Api") ||
                n == "runtimeOnly" || n.endsWith("RuntimeOnly")
        }) {
            // allDependencies also includes dependencies inherited from configurations this one
            // extends, so a signal declared on "implementation" can match again on variant
            // configurations.
            val hasTilesSignal =
                c.allDependencies.any {
                    (it.group == "androidx.wear.tiles" && it.name in AndroidPreviewSupport.tilesSignalNames) ||
                        (it.group == "com.google.android.horologist" && it.name == "horologist-tiles")
                }
            if (hasTilesSignal) matchedConfigs += c.name
        }
        // matchedConfigs lists every configuration that carried a signal, and the record's reason
        // text includes them.
        if (matchedConfigs.isNotEmpty()) {
            if (manageDependencies) {
                // The configuration name is built from the variant, so "debug" gives
                // "debugImplementation". The coordinate is added without a version.
                project.dependencies.add(
                    "${variantName}Implementation",
                    "androidx.wear.tiles:tiles-renderer",
                )
                AndroidPreviewSupport.recordInjectedDependency(
                    project,
                    injectedDependencies,
                    coordinate = "androidx.wear.tiles:tiles-renderer",
                    configuration = "${variantName}Implementation",
                    status = "MATCHED",
                    reason = "signal matched on [${matchedConfigs.joinToString(", ")}]",
                )
            } else {
                AndroidPreviewSupport.recordInjectedDependency(
                    project,
                    injectedDependencies,
                    coordinate = "androidx.wear.tiles:tiles-renderer",
                    configuration = "${variantName}Implementation",
                    status = "SKIPPED_BY_CONFIG",
                    reason =
                        "manageDependencies=false; tiles signal matched on " +
                            "[${matchedConfigs.joinToString(", ")}] but consumer must " +
                            "declare tiles-renderer in ${variantName}Implementation",
                )
            }
        } else {
            // The configuration is left empty because no configuration was chosen when nothing
            // matched.
            AndroidPreviewSupport.recordInjectedDependency(
                project,
                injectedDependencies,
                coordinate = "androidx.wear.tiles:tiles-renderer",
                configuration = "",
                status = "SKIPPED",
                reason =
                    "no androidx.wear.tiles / horologist-tiles dep on any " +
                        "*Implementation/*Api/*RuntimeOnly configuration",
            )
        }

        // The flag tells the validation whether tiles-renderer is also expected from the consumer.
        if (!manageDependencies) {
            // With dependency management off, check that the consumer
            // declared the dependencies the renderers need.
            AndroidPreviewSupport.validateExternallyManagedDependencies(
                project,
                variantName,
                matchedConfigs.isNotEmpty(),
            )
        }
    }
}
