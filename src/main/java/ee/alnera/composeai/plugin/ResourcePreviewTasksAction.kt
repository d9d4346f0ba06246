/*
 * Configures the resource discovery task for a single variant. It copies resource roots, the
 * merged manifest, module and variant names, and the extension's density and shape settings onto
 * the task. The output location is left as a lazy provider, so it resolves only when the task's
 * input is read.
 */
package ee.alnera.composeai.plugin

import com.android.build.api.variant.Variant
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Configures the Android resource discovery task, which writes
 * `build/compose-previews/resources.json`.
 */
internal class ResourcePreviewTasksAction(
    private val resSources: Provider<List<Collection<Directory>>>?,
    private val mergedManifest: Provider<RegularFile>,
    private val project: Project,
    private val variant: Variant,
    private val extension: PreviewExtension,
    private val projectRoot: String,
    private val previewOutputDir: Provider<Directory>,
) : Action<DiscoverAndroidResourcesTask> {

    override fun execute(task: DiscoverAndroidResourcesTask) {
        task.group = "compose preview"
        task.description =
            "Walk res/drawable* and res/mipmap*, parse AndroidManifest.xml, write build/compose-previews/resources.json"
        // When resSources is null, resSourceRoots is left without these roots, and only the
        // manifest and other inputs remain.
        resSources?.let { task.resSourceRoots.from(it) }
        task.mergedManifest.set(mergedManifest)
        task.moduleName.set(project.name)
        task.variantName.set(variant.name)
        // Densities and shapes come straight from the resourcePreviews block, so changes there
        // alter the task's inputs.
        task.densities.set(extension.resourcePreviews.densities)
        task.shapes.set(extension.resourcePreviews.shapes)
        // projectRoot is passed as a plain string rather than a provider.
        task.projectDirectory.set(projectRoot)
        // The output file is derived from the variant's preview output directory.
        task.outputFile.set(previewOutputDir.map(ResourcePreviewOutputTransformer))
    }
}
