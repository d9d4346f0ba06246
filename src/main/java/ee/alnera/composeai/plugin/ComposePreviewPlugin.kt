package ee.alnera.composeai.plugin

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.api.AndroidBasePlugin
import ee.alnera.composeai.plugin.tooling.InjectedDependency
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test

class ComposePreviewPlugin : Plugin<Project> {
    val injectedDependencies = mutableListOf<InjectedDependency>()

    override fun apply(project: Project) {
        val extension = project.extensions.create("composePreview", PreviewExtension::class.java)
        project.plugins.withType(AndroidBasePlugin::class.java) {
            @Suppress("UNCHECKED_CAST")
            val components = project.extensions.getByType(AndroidComponentsExtension::class.java) as AndroidComponentsExtension<*, *, Variant>
            components.onVariants(components.selector().all()) {
                if (it.name == extension.variant.get()) registerTasks(project, extension, it)
            }
            project.afterEvaluate {
                AndroidTasksAction(it, extension.manageDependencies.get(), extension.variant.get(), injectedDependencies).execute(it)
            }
        }
    }

    private fun registerTasks(project: Project, extension: PreviewExtension, variant: Variant) {
        val capVariant = variant.name.replaceFirstChar { it.uppercase() }
        val outputDir = project.layout.buildDirectory.dir("compose-previews")
        val resources = ResourcePreviewTasksAction(
            variant.sources.res?.all,
            variant.artifacts.get(SingleArtifact.MERGED_MANIFEST),
            project,
            variant,
            extension,
            project.projectDir.absolutePath,
            outputDir,
        )
        project.tasks.register("discoverAndroidResources", DiscoverAndroidResourcesTask::class.java, resources)
        val properties = project.tasks.register("generate${capVariant}RobolectricProperties", GenerateRobolectricPropertiesTask::class.java) {
            it.outputDir.set(outputDir.map { dir -> dir.dir("robolectric") })
        }
        val renderer = project.configurations.create("composePreviewRenderer") { it.isTransitive = extension.manageDependencies.get() }
        val version = javaClass.getResource("version")!!.readText()
        project.dependencies.add(renderer.name, "ee.alnera.composeai:renderer-android:$version")
        val localRenderer = project.findProject(":renderer-android")
        val rendererClassDirs = project.files(
            localRenderer?.layout?.buildDirectory?.dir("tmp/kotlin-classes/${variant.name}")
                ?: project.provider { project.zipTree(renderer.files.first { it.name.startsWith("renderer-android") }) },
        )
        val renders = outputDir.map { it.dir("renders") }
        val render = TestTaskAction(
            project,
            capVariant,
            rendererClassDirs,
            project.files(properties.flatMap { it.outputDir }, renderer),
            outputDir.map(ResourcePreviewOutputTransformer).map { it.asFile.absolutePath },
            renders.map(RenderTaskPathTransformer),
            renders,
            properties,
            localRenderer != null,
        )
        project.tasks.register("renderAndroidResources", Test::class.java, render)
    }
}
