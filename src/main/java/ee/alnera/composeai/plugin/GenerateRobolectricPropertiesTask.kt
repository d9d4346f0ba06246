package ee.alnera.composeai.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/** Writes the render run's robolectric.properties (SDK 36 and up need Java 25). */
abstract class GenerateRobolectricPropertiesTask : DefaultTask() {
    @get:OutputDirectory abstract val outputDir: DirectoryProperty

    @TaskAction
    fun generate() {
        outputDir.get().asFile.mkdirs()
        outputDir.file("robolectric.properties").get().asFile.writeText("sdk=35\napplication=android.app.Application\n")
    }
}
