package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

/** Maps a Directory to its absolute path. */
internal object RenderTaskPathTransformer : Transformer<String, Directory> {
    /**
     * Used with Provider.map, so the path resolves only when the value is read.
     */
    override fun transform(d: Directory): String =
        d.asFile.absolutePath
}
