package ee.alnera.composeai.plugin

import com.android.build.api.dsl.ApplicationExtension
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.testing.Test
import org.gradle.testfixtures.ProjectBuilder

/** The example: a user's build of an Android module folder, with real Gradle (ProjectBuilder) and AGP. */
fun main(args: Array<String>) {
    val project = buildModule(File(args[0]).absoluteFile, args.drop(1))
    runTask(project, "discoverAndroidResources")
    runTask(project, "generateDebugRobolectricProperties")
    println(project.layout.buildDirectory.file("compose-previews/resources.json").get())
    project.plugins.getPlugin(ComposePreviewPlugin::class.java).injectedDependencies.forEach(::println)
    (project.tasks.getByName("renderAndroidResources") as Test).systemProperties.forEach { (k, v) -> if (k.startsWith("composeai")) println("$k=$v") }
    exitProcess(0)
}

/** Gradle finds its modules through jars named on java.class.path, which ProjectBuilder's jar lacks. */
private val gradleModules by lazy {
    val dir = Files.createTempDirectory("gradle-modules").toFile()
    val jars = listOf("base-services", "core-api", "core", "stdlib-java-extensions", "logging", "dependency-management").map { m ->
        File(dir, "gradle-$m-8.11.1.jar").apply {
            ZipOutputStream(outputStream()).use {
                it.putNextEntry(ZipEntry("gradle-$m-classpath.properties"))
                it.write("projects=\nruntime=\n".toByteArray())
            }
        }
    }
    System.setProperty("java.class.path", jars.joinToString(File.pathSeparator, System.getProperty("java.class.path") + File.pathSeparator))
}

fun buildModule(dir: File, dependencies: List<String>, configure: Project.() -> Unit = {}): Project {
    gradleModules
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build()
    project.plugins.apply("com.android.application")
    project.plugins.apply("ee.alnera.composeai")
    project.extensions.configure(ApplicationExtension::class.java) {
        it.namespace = "ee.alnera.composeai.example"
        it.compileSdk = 35
        it.buildFeatures.resValues = false
    }
    dependencies.forEach { project.dependencies.add("implementation", it) }
    project.configure()
    (project as ProjectInternal).evaluate()
    val discover = project.tasks.getByName("discoverAndroidResources") as DiscoverAndroidResourcesTask
    File(dir, "src/main/AndroidManifest.xml").copyTo(discover.mergedManifest.get().asFile, overwrite = true)
    return project
}

fun runTask(project: Project, name: String) = project.tasks.getByName(name).let { task -> task.actions.forEach { it.execute(task) } }
