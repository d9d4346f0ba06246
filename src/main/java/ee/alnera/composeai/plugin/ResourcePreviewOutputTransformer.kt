package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

internal object ResourcePreviewOutputTransformer : Transformer<RegularFile, Directory> {
    override fun transform(d: Directory): RegularFile = d.file("resources.json")
}
