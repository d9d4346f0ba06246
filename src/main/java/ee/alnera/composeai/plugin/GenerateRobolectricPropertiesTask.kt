package ee.alnera.composeai.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Writes the `robolectric.properties` the render run finds on its class path: SDK 35 (36 and up
 * need Java 25) and a plain Application, so the consumer's own Application class is not started.
 */
public abstract class GenerateRobolectricPropertiesTask : DefaultTask() {
    @get:OutputDirectory
    public abstract val outputDir: DirectoryProperty

    @TaskAction
    public fun generate() {
        outputDir.get().asFile.mkdirs()
        outputDir.file("robolectric.properties").get().asFile.writeText("sdk=35\napplication=android.app.Application\n")
    }
}
