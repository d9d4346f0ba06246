package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.testing.Test

/**
 * Configures the Robolectric test task that runs `ResourcePreviewRenderTest` to render
 * Android XML resource previews, reusing the class dirs, classpath, JVM args and
 * toolchain of the variant's AGP unit test task when it exists.
 */
internal class TestTaskAction(
    private val project: Project,
    private val capVariant: String,
    private val rendererClassDirs: ConfigurableFileCollection,
    private val resolvedClasspath: ConfigurableFileCollection,
    private val resourcesManifestPath: Provider<String>,
    private val resourcesRendersOutputDir: Provider<String>,
    private val resourcesRendersSubtree: Provider<Directory>,
    private val generateRobolectricPropertiesTask: TaskProvider<GenerateRobolectricPropertiesTask>,
    private val useLocalRenderer: Boolean,
) : Action<Test> {

    override fun execute(task: Test) {
        task.group = "compose preview"
        task.description = "Render Android XML resource previews via Robolectric"

        // AGP's unit test task for this variant (test{Variant}UnitTest), if any
        val agpTestTask = project.tasks.findByName("test${capVariant}UnitTest") as? Test

        // Renderer class dirs followed by the consumer's test class dirs.
        task.testClassesDirs =
            rendererClassDirs + (agpTestTask?.testClassesDirs ?: project.files())

        // Classpath = resolved classpath + AGP test class dirs + AGP test classpath
        task.classpath = resolvedClasspath + (agpTestTask?.testClassesDirs ?: project.files()) + (agpTestTask?.classpath ?: project.files())

        // Only the render test class runs, so the consumer's own unit tests in the inherited class
        // dirs are skipped.
        task.include("**/ResourcePreviewRenderTest.class")
        task.useJUnit()

        // Inherit AGP's JVM args and open the JDK packages Robolectric needs.
        val inheritedJvmArgs = agpTestTask?.jvmArgs?.toList().orEmpty()
        // The inherited args come first and the add-opens flags are appended after them, so both
        // sets are passed.
        task.jvmArgs(inheritedJvmArgs)
        task.jvmArgs(
            "--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED",
            "--add-opens=java.base/java.nio=ALL-UNNAMED",
        )

        // Java toolchain — inherit from the AGP test task when it has one.
        agpTestTask?.javaLauncher?.orNull?.let { task.javaLauncher.set(it) }

        // System properties for the render test
        task.systemProperty("robolectric.graphicsMode", "NATIVE")
        task.systemProperty("robolectric.looperMode", "PAUSED")
        task.systemProperty("robolectric.conscryptMode", "OFF")
        task.systemProperty("robolectric.pixelCopyRenderMode", "hardware")

        // The renderer reads the discovered resources manifest and writes
        // its renders into the output directory.
        task.systemProperty("composeai.resources.manifest", resourcesManifestPath.get())
        // Both paths are read with get() while the task is configured, so they are fixed at that
        // point.
        task.systemProperty("composeai.resources.outputDir", resourcesRendersOutputDir.get())
        // The directory is declared as a task output so Gradle tracks it; the system property
        // above only passes its path as a string.
        task.outputs.dir(resourcesRendersSubtree).withPropertyName("resourcesRendersDir")

        // Dependencies
        task.dependsOn("discoverAndroidResources")
        task.dependsOn(generateRobolectricPropertiesTask)
        if (useLocalRenderer) {
            // The task named in the next line belongs to the renderer-android project, so this
            // dependency exists only in local-renderer mode.
            task.dependsOn(":renderer-android:compile${capVariant}Kotlin")
        }
        // Depend on the variant's resource processing and unit test config
        // tasks when they exist.
        for (taskName in listOf(
            "process${capVariant}Resources",
            "generate${capVariant}UnitTestConfig"
        )) {
            // This check ensures the task never depends on a task this variant doesn't define.
            if (project.tasks.findByName(taskName) != null) {
                task.dependsOn(taskName)
            }
        }
    }
}
