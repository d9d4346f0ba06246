package ee.alnera.composeai.plugin

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.w3c.dom.Element

@Serializable
internal data class ResourcesFile(
    val module: String,
    val variant: String,
    val densities: List<String>,
    val resources: List<ResourcePreview>,
    val manifestReferences: List<ManifestReference>,
)

@Serializable
internal data class ResourcePreview(
    val type: String,
    val name: String,
    val sourceFiles: Map<String, String>,
    val variants: List<ResourceVariant>,
)

@Serializable
internal data class ManifestReference(val element: String, val attribute: String, val resource: String)

/** Lists the drawable and mipmap XML resources of the res roots (highest priority first). */
public abstract class DiscoverAndroidResourcesTask : DefaultTask() {
    @get:InputFiles
    public abstract val resSourceRoots: ConfigurableFileCollection

    @get:InputFile
    public abstract val mergedManifest: RegularFileProperty

    @get:Input
    public abstract val moduleName: Property<String>

    @get:Input
    public abstract val variantName: Property<String>

    @get:Input
    public abstract val densities: ListProperty<String>

    @get:Input
    public abstract val shapes: ListProperty<AdaptiveShape>

    @get:Input
    public abstract val projectDirectory: Property<String>

    @get:OutputFile
    public abstract val outputFile: RegularFileProperty

    @TaskAction
    public fun discover() {
        // "type/name" -> qualifiers -> file; the first root holding a qualifiers wins.
        val found = sortedMapOf<String, MutableMap<String, File>>()
        for (root in resSourceRoots.files) {
            for (dir in root.listFiles().orEmpty()) {
                val type = dir.name.substringBefore('-')
                if (type != "drawable" && type != "mipmap") continue
                for (f in dir.listFiles().orEmpty().filter { it.isFile && it.extension == "xml" }) {
                    found.getOrPut("$type/${f.nameWithoutExtension}") { sortedMapOf() }
                        .putIfAbsent(dir.name.substringAfter('-', ""), f)
                }
            }
        }
        val projectDir = File(projectDirectory.get())
        val resources = found.map { (key, files) ->
            ResourcePreview(
                type = key.substringBefore('/'),
                name = key.substringAfter('/'),
                sourceFiles = files.mapValues { it.value.relativeTo(projectDir).invariantSeparatorsPath },
                variants = files.flatMap { (qualifiers, f) ->
                    val q = qualifiers.ifEmpty { null }
                    if (parse(f).documentElement.tagName == "adaptive-icon") {
                        shapes.get().map { ResourceVariant(q, it) }
                    } else {
                        listOf(ResourceVariant(q))
                    }
                },
            )
        }
        val elements = parse(mergedManifest.get().asFile).getElementsByTagName("*")
        val references = (0 until elements.length).flatMap { i ->
            val e = elements.item(i) as Element
            (0 until e.attributes.length).map { e.attributes.item(it) }
                .filter { it.nodeValue.startsWith("@drawable/") || it.nodeValue.startsWith("@mipmap/") }
                .map { ManifestReference(e.tagName, it.nodeName.substringAfter(':'), it.nodeValue) }
        }
        val json = ResourcesFile(moduleName.get(), variantName.get(), densities.get(), resources, references)
        outputFile.get().asFile.apply { parentFile.mkdirs() }.writeText(Json.encodeToString(json))
    }

    private fun parse(f: File) = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
}
