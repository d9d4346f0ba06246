/*
 * Tasks that prepare rendering input. discoverAndroidResources scans the drawable and mipmap
 * folders of the resource roots for XML files and groups them by type and name, with one file per
 * qualifier folder. It expands adaptive icons into one variant per configured shape and collects
 * manifest attributes that point at drawables or mipmaps, then writes everything as one JSON file.
 * GenerateRobolectricPropertiesTask writes a fixed robolectric.properties into its output
 * directory.
 */
package ee.alnera.composeai.plugin

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.*
import org.w3c.dom.Element

@Serializable
internal data class Resource(val type: String, val name: String, val sourceFiles: Map<String, String>, val variants: List<ResourceVariant>)

@Serializable
internal data class ResourcesFile(val module: String, val variant: String, val densities: List<String>, val resources: List<Resource>, val manifestReferences: List<Map<String, String>>)

abstract class DiscoverAndroidResourcesTask : DefaultTask() {
    @get:InputFiles abstract val resSourceRoots: ConfigurableFileCollection
    @get:InputFile abstract val mergedManifest: RegularFileProperty
    @get:Input abstract val moduleName: Property<String>
    @get:Input abstract val variantName: Property<String>
    @get:Input abstract val densities: ListProperty<String>
    @get:Input abstract val shapes: ListProperty<AdaptiveShape>
    @get:Input abstract val projectDirectory: Property<String>
    @get:OutputFile abstract val outputFile: RegularFileProperty

    @TaskAction
    fun discover() {
        // Sorted maps make resource and qualifier order independent of directory listing order;
        // the inner map goes from qualifiers to file.
        val found = sortedMapOf<String, MutableMap<String, File>>()
        for (dir in resSourceRoots.flatMap { it.listFiles().orEmpty().asList() }) {
            // A folder named drawable-night-xhdpi gives type drawable and qualifiers night-xhdpi,
            // while a plain drawable folder gives empty qualifiers.
            val type = dir.name.substringBefore('-')
            if (type != "drawable" && type != "mipmap") continue
            for (f in dir.listFiles { f -> f.isFile && f.extension == "xml" }.orEmpty()) {
                // putIfAbsent keeps the first file found when two roots hold the same type, name
                // and qualifiers.
                found.getOrPut("$type/${f.nameWithoutExtension}") { sortedMapOf() }.putIfAbsent(dir.name.substringAfter('-', ""), f)
            }
        }
        val resources = found.map { (key, files) ->
            val variants = files.flatMap { (qualifiers, f) ->
                val q = qualifiers.ifEmpty { null }
                // Empty qualifiers become null. The root tag decides the variants: adaptive-icon
                // yields one per configured shape, and any other tag yields one without a shape
                // argument.
                if (parse(f).documentElement.tagName == "adaptive-icon") shapes.get().map { ResourceVariant(q, it) } else listOf(ResourceVariant(q))
            }
            // Source paths are made relative to the project directory with forward slashes, keyed
            // by qualifiers.
            val paths = files.mapValues { it.value.relativeTo(File(projectDirectory.get())).invariantSeparatorsPath }
            Resource(key.substringBefore('/'), key.substringAfter('/'), paths, variants)
        }
        val elements = parse(mergedManifest.get().asFile).getElementsByTagName("*")
        // For every element of the merged manifest, each attribute whose value starts with
        // @drawable/ or @mipmap/ becomes an element, attribute and resource entry, with prefixes
        // such as android: dropped from the attribute name.
        val references = List(elements.length) { elements.item(it) as Element }.flatMap { e ->
            List(e.attributes.length) { e.attributes.item(it) }.filter { it.nodeValue.matches(Regex("@(drawable|mipmap)/.*")) }
                .map { mapOf("element" to e.tagName, "attribute" to it.nodeName.substringAfter(':'), "resource" to it.nodeValue) }
        }
        val json = ResourcesFile(moduleName.get(), variantName.get(), densities.get(), resources, references)
        outputFile.get().asFile.apply { parentFile.mkdirs() }.writeText(Json.encodeToString(ResourcesFile.serializer(), json))
    }

    private fun parse(f: File) = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
}

abstract class GenerateRobolectricPropertiesTask : DefaultTask() {
    @get:OutputDirectory abstract val outputDir: DirectoryProperty

    @TaskAction
    fun generate() {
        // Rewritten on every run, with a fixed SDK level and the plain android.app.Application as
        // the application class.
        File(outputDir.get().asFile.apply { mkdirs() }, "robolectric.properties").writeText("sdk=35\napplication=android.app.Application\n")
    }
}
