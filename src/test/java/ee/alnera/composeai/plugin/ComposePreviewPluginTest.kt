package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.AdaptiveShape.CIRCLE
import ee.alnera.composeai.plugin.AdaptiveShape.SQUARE
import java.io.File
import kotlinx.serialization.json.Json
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class ComposePreviewPluginTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun module(vararg dependencies: String, configure: Project.() -> Unit = {}) =
        buildModule(tmp.newFolder().also { File("sample").copyRecursively(it) }, dependencies.asList(), configure)

    private val Project.preview get() = extensions.getByType(PreviewExtension::class.java)
    private val Project.records get() = plugins.getPlugin(ComposePreviewPlugin::class.java).injectedDependencies.map { it.status }

    @org.junit.Test
    fun discoversResourcesVariantsAndManifestReferences() {
        val project = module {
            file("src/debug/res/drawable").mkdirs()
            File("sample/src/main/res/drawable/bg.xml").copyTo(file("src/debug/res/drawable/ic_star.xml"))
            preview.resourcePreviews.shapes.set(listOf(CIRCLE, SQUARE))
        }
        runTask(project, "discoverAndroidResources")

        val json = Json.decodeFromString<ResourcesFile>(project.file("build/compose-previews/resources.json").readText())
        assertEquals(listOf("xhdpi"), json.densities)
        val (bg, star, launcher) = json.resources
        assertEquals(listOf("bg", "ic_star", "ic_launcher"), listOf(bg.name, star.name, launcher.name))
        assertEquals(mapOf("" to "src/debug/res/drawable/ic_star.xml", "night" to "src/main/res/drawable-night/ic_star.xml"), star.sourceFiles)
        assertEquals(listOf(ResourceVariant(), ResourceVariant("night")), star.variants)
        assertEquals(listOf(ResourceVariant("anydpi-v26", CIRCLE), ResourceVariant("anydpi-v26", SQUARE)), launcher.variants)
        assertEquals(
            listOf(ManifestReference("application", "icon", "@mipmap/ic_launcher"), ManifestReference("activity", "icon", "@drawable/ic_star")),
            json.manifestReferences,
        )
    }

    @org.junit.Test
    fun tilesRendererIsAddedOnlyToATilesModuleThatLetsThePluginManageIt() {
        val tiles = module("androidx.wear.tiles:tiles:1.4.1")
        assertEquals(listOf("MATCHED"), tiles.records)
        assertEquals(listOf("tiles-renderer"), tiles.configurations.getByName("debugImplementation").dependencies.map { it.name })
        assertEquals(listOf("SKIPPED"), module().records)
        val declared = arrayOf("androidx.wear.tiles:tiles:1.4.1", "androidx.wear.tiles:tiles-renderer:1.4.1", "org.robolectric:robolectric:4.18.1")
        assertEquals(listOf("SKIPPED_BY_CONFIG"), module(*declared) { preview.manageDependencies.set(false) }.records)
    }

    @org.junit.Test
    fun unmanagedDependenciesThatAreNotDeclaredFailTheBuild() {
        val failure = runCatching { module("androidx.wear.tiles:tiles:1.4.1") { preview.manageDependencies.set(false) } }.exceptionOrNull()
        val message = generateSequence(failure) { it.cause }.last().message!!
        assertTrue(message, "org.robolectric:robolectric in testImplementation" in message)
        assertTrue(message, "androidx.wear.tiles:tiles-renderer in debugImplementation" in message)
    }

    @org.junit.Test
    fun renderTaskRunsTheRendererWithTheUnitTestSetup() {
        val project = module("org.robolectric:robolectric:4.18.1") {
            repositories.mavenLocal()
            preview.manageDependencies.set(false)
        }
        val unitTest = project.tasks.getByName("testDebugUnitTest") as Test
        unitTest.classpath = project.files("unit-test-classpath")
        runTask(project, "generateDebugRobolectricProperties")
        val render = project.tasks.getByName("renderAndroidResources") as Test

        val out = project.file("build/compose-previews")
        assertEquals("$out/resources.json", render.systemProperties["composeai.resources.manifest"])
        assertEquals("$out/renders", render.systemProperties["composeai.resources.outputDir"])
        assertTrue(render.jvmArgs!!.containsAll(unitTest.jvmArgs!!))
        val classpath = render.classpath.files.map { it.name }
        assertEquals(listOf("robolectric", "renderer-android-0.1.0.jar", "classes", "unit-test-classpath"), classpath)
        assertTrue(File(out, "robolectric/robolectric.properties").readText().startsWith("sdk=35\n"))
        assertEquals(listOf("ResourcePreviewRenderTest.class"), render.candidateClassFiles.files.map { it.name })
    }
}
