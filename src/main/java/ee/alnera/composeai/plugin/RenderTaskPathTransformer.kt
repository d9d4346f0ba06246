/*
 * Provides two stateless Transformer singletons for Provider.map. One turns a Directory into its
 * absolute path string, and the other resolves the resources.json file inside a Directory.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/** Maps a Directory to its absolute path. */
internal object RenderTaskPathTransformer : Transformer<String, Directory> {
    override fun transform(d: Directory): String =
        d.asFile.absolutePath
}

internal object ResourcePreviewOutputTransformer : Transformer<RegularFile, Directory> {
    override fun transform(d: Directory): RegularFile = d.file("resources.json")
}
