/*
 * Gradle plugin that creates the composePreview extension and, once an Android plugin is applied,
 * wires resource discovery and rendering for the single variant named in the extension. In the
 * onVariants callback it registers discoverAndroidResources, a robolectric.properties generator
 * and renderAndroidResources as a Test task. The test classes come from a local renderer-android
 * project when one exists, and otherwise from the published renderer jar in the
 * composePreviewRenderer configuration. After evaluation, AndroidTasksAction receives
 * injectedDependencies, which tests read back from the plugin instance.
 */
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
    /**
     * Handed to AndroidTasksAction after evaluation; tests read it to see which dependencies were
     * injected and with what status.
     */
    val injectedDependencies = mutableListOf<InjectedDependency>()

    override fun apply(project: Project) {
        val extension = project.extensions.create("composePreview", PreviewExtension::class.java)
        project.plugins.withType(AndroidBasePlugin::class.java) {
            val android = project.extensions.getByType(AndroidComponentsExtension::class.java)
            // Only the variant whose name equals extension.variant, debug by default, gets tasks.
            android.onVariants(android.selector().all()) { v: Variant -> if (v.name == extension.variant.get()) register(project, extension, v) }
            // Deferred to afterEvaluate so manageDependencies and variant hold the build script's
            // values.
            project.afterEvaluate { AndroidTasksAction(it, extension.manageDependencies.get(), extension.variant.get(), injectedDependencies).execute(it) }
        }
    }

    private fun register(project: Project, extension: PreviewExtension, variant: Variant) {
        val out = project.layout.buildDirectory.dir("compose-previews")
        val manifest = variant.artifacts.get(SingleArtifact.MERGED_MANIFEST)
        val discover = ResourcePreviewTasksAction(variant.sources.res?.all, manifest, project, variant, extension, project.projectDir.path, out)
        project.tasks.register("discoverAndroidResources", DiscoverAndroidResourcesTask::class.java, discover)
        val cap = variant.name.replaceFirstChar { it.uppercase() }
        val properties = project.tasks.register("generate${cap}RobolectricProperties", GenerateRobolectricPropertiesTask::class.java) {
            it.outputDir.set(out.map { dir -> dir.dir("robolectric") })
        }
        // Transitive only when the plugin manages dependencies; otherwise the project must declare
        // the renderer's dependencies itself.
        val renderer = project.configurations.create("composePreviewRenderer") { it.isTransitive = extension.manageDependencies.get() }
        project.dependencies.add(renderer.name, "ee.alnera.composeai:renderer-android:0.1.0")
        val local = project.findProject(":renderer-android")
        // A sibling renderer-android project supplies its compiled Kotlin classes directly.
        // Otherwise the first resolved file whose name contains renderer-android is unzipped.
        val classes = local?.layout?.buildDirectory?.dir("tmp/kotlin-classes/${variant.name}")
            ?: project.provider { project.zipTree(renderer.first { "renderer-android" in it.name }) }
        val renders = out.map { it.dir("renders") }
        val json = out.map(ResourcePreviewOutputTransformer).map { it.asFile.path }
        // The generated robolectric.properties directory goes on the test classpath alongside the
        // renderer.
        val classpath = project.files(properties.flatMap { it.outputDir }, renderer)
        val render = TestTaskAction(project, cap, project.files(classes), classpath, json, renders.map(RenderTaskPathTransformer), renders, properties, local != null)
        project.tasks.register("renderAndroidResources", Test::class.java, render)
    }
}
