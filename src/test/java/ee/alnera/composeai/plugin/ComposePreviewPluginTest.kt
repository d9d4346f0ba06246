/*
 * Drives the plugin through ProjectBuilder on a real module folder with the Android application
 * plugin applied. buildModule applies both plugins and configures the Android and preview
 * extensions, then forces evaluation. It copies the source manifest over the merged-manifest input
 * and runs the discovery and properties task actions directly. main prints what such a run
 * produces. The tests compare the discovered JSON with the sample's resources.json and check
 * dependency handling for a tiles module.
 */
package ee.alnera.composeai.plugin

import com.android.build.api.dsl.ApplicationExtension
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.testing.Test as TestTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The example, and the tests' fixture: real Gradle and AGP build a module folder. */
fun main(args: Array<String>) {
    // The first argument is the module folder, and the rest are coordinates added to
    // implementation.
    val project = buildModule(File(args[0]).absoluteFile, args.drop(1))
    println(project.file("build/compose-previews/resources.json"))
    project.plugins.getPlugin(ComposePreviewPlugin::class.java).injectedDependencies.forEach(::println)
    val render = project.tasks.getByName("renderAndroidResources") as TestTask
    render.systemProperties.forEach { if (it.key.startsWith("composeai")) println(it) }
    // exitProcess ends the JVM even while non-daemon threads started by the build remain.
    exitProcess(0)
}

fun buildModule(dir: File = File("sample").absoluteFile, dependencies: List<String> = listOf(), configure: PreviewExtension.() -> Unit = {}): Project {
    // Gradle finds its modules by these jars' names.
    for (m in listOf("base-services", "core-api", "core", "stdlib-java-extensions", "logging", "dependency-management")) {
        // Each jar holds only an empty classpath properties entry and is appended to
        // java.class.path.
        val jar = File(System.getProperty("java.io.tmpdir"), "gradle-$m-8.11.1.jar")
        ZipOutputStream(jar.outputStream()).use {
            it.putNextEntry(ZipEntry("gradle-$m-classpath.properties"))
            it.write("projects=\nruntime=\n".toByteArray())
        }
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + jar)
    }
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build()
    project.plugins.apply("com.android.application")
    project.plugins.apply("ee.alnera.composeai")
    project.extensions.getByType(ApplicationExtension::class.java).apply {
        namespace = "ee.alnera.composeai.sample"
        compileSdk = 35
        buildFeatures.resValues = false
    }
    dependencies.forEach { project.dependencies.add("implementation", it) }
    project.extensions.getByType(PreviewExtension::class.java).configure()
    (project as ProjectInternal).evaluate()
    val mergedManifest = (project.tasks.getByName("discoverAndroidResources") as DiscoverAndroidResourcesTask).mergedManifest.get().asFile
    // No manifest merge runs here, so the source manifest is copied to the path discovery reads as
    // the merged one.
    File(dir, "src/main/AndroidManifest.xml").copyTo(mergedManifest, overwrite = true)
    for (task in listOf("discoverAndroidResources", "generateDebugRobolectricProperties").map(project.tasks::getByName)) {
        // Actions run directly, bypassing Gradle's task graph and up-to-date checks.
        task.actions.forEach { it.execute(task) }
    }
    return project
}

class ComposePreviewPluginTest {
    @Test
    fun discoversResourcesForTheRenderTask() {
        val project = buildModule {
            resourcePreviews.densities.set(listOf("mdpi", "xhdpi"))
            resourcePreviews.shapes.set(listOf(AdaptiveShape.CIRCLE, AdaptiveShape.SQUARE))
        }
        val json = (project.tasks.getByName("renderAndroidResources") as TestTask).systemProperties["composeai.resources.manifest"]
        // The generated JSON must equal the checked-in sample file exactly; RenderJobTest uses
        // that file as its render manifest.
        assertEquals(File("sample/resources.json").readText(), File("$json").readText())
    }

    @Test
    fun tilesRendererIsAddedToTilesModulesOrMustBeDeclared() {
        val tilesDependency = listOf("androidx.wear.tiles:tiles:1.4.1")
        val tiles = buildModule(dependencies = tilesDependency)
        // With a tiles dependency, exactly one dependency is recorded, as MATCHED, and
        // tiles-renderer is the only debugImplementation dependency.
        assertEquals("MATCHED", tiles.plugins.getPlugin(ComposePreviewPlugin::class.java).injectedDependencies.single().status)
        assertEquals(listOf("tiles-renderer"), tiles.configurations.getByName("debugImplementation").dependencies.map { it.name })
        // With manageDependencies false, validation must name both robolectric and tiles-renderer.
        // The GradleException is read as the cause of the thrown evaluation failure.
        val failure = runCatching { buildModule(dependencies = tilesDependency) { manageDependencies.set(false) } }.exceptionOrNull()
        val missing = "org.robolectric:robolectric in testImplementation, androidx.wear.tiles:tiles-renderer in debugImplementation"
        assertEquals("manageDependencies=false: declare [$missing]", failure?.cause?.message)
    }
}
